/*
 * Drives the app's account flows end to end under Robolectric: launch, login, registration,
 * password recovery and change, phone change and masking, logout and forced logout. Each flow is
 * checked against the screens, the local database and the server's own answers. The helpers move
 * from screen to screen in one pattern: a view is clicked, started() idles the main looper until
 * the next started intent appears and checks its target class, and next() builds the target
 * activity from that intent. settings() leaves the main screen it built in the static field main,
 * and a later forced-logout test reads it from there. Server calls see the accounts as earlier
 * steps of the same test changed them, so each loginUser check reflects the step just before it.
 */
package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.wode.WodeMainActivity;
import com.elvorio.sqms.wode.WodeSettingActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.db.DBUtil;

public class AccountJobsTest extends AppTestBase {

	/** splash after a launch with no saved account, at the Login / Register buttons */
	static splashActivity splash() {
		// The current version is stored before the launcher is built. Two seconds of looper time
		// then let the splash's posted work run, so the Login/Register group is visible when the
		// assertion checks it.
		MyUtil.saveCurrentVersion(app());
		splashActivity s = Robolectric.buildActivity(splashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, s.findViewById(R.id.llButtonGroup).getVisibility());
		return s;
	}

	/** Alice logs in from the launcher's Login button and reaches the main screen */
	static MainActivity logInFromSplash() {
		// Logs in with the correct password, then waits for MainActivity to be the next screen the
		// login screen starts.
		return next(aliceLogsInFromSplashWith("123456"), MainActivity.class);
	}

	/** the login screen, reached by the launcher's Login button, after Alice's phone and this password are sent */
	static loginActivity aliceLogsInFromSplashWith(String pass) {
		// Fills phone and password with focus set as a user would, then taps Login. It does not
		// wait for the answer, so each caller decides whether to expect the main screen or a
		// refusal.
		splashActivity s = splash();
		s.findViewById(R.id.btnLogin).performClick();
		loginActivity login = next(s, loginActivity.class);
		type(login, R.id.etPhone, "13800000001");
		type(login, R.id.etPass, pass);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/** the screen that from started last (the clock runs on while waiting for it) */
	static Intent started(Activity from, Class<?> cls) {
		// Each poll advances the looper clock by 200 ms before peeking, so the app's posted delays
		// and timers keep running while the test waits. Peeking leaves the intent queued for the
		// get below.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return shadowOf(from).peekNextStartedActivity() != null;
		});
		// getNextStartedActivity removes the intent from the queue, so a second started() on the
		// same activity sees the one started after it. The class-name check makes a wrong
		// navigation fail here rather than in a later step.
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Runs the whole create/start/resume cycle of the target with the exact intent the source
		// started, so its extras reach the new screen.
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	static void type(Activity a, int id, String text) {
		// Focus is moved to the field before its text is set, as when a user taps into it first.
		shadowOf(a).setCurrentFocus(a.findViewById(id));
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Presses the positive button of the most recent dialog, then idles so the work its handler
	 * posts has finished before the caller goes on.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Read by forcedLogoutWhenTheAccountIsUsedElsewhere to check that the main screen also closed.
	 * Being static, it holds whatever the last settings() call set.
	 */
	static MainActivity main;

	/** signed in as the seed user, on the settings screen reached from the main screen's Me tab */
	static WodeSettingActivity settings() throws Exception {
		// The session is created on the server and the user is written locally before MainActivity
		// is built. The main screen therefore starts as an already signed-in session, with no
		// splash or login step.
		signIn("13800000001", "123456");
		DBUtil.updateUser(app(), app().user, true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WodeMainActivity me = openTab(main, "Me", WodeMainActivity.class);
		me.findViewById(R.id.llSetting).performClick();
		return next(me, WodeSettingActivity.class);
	}

	@Test
	public void registerFromSplashReachesMainScreen() throws Exception {
		splashActivity s = splash();
		s.findViewById(R.id.btnRegister).performClick();
		webviewActivity agreement = next(s, webviewActivity.class);
		// Accepting on the agreement page is the step that leads into the first registration
		// screen.
		agreement.findViewById(R.id.loOption).performClick();
		registerActivity1 r1 = next(agreement, registerActivity1.class);
		type(r1, R.id.etPhone, "13900000009");
		r1.findViewById(R.id.btnNext).performClick();
		registerActivity2 r2 = next(r1, registerActivity2.class);
		assertEquals("+86 13900000009", text(r2, R.id.tvPhone));
		// The verification code comes from the extra the first step put in the intent, so no SMS
		// is needed.
		type(r2, R.id.etCode, r2.getIntent().getStringExtra("code"));
		type(r2, R.id.etPassword, "secret");
		type(r2, R.id.etNickname, "Carol");
		// The inviter is the seed account; the last assertion reads it back as parentPhone in the
		// server's login answer.
		type(r2, R.id.etParent, "13800000001");
		r2.findViewById(R.id.btnRegister).performClick();
		next(r2, MainActivity.class);
		// Reaching the main screen must also close the splash and the first registration step.
		assertTrue(s.isFinishing() && r1.isFinishing());
		assertEquals("Carol", app().user.getUserName());
		assertNotNull(DBUtil.getUserInfo(app(), "13900000009", "secret"));
		JSONObject info = call("loginUser", "phone", "13900000009", "pass", "secret").getJSONObject("userInfo");
		assertEquals("13800000001", info.getString("parentPhone"));
	}

	@Test
	public void logInFromSplashReachesMainScreenAndMeTab() {
		MainActivity main = logInFromSplash();
		WodeMainActivity me = openTab(main, "Me", WodeMainActivity.class);
		assertEquals("Alice", text(me, R.id.tvName));
		assertNotNull(DBUtil.getUserInfo(app(), "13800000001", "123456"));
		// Switching to the third tab sets the app's pingtaiTab flag, and the fourth tab clears it
		// again.
		main.getTabHost().setCurrentTab(2);
		assertTrue(app().pingtaiTab);
		main.getTabHost().setCurrentTab(3);
		assertFalse(app().pingtaiTab);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() {
		loginActivity login = aliceLogsInFromSplashWith("654321");
		// Waits until the progress section is hidden, after the request has come back, before
		// reading the toast.
		waitFor(() -> !login.findViewById(R.id.section_progress).isShown());
		assertEquals("手机号或密码错误", toast());
		// No screen was started and the login screen stays open for another attempt.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void autoLoginAtLaunchShowsTheNoticeThenMainScreenAndItsLink() throws Exception {
		signIn("13800000001", "123456");
		// The server session exists, but the in-memory user is replaced by an empty UserItem, so
		// the splash cannot rely on it.
		app().user = new com.elvorio.sqms.items.UserItem();
		MyUtil.saveCurrentVersion(app());
		splashActivity s = Robolectric.buildActivity(splashActivity.class).setup().get();
		// Launch work is complete once the notice file exists and the user is stored locally under
		// these credentials.
		waitFor(() -> new File(UtilsMe.getGonggaoFilePath(false)).exists() && DBUtil.getUserInfo(app(), "13800000001", "123456") != null);
		GonggaoActivity notice = next(s, GonggaoActivity.class);
		assertTrue(UtilsMe.getTabInfoJObj(app()).contains("subMenu"));
		// The skip label counts down from 5 s; after two seconds of looper time it must read 3 s.
		assertTrue(text(notice, R.id.tvTiaoguo).endsWith("5s"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(text(notice, R.id.tvTiaoguo).endsWith("3s"));
		// Tapping the notice image starts its link page first, and the main screen is the next
		// started intent after it.
		notice.findViewById(R.id.ivImg).performClick();
		assertTrue(started(notice, webviewActivity.class).getStringExtra("page_url").endsWith("/resources/notice.html"));
		started(notice, MainActivity.class);
	}

	@Test
	public void agreementPageIsServed() throws Exception {
		splashActivity s = splash();
		s.findViewById(R.id.txAgreement).performClick();
		webviewActivity page = next(s, webviewActivity.class);
		String url = page.getIntent().getStringExtra("page_url");
		// The URL passed in the intent is the one the WebView loaded. It is then fetched directly
		// to confirm the server serves it, and the title bar's right action stays hidden on this
		// page.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		assertEquals(View.GONE, page.findViewById(R.id.tvRight).getVisibility());
	}

	@Test
	public void forgotPasswordSetsANewOne() throws Exception {
		splashActivity s = splash();
		s.findViewById(R.id.btnLogin).performClick();
		loginActivity login = next(s, loginActivity.class);
		login.findViewById(R.id.tvForgetPass).performClick();
		findPassActivity find = next(login, findPassActivity.class);
		type(find, R.id.etPhone, "13800000002");
		find.findViewById(R.id.btnGet).performClick();
		// The code is read from the screen's code field once the request answers, so no SMS is
		// involved.
		waitFor(() -> !find.code.isEmpty());
		type(find, R.id.etCode, find.code);
		type(find, R.id.etPassword, "newpass");
		type(find, R.id.etPassConfirm, "newpass");
		find.findViewById(R.id.btnOK).performClick();
		waitFor(find::isFinishing);
		// After the change the new password logs in with result 1, and the old one is answered
		// with -2.
		assertEquals("1", call("loginUser", "phone", "13800000002", "pass", "newpass").getString("result"));
		assertEquals("-2", call("loginUser", "phone", "13800000002", "pass", "123456").getString("result"));
	}

	@Test
	public void changePasswordFromSettingsBySmsCode() throws Exception {
		WodeSettingActivity set = settings();
		set.findViewById(R.id.llChangePwd).performClick();
		findPassActivity find = next(set, findPassActivity.class);
		// Opened from settings, the same recovery screen shows the change-password title.
		assertEquals(app().getString(R.string.label_xiugai_miam), text(find, R.id.tvTitle));
		type(find, R.id.etPhone, "13800000001");
		find.findViewById(R.id.btnGet).performClick();
		waitFor(() -> !find.code.isEmpty());
		type(find, R.id.etCode, find.code);
		type(find, R.id.etPassword, "abcdef");
		type(find, R.id.etPassConfirm, "abcdef");
		find.findViewById(R.id.btnOK).performClick();
		waitFor(find::isFinishing);
		assertEquals("1", call("loginUser", "phone", "13800000001", "pass", "abcdef").getString("result"));
		assertNotNull(DBUtil.getUserInfo(app(), "13800000001", "abcdef"));
		// Reloading the saved user shows that the locally stored password was updated as well.
		MyUtil.loadUserInfo(app());
		assertEquals("abcdef", app().user.getUserPassword());
	}

	@Test
	public void changePasswordFromAccountScreen() throws Exception {
		WodeSettingActivity set = settings();
		set.findViewById(R.id.llAdminAccount).performClick();
		accountActivity acc = next(set, accountActivity.class);
		acc.findViewById(R.id.llSetPass).performClick();
		setPassActivity sp = next(acc, setPassActivity.class);
		type(sp, R.id.etOldPassword, "111111");
		type(sp, R.id.etNewPassword, "abcdef");
		sp.findViewById(R.id.btnOK).performClick();
		// The wrong old password is refused at once with a toast and the screen stays open. The
		// second attempt, with the right one, goes through and finishes the screen.
		assertEquals("您输入的原密码不对。", toast());
		type(sp, R.id.etOldPassword, "123456");
		sp.findViewById(R.id.btnOK).performClick();
		waitFor(sp::isFinishing);
		assertEquals("1", call("loginUser", "phone", "13800000001", "pass", "abcdef").getString("result"));
		assertNotNull(DBUtil.getUserInfo(app(), "13800000001", "abcdef"));
	}

	@Test
	public void changePhoneFromSettings() throws Exception {
		WodeSettingActivity set = settings();
		set.findViewById(R.id.llMobile).performClick();
		phoneActivity phone = next(set, phoneActivity.class);
		phone.findViewById(R.id.llModifyPhone).performClick();
		// Peeked before next() removes it, so the result below can be delivered to the phone
		// screen under the same request intent.
		Intent it = shadowOf(phone).peekNextStartedActivityForResult().intent;
		modifyPhoneActivity mp = next(phone, modifyPhoneActivity.class);
		type(mp, R.id.etPhone, "13700000007");
		mp.findViewById(R.id.btnGet).performClick();
		waitFor(() -> !mp.code.isEmpty());
		mp.findViewById(R.id.btnGet).performClick();	// a second code during the countdown restarts it, not a second timer
		waitFor(() -> !mp.code.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// Sixty seconds of looper time after the second request, the button label is expected to
		// read 60 followed by the seconds unit.
		assertEquals("60" + mp.getString(R.string.label_miao), text(mp, R.id.btnGet));
		type(mp, R.id.etCode, mp.code);
		mp.findViewById(R.id.loOption).performClick();
		waitFor(mp::isFinishing);
		// RESULT_OK is delivered to the phone screen by hand; it then shows the new number from
		// the changed user.
		shadowOf(phone).receiveResult(it, Activity.RESULT_OK, null);
		assertEquals("13700000007", text(phone, R.id.tvPhone));
		assertEquals("1", call("loginUser", "phone", "13700000007", "pass", "123456").getString("result"));
		assertNotNull(DBUtil.getUserInfo(app(), "13700000007", "123456"));
	}

	@Test
	public void hideAndShowMyPhone() throws Exception {
		WodeSettingActivity set = settings();
		set.findViewById(R.id.llMobile).performClick();
		phoneActivity phone = next(set, phoneActivity.class);
		// Each tap on the eye icon flips security between 0 and 1. At 1 the middle four digits are
		// masked, and the flag is saved both on the server and in the local database.
		phone.findViewById(R.id.ivShowPhone).performClick();
		waitFor(() -> app().user.getSecurity() == 1);
		assertEquals("138****0001", text(phone, R.id.tvPhone));
		assertEquals(1, call("loginUser", "phone", "13800000001", "pass", "123456").getJSONObject("userInfo").getIntValue("security"));
		assertEquals(1, DBUtil.getUserInfo(app(), "13800000001", "123456").getSecurity());
		phone.findViewById(R.id.ivShowPhone).performClick();
		waitFor(() -> app().user.getSecurity() == 0);
		assertEquals("13800000001", text(phone, R.id.tvPhone));
	}

	@Test
	public void logOutEndsTheSessionAndShowsLoginAndRegister() throws Exception {
		WodeSettingActivity set = settings();
		// The token is kept so the server can be asked with it after logout; getTabMenuInfo then
		// answers -103 for it.
		String token = app().user.getUserToken();
		set.findViewById(R.id.llAdminAccount).performClick();
		accountActivity acc = next(set, accountActivity.class);
		assertEquals("Alice", text(acc, R.id.tvName));
		acc.findViewById(R.id.btnLogout).performClick();
		confirm();
		splashActivity s = next(acc, splashActivity.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.llButtonGroup).getVisibility());
		assertEquals("-103", call("getTabMenuInfo", "userToken", token).getString("result"));
		// The stored password may be null or empty after logout, and both pass.
		assertEquals("", app().user.getUserPassword() == null ? "" : app().user.getUserPassword());
		// The phone number stays saved after logout.
		MyUtil.loadUserInfo(app());
		assertEquals("13800000001", app().user.getUserPhone());
	}

	@Test
	public void forcedLogoutWhenTheAccountIsUsedElsewhere() throws Exception {
		WodeSettingActivity set = settings();
		set.findViewById(R.id.llMobile).performClick();
		phoneActivity phone = next(set, phoneActivity.class);
		// A login under another installId takes over the session on the server. The phone screen's
		// next request is refused and the app returns to the splash.
		call("loginUser", "phone", "13800000001", "pass", "123456", "installId", "other-device");
		phone.findViewById(R.id.ivShowPhone).performClick();
		Intent it = started(phone, splashActivity.class);
		assertEquals(app().getString(R.string.result_error_other), toast());
		splashActivity s = Robolectric.buildActivity(splashActivity.class, it).setup().get();
		// The splash is started with call_type 1 and still shows the Login/Register group.
		assertEquals(1, s.getIntent().getIntExtra("call_type", 0));
		assertEquals(View.VISIBLE, s.findViewById(R.id.llButtonGroup).getVisibility());
		// Both the phone screen and the main screen that settings() left in main are closing.
		assertTrue(phone.isFinishing() && main.isFinishing());
	}

	@Test
	public void forcedLogoutByPushWhenSignedInOnAnotherDevice() throws Exception {
		MainActivity main = logInFromSplash();
		call("loginUser", "phone", "13800000001", "pass", "123456", "installId", "other-device");
		app().sendBroadcast(new Intent(app(), AlarmReceiver.class).setAction("com.elvorio.sqms.alarm.action"));	// the 10 s alarm polls the push service
		// The push check makes the main screen start the splash and finish itself.
		splashActivity back = next(main, splashActivity.class);
		assertEquals(View.VISIBLE, back.findViewById(R.id.llButtonGroup).getVisibility());
		assertTrue(main.isFinishing());
	}
}
