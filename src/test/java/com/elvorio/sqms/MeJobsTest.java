/*
 * Drives the Me tab, its settings pages, the profile editor, delivery addresses and the shop tab
 * in Robolectric against a local HTTP server, first with one test per user job and then with the
 * rules those jobs rest on. Each test signs in, then reaches a screen by clicking a view and
 * building the started activity from its intent through open(). Screens started for a result go
 * through result(), which parcels the intents both ways as a device would. Server state is read
 * over HTTP (get, fetch) and by reflection into server classes (store, uploaded), and the app's
 * local database is read through column(). Much of the app works asynchronously, so assertions
 * come after the inherited waitFor or idle.
 */
package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.dlg.DlgRegion;
import com.elvorio.sqms.wode.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Consumer;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.db.DBUtil;

/**
 * Builds on AppTestBase, which supplies signIn, call, app, openTab, waitFor and idle; every helper
 * below relies on them.
 */
public class MeJobsTest extends AppTestBase {

	// --- the jobs ---

	@Test
	public void shopTabOpensTheShopPagesWithTheShopLogin() throws Exception {
		// Enters through the splash-screen login from AccountJobsTest rather than signIn, so the
		// shop tab sees the user exactly as a real login leaves it.
		wodeActivity shop = openTab(AccountJobsTest.logInFromSplash(), "Shop", wodeActivity.class);
		assertEquals("Alice", text(shop, R.id.tvName));
		// Parallel arrays: row i must open page i, so a new row needs its page at the same index.
		int[] rows = { R.id.llDingdan, R.id.llHuiyuan, R.id.llPaypwd, R.id.llAddress };
		String[] pages = { "orderlist_new.php?", "personal_center.php?", "modify_password.php?", "my_address.php?a_type=-1&" };
		for (int i = 0; i < rows.length; i++) {
			webviewActivity page = open(shop, rows[i], webviewActivity.class);
			// The shadow records the last URL handed to the WebView instead of fetching it, so the
			// assertions check the built address only.
			String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
			assertTrue(url, url.startsWith("http://www.shop.example/weixinpl/mshop/" + pages[i] + "customer_id="));
			// The user id is sent through MyUtil.passport_encrypt, and the password below as the
			// lowercase MD5 hex of the plain password.
			assertTrue(url, url.contains("&user_id=" + MyUtil.passport_encrypt("" + app().user.getThird_userIdx()) + "&openid="));
			assertTrue(url, url.endsWith("&password=" + org.selrivo.MD5Util.MD5("123456").toLowerCase()));
		}
	}

	@Test
	public void profileShowsWhatTheServerHolds() throws Exception {
		// The profile is written on the server before the screen opens, so every value checked
		// below has to come from the server and not from local defaults.
		signIn("13800000001", "123456");
		call("setUserInfo", "userToken", app().user.getUserToken(), "sign", "hello", "sendSay", "let's talk", "marryState", "1",
				"comefrom", "北京市 北京市 东城区", "birthday", "1990-01-02");
		// With security set to 1 the page must show the masked number from MyUtil.getEncriptPhone,
		// prefixed by the country code.
		call("setPhoneHidden", "userToken", app().user.getUserToken(), "security", "1");
		Activity info = open(me(), R.id.llUserInfo, WodeInfoActivity.class);
		assertEquals("Alice", text(info, R.id.tvName));
		assertEquals("hello", text(info, R.id.tvTag));
		assertEquals("+86 " + MyUtil.getEncriptPhone("13800000001"), text(info, R.id.tvMobile));
		assertEquals("let's talk", text(info, R.id.tvFriendMust));
		assertEquals("北京市 北京市 东城区", text(info, R.id.tvFrom));
		// The age is derived from the birthday by MyUtil.getAge, so the expected text follows the
		// day the test runs instead of a fixed number.
		assertEquals("" + MyUtil.getAge("1990-01-02"), text(info, R.id.tvAge));
		info.findViewById(R.id.ivQr).performClick();
		// Only the started intent is checked; the QR screen itself is not built here.
		assertEquals(WodeQrActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editMyProfileAlbumAndAvatar() throws Exception {
		// Two hops: the info page first, then its option button opens the editor.
		WodeInfoEditActivity edit = open(open(me(), R.id.llUserInfo, WodeInfoActivity.class), R.id.loOption, WodeInfoEditActivity.class);
		edit.findViewById(R.id.llNickName).performClick();
		// The name editor runs as its own screen, and the typed text comes back only through its
		// result intent.
		result(edit, WodeEditTextActivity.class, t -> {
			((EditText) t.findViewById(R.id.etCont)).setText("Alicia");
			t.findViewById(R.id.loOption).performClick();
		});
		edit.findViewById(R.id.llJobKind).performClick();
		result(edit, WodeSelIndustryActivity.class, s -> {
			ListView lv = s.findViewById(R.id.lvList);
			// The industry list loads asynchronously; waiting for more than one row makes sure
			// position 1 exists before it is clicked.
			waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
			lv.performItemClick(null, 1, 1);
		});
		edit.findViewById(R.id.llSex).performClick();
		// Item 0 of the sex dialog, which the server later reports as userSex 0.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		edit.findViewById(R.id.llFrom).performClick();
		// The region dialog is confirmed without turning a wheel, so the comefrom value asserted
		// below is its starting selection.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		idle();
		edit.findViewById(R.id.llBirthday).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so 0 means January and the field reads 1990-01-02.
		date.updateDate(1990, 0, 2);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1990-01-02", text(edit, R.id.tvBirthday));
		assertEquals("Alicia", text(edit, R.id.tvNickName));
		assertEquals("金融", text(edit, R.id.tvJobKind));

		GridView grid = edit.findViewById(R.id.gdGallery);
		grid.performItemClick(null, 1, 1);	// "+": an album photo
		pickPhoto(edit);
		// Before the pick the grid shows the avatar at 0 and the add tile at 1; after it there are
		// three tiles, which puts the add tile at 2.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		grid.performItemClick(null, 0, 0);	// the first tile: the avatar, cropped square
		pickPhoto(edit);
		// Peeked, not taken, so that result() can still consume the same crop intent on the next
		// line.
		Intent crop = shadowOf(edit).peekNextStartedActivityForResult().intent;
		result(edit, CropImage.class, c -> c.findViewById(R.id.btnCropSave).performClick());
		// The crop must write to a file other than its source, so the picked photo is never
		// overwritten by the square copy.
		assertNotEquals(crop.getStringExtra("image-path"), crop.getStringExtra("dest-path"));
		// Each upload adds one file to the portrait folder: the album photo made the first, the
		// cropped avatar the second; the progress dialog closing shows the reply was handled.
		waitFor(() -> uploaded("uploads/user/1/portrait").length == 2 && !ShadowDialog.getLatestDialog().isShowing());	// the reply handled
		grid.performItemClick(null, 2, 2);	// "+" again, from the camera: it must leave the cropped avatar alone
		// Entry 0 of the action sheet is the camera; pickPhoto uses entry 1, the album.
		result(edit, ActionSheet2Activity.class, s -> ((android.view.ViewGroup) s.findViewById(R.id.llActionSheetItems)).getChildAt(0).performClick());
		Intent cam = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(InternalStorageContentProvider.CONTENT_URI, cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT));	// no SD card here
		// The test plays the camera: it writes the JPEG into the files directory, which holds the
		// capture when there is no SD card, then returns RESULT_OK with no data, as a camera given
		// EXTRA_OUTPUT does.
		ChatJobsTest.writeJpeg(new File(edit.getFilesDir(), "wsy_temp.jpg"));
		shadowOf(edit).receiveResult(cam, Activity.RESULT_OK, null);
		waitFor(() -> uploaded("uploads/user/1/portrait").length == 3 && !ShadowDialog.getLatestDialog().isShowing());

		// The option button saves every edited field; the editor finishes only once the save has
		// gone through.
		edit.findViewById(R.id.loOption).performClick();
		waitFor(edit::isFinishing);
		// Logging in again is how the test reads back what the server saved.
		JSONObject u = call("loginUser", "phone", "13800000001", "pass", "123456", "installId", "").getJSONObject("userInfo");
		assertEquals("Alicia", u.getString("userName"));
		assertEquals("金融", u.getString("industryName"));
		assertEquals(0, u.getIntValue("userSex"));
		assertEquals("北京市 北京市 东城区", u.getString("comefrom"));
		// The server keeps the birthday as the timestamp MyUtil.getTimeFromString gives for the
		// date string.
		assertEquals(MyUtil.getTimeFromString("1990-01-02"), u.getLongValue("userBirthday"));
		// userImages is a comma-separated list of file names in the portrait folder; three are
		// expected, one per upload in this test.
		String[] images = u.getString("userImages").split(",");
		assertEquals(3, images.length);
		// The local user must end up with the same list the server holds.
		assertEquals(u.getString("userImages"), app().user.getUserImages());
		for (String name : images)
			assertNotNull(get("uploads/user/1/portrait/" + name));
		// photo.png is the avatar; since the picked image was 80 by 60, equal width and height
		// prove the crop made it square.
		Bitmap avatar = BitmapFactory.decodeByteArray(get("uploads/user/1/photo.png"), 0, get("uploads/user/1/photo.png").length);
		assertEquals(avatar.getWidth(), avatar.getHeight());
	}

	@Test
	public void saveAndShareMyQrCard() throws Exception {
		WodeQrActivity qr = open(me(), R.id.llWodeQr, WodeQrActivity.class);
		assertEquals("Alice", text(qr, R.id.tvName));
		// Clearing old toasts keeps an earlier message from passing for the save notice.
		ShadowToast.reset();
		qr.findViewById(R.id.ivQrSave).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast is the string resource followed by the saved file path, so cutting the
		// resource's length off leaves the path.
		String path = ShadowToast.getTextOfLatestToast().substring(qr.getString(R.string.msg_tupian_yibaocundao).length());
		assertTrue(new File(path).length() > 0);

		qr.findViewById(R.id.ivQrShare).performClick();
		// The share sheet is answered as if one of its entries had been picked, without building
		// it.
		shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("selected", ActionSheetShareActivity.WECHAT));
		waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
		// The share goes out through a chooser; the real send intent is carried in its
		// EXTRA_INTENT.
		Intent send = shadowOf(qr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}

	@Test
	public void switchToEnglishRestartsOnTheMeTab() throws Exception {
		WodeMainActivity me = me();
		// Entry 1 of the language dialog is English, entry 0 Chinese.
		pickLanguage(me, 1);
		Intent restart = shadowOf(me).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// IT_KEY_1 set to 3 tells the restarted main screen to open on tab 3, the Me tab.
		assertEquals(3, restart.getIntExtra("IT_KEY_1", 0));
		// Exactly these two flags, so the restart replaces the whole old task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
		assertEquals("en", UtilsMe.getLanguage(me));
		assertEquals("English", text(me, R.id.tvCurLang));
	}

	@Test
	public void privacyMomentsAndAddFriendSettings() throws Exception {
		WodeAlarmSettingActivity privacy = open(open(me(), R.id.llSetting, WodeSettingActivity.class), R.id.llAlarm, WodeAlarmSettingActivity.class);
		// The icon toggles the setting; the local user is updated once the server has accepted the
		// change.
		privacy.findViewById(R.id.ivCanSee).performClick();
		waitFor(() -> app().user.getShowAction() == 0);
		Activity add = open(privacy, R.id.llAddFriendSetting, WodeAddFriendSettingActivity.class);
		add.findViewById(R.id.llAnyCan).performClick();
		waitFor(() -> app().user.getAddFriend() == 1);
		// The tick follows the choice that was just made.
		assertEquals(View.VISIBLE, add.findViewById(R.id.ivAnyCan).getVisibility());
		JSONObject u = call("loginUser", "phone", "13800000001", "pass", "123456", "installId", "").getJSONObject("userInfo");
		assertEquals(0, u.getIntValue("isShowAction"));
		assertEquals(1, u.getIntValue("isAddFriend"));
		// The local tb_user row must agree with the server, and security stays 0 because changing
		// these two settings must leave the phone-hiding column alone.
		assertEquals("1", column("isAddFriend"));
		assertEquals("0", column("security"));
		assertEquals("0", column("isShowAction"));
	}

	@Test
	public void soundAndVibrationSettings() throws Exception {
		Activity privacy = open(open(me(), R.id.llSetting, WodeSettingActivity.class), R.id.llAlarm, WodeAlarmSettingActivity.class);
		// Reading the starting values makes the test pass whichever way the preferences begin,
		// since each click only flips its flag.
		boolean voice = MyUtil.getBooleanPreferences(privacy, "voiceMode"), shake = MyUtil.getBooleanPreferences(privacy, "zhendongMode");
		privacy.findViewById(R.id.ivMsgSound).performClick();
		privacy.findViewById(R.id.ivMsgShake).performClick();
		assertEquals(!voice, MyUtil.getBooleanPreferences(privacy, "voiceMode"));
		assertEquals(!shake, MyUtil.getBooleanPreferences(privacy, "zhendongMode"));
	}

	@Test
	public void mobileDataPicturesAndClearCache() throws Exception {
		Activity data = open(open(me(), R.id.llSetting, WodeSettingActivity.class), R.id.llCache, WodeWifiSettingActivity.class);
		boolean pic = MyUtil.getBooleanPreferences(data, "picMode3G");
		data.findViewById(R.id.llImgWifi).performClick();
		assertEquals(!pic, MyUtil.getBooleanPreferences(data, "picMode3G"));
		// The tick is shown when picMode3G has just become true: a starting false gives VISIBLE, a
		// starting true gives GONE.
		assertEquals(pic ? View.GONE : View.VISIBLE, data.findViewById(R.id.ivImgWifi).getVisibility());
		data.findViewById(R.id.btnClear).performClick();
		// Clearing reports back after a delay, so the main looper's clock is moved on a second
		// instead of waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(data.getString(R.string.msg_qingchu_tupian_chuncun_chenggong), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateDownloadsTheApkAndOpensTheInstaller() throws Exception {
		WodeSettingActivity settings = open(me(), R.id.llSetting, WodeSettingActivity.class);
		// 2.1 is newer than the app's 2.0, so the update dialog will be offered.
		publish("2.1");
		// store returns the server's live object, so the put below changes what the server answers
		// next.
		JSONObject info = ((JSONObject) store("content")).getJSONObject("versionInfo");
		String path = info.getString("path");
		info.put("path", path.replace("sqms.apk", "gone.apk"));	// the download fails: a toast, no installer
		settings.findViewById(R.id.llVersion).performClick();
		// The positive button starts the download.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> settings.getString(R.string.error_msg_network).equals(ShadowToast.getTextOfLatestToast()));
		// A failed download must not start the installer.
		assertNull(shadowOf(settings).getNextStartedActivity());
		// The real path restored, the same steps must now succeed.
		info.put("path", path);
		settings.findViewById(R.id.llVersion).performClick();
		AlertDialog dlg = latestAlert();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer must match the server's APK byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/resources/sqms.apk")), Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void helpFeedbackAboutAndShare() throws Exception {
		WodeMainActivity me = me();
		Activity help = open(open(me, R.id.llSetting, WodeSettingActivity.class), R.id.llGuide, helpActivity.class);
		ListView topics = help.findViewById(R.id.lvList);
		// The help list loads from the server, which holds three topics.
		waitFor(() -> topics.getAdapter().getCount() == 3);
		Activity feedback = open(help, R.id.loOption, sendFeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.etContent)).setText("more stickers please");
		feedback.findViewById(R.id.btnOK).performClick();
		waitFor(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.msg_tijiao_chenggong), ShadowToast.getTextOfLatestToast());
		// The feedback text must reach the server's feedback list unchanged.
		assertEquals("more stickers please", ((JSONObject) storeList("feedback").get(0)).getString("content"));

		Activity about = open(me, R.id.llFav, WodeAboutUsActivity.class);
		// The app name is followed directly by the version, with no space.
		assertEquals(about.getString(R.string.app_name) + "2.0", text(about, R.id.tvAppName));
		me.findViewById(R.id.llShareFriend).performClick();
		Intent web = shadowOf(me).getNextStartedActivity();
		assertEquals(webviewActivity.class.getName(), web.getComponent().getClassName());
		// The share-to-friends row opens the download page for customer_id 41 in the app's web
		// view.
		assertTrue(web.getStringExtra("page_url").endsWith("/App/download?customer_id=41"));
		// The page is fetched for real to show that it links to the APK.
		assertTrue(new String(fetch(web.getStringExtra("page_url")), "UTF-8").contains("resources/sqms.apk"));
	}

	@Test
	public void addAndEditADeliveryAddress() throws Exception {
		deliveryAddressActivity list = open(me(), R.id.llAddress, deliveryAddressActivity.class);
		ListView lv = list.actualListView;
		// The first load has to finish before adding; otherwise its empty result could land after
		// the new rows.
		waitFor(() -> !list.getThread_flag());
		list.findViewById(R.id.loOption).performClick();
		result(list, addDeliveryAddressActivity.class, a -> fill(a, "Alice", "13912345678", "北京市 东城区", "1 Main St"));
		list.findViewById(R.id.loOption).performClick();
		result(list, addDeliveryAddressActivity.class, a -> fill(a, "Bob", "13912345679", "上海市", "2 Side St"));
		lv.performItemClick(null, 2, 2);	// row 1 (the list has a pull-to-refresh header)
		result(list, addDeliveryAddressActivity.class, a -> fill(a, "Bobby", "13912345679", "上海市", "3 Side St"));
		// The header row is subtracted, leaving just the two addresses.
		assertEquals(2, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		assertEquals("Bobby", list.arrItems.get(1).userName);
		View first = row(list, 0);
		// The first address saved becomes the default and alone shows the badge.
		assertEquals(View.VISIBLE, first.findViewById(R.id.tvItemDefault).getVisibility());
		// Phone numbers in the list are masked with MyUtil.getEncriptPhone.
		assertEquals(MyUtil.getEncriptPhone("13912345678"), ((TextView) first.findViewById(R.id.tvItemPhone)).getText().toString());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.tvItemDefault).getVisibility());
		assertEquals("3 Side St", ((JSONObject) storeList("addresses").get(1)).getString("detailAddress"));

		list.lvList.setRefreshing();	// a refresh empties the list, and its view must follow at once
		// Checked before any wait, so the adapter must have told the ListView about the emptied
		// data at once.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		// The reload brings both addresses back.
		waitFor(() -> list.arrItems.size() == 2 && !list.getThread_flag());
	}

	// --- the rules ---

	@Test
	public void regionWheelsReloadCitiesAndDistrictsOfTheirParent() throws Exception {
		WodeInfoEditActivity edit = open(open(me(), R.id.llUserInfo, WodeInfoActivity.class), R.id.loOption, WodeInfoEditActivity.class);
		edit.findViewById(R.id.llFrom).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		spin(dlg.findViewById(R.id.id_province), 2);	// 广东省: its first city and that city's districts
		dlg.findViewById(R.id.btnOk).performClick();
		idle();
		// Moving the province reloads the city and district wheels at their first entries.
		assertEquals("广东省 广州市 荔湾区", text(edit, R.id.tvFrom));

		edit.findViewById(R.id.llFrom).performClick();
		dlg = ShadowDialog.getLatestDialog();
		spin(dlg.findViewById(R.id.id_district), 3);	// a district, then the city and province move on
		spin(dlg.findViewById(R.id.id_province), 2);
		spin(dlg.findViewById(R.id.id_city), 1);	// 深圳市: back to its first district
		spin(dlg.findViewById(R.id.id_district), 2);
		dlg.findViewById(R.id.btnOk).performClick();
		idle();
		assertEquals("广东省 深圳市 南山区", text(edit, R.id.tvFrom));

		edit.findViewById(R.id.llFrom).performClick();
		dlg = ShadowDialog.getLatestDialog();
		spin(dlg.findViewById(R.id.id_city), 5);	// 北京市 has one city: the wheel stops at it
		// Cancel leaves the field as it was, however the wheels were turned.
		dlg.findViewById(R.id.btnCancel).performClick();
		idle();
		assertEquals("广东省 深圳市 南山区", text(edit, R.id.tvFrom));
		// isOK stays false when the dialog is closed with cancel.
		assertFalse(((DlgRegion) dlg).isOK);
	}

	@Test
	public void updateIsOfferedOnlyForANewerVersionNumber() throws Exception {
		WodeSettingActivity settings = open(me(), R.id.llSetting, WodeSettingActivity.class);
		// None of these is newer than 2.0: equal, lower, 2.0.0 equal part by part, and 1.10, whose
		// minor part 10 still sits under the major 2.
		for (String v : new String[] { "2.0", "1.9", "2.0.0", "1.10" }) {
			publish(v);
			ShadowToast.reset();
			settings.findViewById(R.id.llVersion).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			// The version is the assertion message, naming the case that failed.
			assertEquals(v, settings.getString(R.string.msg_dangqian_yijingshi_zuixinbanben), ShadowToast.getTextOfLatestToast());
		}
		// Newer ones: an extra part, 10.0 (numerically above 2.0 although it sorts lower as text),
		// and 2.1.
		for (String v : new String[] { "2.0.1", "10.0", "2.1" }) {
			publish(v);
			settings.findViewById(R.id.llVersion).performClick();
			AlertDialog dlg = latestAlert();
			assertTrue(v, shadowOf(dlg).getMessage().toString().contains(v));
			// The negative button declines the update.
			dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Forgets the dismissed dialog, so the next latestAlert waits for the dialog of the
			// next version.
			ShadowDialog.reset();
		}
		assertTrue(settings.isFinishing());	// "later" closes the settings page
	}

	@Test
	public void firstAddressIsTheDefaultMakingAnotherDefaultMovesItAndDeleteRemovesIt() throws Exception {
		signIn("13800000001", "123456");
		// Both addresses are added on the server before the list opens; the first one added
		// becomes the default.
		for (String name : new String[] { "Alice", "Bob" })
			call("addUserAddress", "userToken", app().user.getUserToken(), "userName", name, "userPhone", "13912345678",
					"userAddress", "x", "detailAddress", "y");
		deliveryAddressActivity list = open(me(), R.id.llAddress, deliveryAddressActivity.class);
		waitFor(() -> list.arrItems.size() == 2);
		// The default flag is 1 for the default address and 0 for the others.
		assertEquals(1, list.arrItems.get(0).defaultFlag);

		// Position 2 is the second address, past the pull-to-refresh header.
		list.actualListView.performItemClick(null, 2, 2);
		result(list, addDeliveryAddressActivity.class, a -> {
			// The set-default button is shown for an address that is not yet the default.
			assertEquals(View.VISIBLE, a.findViewById(R.id.btnDefault).getVisibility());
			a.findViewById(R.id.btnDefault).performClick();
		});
		assertEquals(0, list.arrItems.get(0).defaultFlag);
		assertEquals(1, list.arrItems.get(1).defaultFlag);
		// The server's store must have moved the flag as well as the local list.
		assertEquals(0, ((JSONObject) storeList("addresses").get(0)).getIntValue("defaultFlag"));
		assertEquals(1, ((JSONObject) storeList("addresses").get(1)).getIntValue("defaultFlag"));

		// Only the intent is peeked; the page is built straight from it, so its result never
		// returns to the list.
		list.actualListView.performItemClick(null, 1, 1);
		Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
		addDeliveryAddressActivity gone = Robolectric.buildActivity(addDeliveryAddressActivity.class, started).setup().get();
		// The address is deleted on the server first, so the page's own delete meets an address
		// that is gone.
		call("deleteUserAddress", "userToken", app().user.getUserToken(), "addressIdx", "" + list.arrItems.get(0).addressIdx);
		confirmDelete(gone);	// already deleted elsewhere: the server's message, the page stays
		// The toast carries the server's own message for a missing address.
		assertEquals("地址不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(gone.isFinishing());

		list.actualListView.performItemClick(null, 2, 2);
		// The second address is deleted through the normal flow, and the list keeps just the
		// first.
		result(list, addDeliveryAddressActivity.class, this::confirmDelete);
		assertEquals(1, list.arrItems.size());
		assertEquals("Alice", list.arrItems.get(0).userName);
		// The server's list is empty because the first address was already deleted above.
		assertTrue(storeList("addresses").isEmpty());
	}

	@Test
	public void languageSwitchChangesTheStringsOnlyWhenAnotherLanguageIsPicked() throws Exception {
		WodeMainActivity me = me();
		pickLanguage(me, 0);	// Chinese is the saved default: nothing restarts
		assertNull(shadowOf(me).getNextStartedActivity());
		pickLanguage(me, 1);
		// The strings switch as soon as the language is picked, before any restart.
		assertEquals("Me", me.getString(R.string.tab_wode));
		// Drops the restart intent from the English pick, so the next one comes from the switch
		// back.
		shadowOf(me).getNextStartedActivity();
		pickLanguage(me, 0);
		assertEquals("zh", UtilsMe.getLanguage(me));
		assertEquals("简体中文", text(me, R.id.tvCurLang));
		Intent restart = shadowOf(me).getNextStartedActivity();
		// Building the main screen from the restart intent shows which tab and which language it
		// really opens with.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertEquals("我的", main.getString(R.string.tab_wode));
	}

	// --- helpers ---

	private WodeMainActivity me() throws Exception {
		// Saving the user to the local database lets screens that read it from there find the
		// signed-in user.
		signIn("13800000001", "123456");
		DBUtil.updateUser(app(), app().user, true);
		// A fresh main screen per call, opened on the Me tab.
		return openTab(Robolectric.buildActivity(MainActivity.class).setup().get(), "Me", WodeMainActivity.class);
	}

	private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		// Works only for plain starts; screens started for a result go through result() instead.
		from.findViewById(id).performClick();
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		// The new screen is built from the very intent the app started, so its extras are what the
		// app sent.
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Opens the screen the caller started for a result, drives it, and hands its result back once it closes. */
	private static <T extends Activity> void result(Activity from, Class<T> cls, Consumer<T> drive) {
		// Taking the intent removes it, so each started-for-result screen is handled once.
		Intent it = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), it.getComponent().getClassName());
		T child = Robolectric.buildActivity(cls, parceled(it)).setup().get();
		// A screen that finishes in its own setup would skip drive, so that fails here with its
		// name.
		assertFalse(cls.getSimpleName() + " closed at once", child.isFinishing());
		drive.accept(child);
		waitFor(child::isFinishing);
		// The result code and intent are handed back parceled, as they would cross processes on a
		// device.
		shadowOf(from).receiveResult(it, shadowOf(child).getResultCode(), parceled(shadowOf(child).getResultIntent()));
		// Lets the caller's onActivityResult work run before the test goes on.
		idle();
	}

	/** A copy of the intent as it crosses processes on a device (its Parcelable extras are copies too). */
	private static Intent parceled(Intent it) {
		// A child that set no result intent gives null, which is passed through.
		if (it == null)
			return null;
		android.os.Parcel p = android.os.Parcel.obtain();
		it.writeToParcel(p, 0);
		// The parcel is rewound to its start before reading the written intent back.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Without this class loader, the app's own Parcelable extras could not be read back from
		// the copy.
		copy.setExtrasClassLoader(MeJobsTest.class.getClassLoader());
		return copy;
	}

	private void pickPhoto(Activity edit) throws Exception {
		// Entry 1 of the action sheet is the album.
		result(edit, ActionSheet2Activity.class, s -> ((android.view.ViewGroup) s.findViewById(R.id.llActionSheetItems)).getChildAt(1).performClick());
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// An 80 by 60 PNG, deliberately not square, so that a crop to square can be told apart.
		File f = new File(MyGlobal.cache_path, "picked.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picker answers with a file URI for that image.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		idle();
	}

	private static void fill(Activity a, String name, String phone, String address, String detail) {
		((EditText) a.findViewById(R.id.etName)).setText(name);
		((EditText) a.findViewById(R.id.etPhone)).setText(phone);
		((EditText) a.findViewById(R.id.etAddress)).setText(address);
		((EditText) a.findViewById(R.id.etDetail)).setText(detail);
		// The option button saves the address and closes the page.
		a.findViewById(R.id.loOption).performClick();
	}

	private void confirmDelete(Activity a) {
		a.findViewById(R.id.btnDelete).performClick();
		// Cleared between the delete tap and the confirm, so only a toast from this delete ends
		// the wait.
		ShadowToast.reset();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Ends on either outcome: the page finishing on success or a toast on failure.
		waitFor(() -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
	}

	private static View row(deliveryAddressActivity list, int i) {
		// Adds the header count to the row index, and builds a fresh row view through the adapter
		// each call.
		return list.actualListView.getAdapter().getView(i + list.actualListView.getHeaderViewsCount(), null, list.actualListView);
	}

	private static void pickLanguage(Activity me, int which) {
		me.findViewById(R.id.llSelLang).performClick();
		// which is the dialog entry: 0 for Chinese, 1 for English.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		idle();
	}

	private static AlertDialog latestAlert() {
		// The dialog may appear asynchronously, so this waits until the latest dialog is a showing
		// AlertDialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the row that many rows below the centre, as a user turns the wheel, and lets it settle. */
	private static void spin(WheelView w, int rows) {
		// Rows are taken to be 40 dp high: at density 1, rows 2 puts the tap 80 px below the
		// centre.
		float y = w.getHeight() / 2f + rows * 40 * w.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, make a tap rather than a drag.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
		// Two seconds of main-looper time let the wheel's scrolling and the reloads of dependent
		// wheels finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String column(String name) {
		// Reads the local tb_user row for user 1, the signed-in user; the column name is joined
		// straight into the query text.
		android.database.Cursor c = new org.selrivo.db.DBAdapter(app()).open().execQuery("SELECT " + name + " FROM tb_user WHERE userIdx=1");
		// Only the first row is read; there is one row per userIdx.
		c.moveToFirst();
		return c.getString(0);
	}

	private static byte[] get(String rel) throws Exception {
		// Files the server keeps under its resources path on the local port 8080.
		return fetch("http://127.0.0.1:8080/YAChatManage/resources/" + rel);
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The stand-in server's data, as its operator sees it. */
	private static Object store(String field) throws Exception {
		// The server's data is read by reflection from a static field of server.Store.
		return field("server.Store", field);
	}

	private static Object field(String cls, String name) throws Exception {
		// get(null) below works only because the fields read are static.
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static File[] uploaded(String dir) {
		try {
			// A missing folder makes listFiles return null, which becomes an empty array so counts
			// start from zero.
			File[] files = ((java.nio.file.Path) field("server.StandInServer", "uploads")).resolve(dir).toFile().listFiles();
			return files == null ? new File[0] : files;
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method can be used inside waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	private static java.util.List<?> storeList(String field) throws Exception {
		return (java.util.List<?>) store(field);
	}

	/** The operator publishes an Android release with this version number. */
	private static void publish(String version) throws Exception {
		((JSONObject) store("content")).getJSONObject("versionInfo").put("version", version);
	}
}
