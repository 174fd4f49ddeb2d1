/*
 * Checks account rules beyond the main paths: SMS code matching and expiry, mobile number checks
 * before and by the server, offline launch, logging in without saving, a password changed
 * elsewhere, and the force-logout broadcast. It reuses AccountJobsTest's helpers and moves the
 * main looper's clock directly through clock.
 */
package com.elvorio.sqms;

import static com.elvorio.sqms.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

import server.StandInServer;

public class AccountRulesTest extends AppTestBase {

	/**
	 * Advances the main looper by whole seconds, running every timer that falls due in that span.
	 */
	static void clock(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void smsCodeMustMatchAndExpiresAfterTheCountdown() {
		registerActivity1 r1 = Robolectric.buildActivity(registerActivity1.class).setup().get();
		type(r1, R.id.etPhone, "13900000009");
		r1.findViewById(R.id.btnNext).performClick();
		registerActivity2 r2 = next(r1, registerActivity2.class);
		Button get = r2.findViewById(R.id.btnGet);
		String code = r2.code;
		assertFalse(get.isEnabled());
		assertTrue(get.getText().toString().endsWith("(120s)"));
		type(r2, R.id.etPassword, "secret");
		type(r2, R.id.etNickname, "Carol");
		// The wrong code is chosen so it can never equal the issued one.
		type(r2, R.id.etCode, code.equals("000000") ? "111111" : "000000");
		r2.findViewById(R.id.btnRegister).performClick();
		assertEquals(app().getString(R.string.msg_yanzhengma_cuowu), toast());

		// The countdown starts at 120 s. After 60 s the label shows 60s, and after 120 s the
		// button is enabled again with label_zhongxinyanzheng.
		clock(60);
		assertTrue(get.getText().toString().endsWith("(60s)"));
		clock(60);
		assertTrue(get.isEnabled());
		assertEquals(app().getString(R.string.label_zhongxinyanzheng), get.getText().toString());
		// Once the countdown ends, the issued code is refused even when it matches, and a new one
		// must be requested.
		type(r2, R.id.etCode, code);
		r2.findViewById(R.id.btnRegister).performClick();
		assertEquals(app().getString(R.string.msg_qing_zhongxin_fasong_yanzhengma), toast());

		// Requesting again restarts the 120 s countdown with a fresh code.
		get.performClick();
		waitFor(() -> !r2.code.isEmpty());
		assertFalse(get.isEnabled());
		assertTrue(get.getText().toString().endsWith("(120s)"));
		type(r2, R.id.etCode, r2.code);
		r2.findViewById(R.id.btnRegister).performClick();
		// etParent was left empty, so registering first asks in a dialog; confirming registers
		// with an empty parentPhone.
		assertEquals(app().getString(R.string.msg_butianwei_dingji), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		confirm();
		started(r2, MainActivity.class);
		assertEquals("", app().user.getParentPhone());
	}

	@Test
	public void mobileNumbersAreCheckedBeforeAndByTheServer() {
		registerActivity1 r1 = Robolectric.buildActivity(registerActivity1.class).setup().get();
		// Three malformed numbers (wrong prefix, too short, too long) must each get
		// msg_shoujihaoma_buzhengque before any request.
		for (String bad : new String[] { "12800000000", "1380000000", "138000000011" }) {
			type(r1, R.id.etPhone, bad);
			r1.findViewById(R.id.btnNext).performClick();
			assertEquals(bad, app().getString(R.string.msg_shoujihaoma_buzhengque), toast());
		}
		type(r1, R.id.etPhone, "13800000001");
		// A well-formed number that is already registered is refused by the server, and no next
		// step starts.
		r1.findViewById(R.id.btnNext).performClick();
		waitFor(() -> !r1.findViewById(R.id.section_progress).isShown());
		assertEquals("该手机号已注册", toast());
		assertNull(shadowOf(r1).getNextStartedActivity());

		// With the pwd extra set to 1, requesting a code for an unregistered number is refused and
		// find.code stays empty.
		findPassActivity find = Robolectric.buildActivity(findPassActivity.class, new Intent().putExtra("pwd", 1)).setup().get();
		type(find, R.id.etPhone, "13900000009");
		find.findViewById(R.id.btnGet).performClick();
		waitFor(() -> !find.findViewById(R.id.section_progress).isShown());
		assertEquals("该手机号未注册", toast());
		assertEquals("", find.code);
	}

	@Test
	public void offlineLaunchLogsInFromSavedAccountsOnly() throws Exception {
		signIn("13800000001", "123456");
		DBUtil.updateUser(app(), app().user, true);
		UtilsMe.setTabInfoJObj(app(), call("getTabMenuInfo", "userToken", app().user.getUserToken()).getString("menuInfo"));
		new File(UtilsMe.getGonggaoFilePath(false)).delete();
		MyUtil.saveCurrentVersion(app());
		// With no active network and the server stopped, the launcher can only match the saved
		// account against the local table.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StandInServer.stop();
		try {
			splashActivity s = Robolectric.buildActivity(splashActivity.class).setup().get();
			started(s, MainActivity.class);
			assertEquals("Alice", app().user.getUserName());

			app().user.setUserPassword("654321");
			// Once the saved password no longer matches the local row, the launcher shows its
			// button group and starts nothing.
			MyUtil.saveUserInfo(app());
			splashActivity s2 = Robolectric.buildActivity(splashActivity.class).setup().get();
			clock(2);
			assertEquals(View.VISIBLE, s2.findViewById(R.id.llButtonGroup).getVisibility());
			assertNull(shadowOf(s2).getNextStartedActivity());
		} finally {
			// Restarted in finally so later tests still have a server, even when an assertion
			// fails.
			StandInServer.start();
		}
	}

	@Test
	public void loginWithoutRememberingKeepsNoPasswordForTheNextLaunch() {
		loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
		type(login, R.id.etPhone, "13800000002");
		type(login, R.id.etPass, "123456");
		// Tapping tvSaveAccount turns saving off here. The login then leaves no local row and an
		// empty saved password, so the next launch stops at the launcher.
		login.findViewById(R.id.tvSaveAccount).performClick();
		login.findViewById(R.id.btnLogin).performClick();
		started(login, MainActivity.class);
		assertEquals(1, app().user.getShowAction());
		assertNull(DBUtil.getUserInfo(app(), "13800000002", "123456"));

		MyUtil.loadUserInfo(app());
		assertEquals("13800000002", app().user.getUserPhone());
		assertEquals("", app().user.getUserPassword());
		splashActivity s = splash();
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void autoLoginWithAPasswordChangedElsewhereShowsTheServersMessage() throws Exception {
		signIn("13800000001", "123456");
		// The password is changed on the server only, so the saved one is now stale.
		call("findUserPass", "phone", "13800000001", "pass", "abcdef");
		MyUtil.saveCurrentVersion(app());
		splashActivity s = Robolectric.buildActivity(splashActivity.class).setup().get();
		waitFor(() -> s.findViewById(R.id.llButtonGroup).getVisibility() == View.VISIBLE);
		assertEquals("手机号或密码错误", toast());
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void mainScreenLogsOutOnTheForceLogoutBroadcast() throws Exception {
		signIn("13800000001", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The broadcast alone must send the main screen to the launcher with call_type 1 and clear
		// the saved token.
		app().sendBroadcast(new Intent("com.elvorio.sqms.action.ForceLogout"));
		idle();
		assertEquals(1, started(main, splashActivity.class).getIntExtra("call_type", 0));
		assertTrue(main.isFinishing());
		MyUtil.loadUserInfo(app());
		assertEquals("", app().user.getUserToken());
	}
}
