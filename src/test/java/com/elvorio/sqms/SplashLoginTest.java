package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.elvorio.sqms.items.UserItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.selrivo.db.DBUtil;

public class SplashLoginTest extends AppTestBase {

	@Test
	public void freshInstallShowsWelcomePagesThenLoginAndRegister() {
		splashActivity splash = Robolectric.buildActivity(splashActivity.class).setup().get();
		ViewPager pager = splash.findViewById(R.id.pagerWelcome);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.llSplash).getVisibility());

		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.findViewById(R.id.secStart).getVisibility() == View.VISIBLE)
				page.findViewById(R.id.tvWelcomeStart).performClick();
		}

		assertEquals(View.VISIBLE, splash.findViewById(R.id.llButtonGroup).getVisibility());
		splash.findViewById(R.id.btnLogin).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginListsSavedAccountsFillsThePickedOneAndDeletesAfterConfirmation() {
		for (String phone : new String[] { "13800000011", "13800000012" }) {
			UserItem u = new UserItem();
			u.setPropertys(JSON.parseObject("{\"userIdx\":" + phone.substring(9) + ",\"userPhone\":\"" + phone + "\"}"));
			u.setUserPassword("pw" + phone.substring(9));
			DBUtil.updateUser(RuntimeEnvironment.getApplication(), u, true);
		}
		splashActivity splash = Robolectric.buildActivity(splashActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), splashActivity.class).putExtra("call_type", 1)).setup().get();
		splash.findViewById(R.id.btnLogin).performClick();
		loginActivity login = Robolectric.buildActivity(loginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.ivAccountLog).performClick();
		ListView lvList = login.findViewById(R.id.lvList);
		assertEquals(View.VISIBLE, lvList.getVisibility());
		assertEquals(2, lvList.getAdapter().getCount());

		int picked = ((UserItem) lvList.getAdapter().getItem(0)).getUserPhone().equals("13800000012") ? 0 : 1;
		lvList.performItemClick(null, picked, picked);
		assertEquals("13800000012", ((EditText) login.findViewById(R.id.etPhone)).getText().toString());
		assertEquals("pw12", ((EditText) login.findViewById(R.id.etPass)).getText().toString());

		View row = lvList.getAdapter().getView(picked, null, lvList);
		row.findViewById(R.id.ivItemDelete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, lvList.getAdapter().getCount());
		assertEquals(1, DBUtil.readUserList(login).size());
		assertEquals("13800000011", DBUtil.readUserList(login).get(0).getUserPhone());
	}
}
