/*
 * Exercises the contacts screens under Robolectric, one test per user-facing job plus tests for
 * the rules behind them. Each test arranges server state by calling the API directly as ALICE or
 * BOB, then builds activities, clicks views and reads the outcome from started intents, list rows,
 * toasts or further API calls. The helpers chain: as() logs in for a token before each call, open
 * and follow build activities from an index extra or the last started intent, and pullList, rows
 * and row read lists while skipping header views. The static Contacts.rows array is shared state
 * that phoneBook overwrites before each address-book screen opens.
 */
package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.haoyou.HaoyouChazhaoActivity;
import com.elvorio.sqms.haoyou.HaoyouShenqingListActivity;
import com.elvorio.sqms.haoyou.HaoyouTianjiaActivity;
import com.elvorio.sqms.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.haoyou.YonghuZhiliaoGengduoActivity;
import com.elvorio.sqms.input.InputTextActivity;
import com.elvorio.sqms.items.FriendItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.pengyouqun.PengyouquanGerenActivity;
import com.elvorio.sqms.qun.LiaotianshiMainActivity;
import com.elvorio.sqms.qun.QunZhiliaoActivity;
import com.elvorio.sqms.qun.TuanduiQunListActivity;
import com.elvorio.sqms.wode.WodeAlarmSettingActivity;
import com.elvorio.sqms.wode.WodeBlackFriendActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.selrivo.LoopViewPager;
import org.selrivo.db.DBUtil;
import org.selrivo.qrcode.QrcordActivity;

import server.StandInServer;

public class ContactsJobsTest extends AppTestBase {
	/**
	 * Requests elsewhere address ALICE as index 1 and BOB as index 2, for example friendIdx "1" in
	 * befriend, so these two phones must map to those indexes.
	 */
	static final String ALICE = "13800000001", BOB = "13800000002";

	// ---- helpers ----

	static JSONObject as(String phone, String name, String... kv) throws Exception {
		// Logs in again on every call, so each request carries a current token; the fixed password
		// must match the one the accounts were registered with.
		String token = call("loginUser", "phone", phone, "pass", "123456", "installId", "").getJSONObject("userInfo").getString("userToken");
		// Copies the key/value pairs into an array two longer and appends the token pair; four kv
		// strings give six, with "userToken" at index 4 and the token at 5.
		String[] a = Arrays.copyOf(kv, kv.length + 2);
		a[kv.length] = "userToken";
		a[kv.length + 1] = token;
		return call(name, a);
	}

	// Bob writes to Alice; answers the message's msgIdx
	static long bobSays(String text) throws Exception {
		// The reply's msgIdx identifies the stored message, so callers can build a push payload
		// that names exactly this message.
		return as(BOB, "sendMsgFriend", "receiverIdx", "1", "content", text, "type", "0", "extra", "", "chatType", "1").getLongValue("msgIdx");
	}

	/**
	 * The request must come first, because the second call has ALICE accept a pending request from
	 * index 2.
	 */
	static void befriend() throws Exception {
		as(BOB, "requestAddMsgFriend", "friendIdx", "1", "checkInfo", "hi");
		as(ALICE, "permitAddMsgFriend", "friendIdx", "2");
	}

	/**
	 * setup() runs create, start and resume, so the returned activity has already begun any
	 * loading done in those steps.
	 */
	static <T extends Activity> T open(Class<T> cls, long idx) {
		return Robolectric.buildActivity(cls, new Intent(app(), cls).putExtra("IT_KEY_IDX", idx)).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls check successive
	 * launches in order; if nothing was started it returns null and the next line throws a
	 * NullPointerException.
	 */
	static Intent next(Activity from, Class<?> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	/**
	 * Builds the target from the exact intent the source started, so the extras arrive as the app
	 * set them.
	 */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
	}

	/**
	 * R.id.lvList is a pull-to-refresh wrapper; its inner ListView is the one whose adapter also
	 * counts header views.
	 */
	static ListView pullList(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.lvList)).getRefreshableView();
	}

	static int rows(ListView lv) {
		// A null adapter counts as zero rows, so polling loops can call this before the list has
		// loaded.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount();
	}

	static View row(ListView lv, int i) {
		// Shifts the data index past the headers and passes a null convertView, so the view is
		// built fresh from the adapter's current data.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// types the greeting (the field has the focus) and sends the request
	static void ask(HaoyouTianjiaActivity a, String greeting) {
		EditText et = a.findViewById(R.id.etYanzheng);
		et.setText(greeting);
		shadowOf(a).setCurrentFocus(et);
		click(a, R.id.btnOK);
	}

	static boolean on(Activity a, int id) {
		// A switch counts as on only if its drawable was created from icon_switch_on; a drawable
		// set any other way reads as off.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.icon_switch_on;
	}

	static void toast(int id) {
		// Compares against the latest toast only, so a toast with the same text shown earlier
		// already satisfies the wait.
		waitFor(() -> app().getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A refresh with no connection, which fails with this toast: it empties the list, and the list's view must follow. */
	static void refreshOffline(ListView lv, int toast, Runnable refresh) throws Exception {
		// The server is restarted in the finally block even when the assertion fails, so later
		// tests find it running.
		StandInServer.stop();
		try {
			refresh.run();
			toast(toast);
			// ListView.getCount reports the count the view last recorded from its adapter; equal
			// counts show the adapter announced that its data was emptied.
			assertEquals(lv.getAdapter().getCount(), lv.getCount());
		} finally {
			StandInServer.start();
		}
	}

	static HaoyouShenqingListActivity contactsTab() {
		// A fresh MainActivity is built on every call, so each call yields a new tab activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return openTab(main, "Contacts", HaoyouShenqingListActivity.class);
	}

	static <T extends Activity> T loaded(T a) {
		// The profile screens show R.id.scrView once their data is loaded, so its visibility is
		// the signal to wait for.
		waitFor(() -> a.findViewById(R.id.scrView).getVisibility() == View.VISIBLE);
		return a;
	}

	/**
	 * Shared setup for the profile-options tests: the two users become friends, ALICE signs in and
	 * BOB's profile leads through its option button to the options screen.
	 */
	static YonghuZhiliaoGengduoActivity moreOfBob() throws Exception {
		befriend();
		signIn(ALICE, "123456");
		YonghuZhiliaoActivity p = loaded(open(YonghuZhiliaoActivity.class, 2));
		click(p, R.id.loOption);
		return follow(p, YonghuZhiliaoGengduoActivity.class);
	}

	static JSONArray list(String phone, String name, String key) throws Exception {
		return as(phone, name).getJSONArray(key);
	}

	static QrcordActivity scan(String text) throws Exception {
		return scan(text, false);
	}

	static QrcordActivity scan(String text, boolean leftAndBack) throws Exception {
		// The camera permission is granted before setup so the activity can open its camera while
		// it is created.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<QrcordActivity> c = Robolectric.buildActivity(QrcordActivity.class).setup();
		// Runs a full pause, stop, restart, start and resume round trip, so the frame below
		// reaches the camera held after the activity came back.
		if (leftAndBack)
			c.pause().stop().restart().start().resume();
		QrcordActivity q = c.get();
		// The activity's camera is private, so it is read by reflection from the field mCamera.
		Camera cam = ReflectionHelpers.getField(q, "mCamera");
		// A null text gives a blank 240 by 240 matrix with no code; any other text is encoded as a
		// 240 by 240 QR code.
		BitMatrix m = text == null ? new BitMatrix(240) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// For 240 by 240 this is 57600 luminance bytes plus 28800 chroma bytes, 86400 in total;
		// the chroma part stays zero.
		byte[] frame = new byte[m.getWidth() * m.getHeight() * 3 / 2];	// NV21: luminance, then chroma
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				frame[y * m.getWidth() + x] = (byte) (m.get(x, y) ? 0 : 255);
		// The preview size is set to the frame's size so the frame is read with matching width and
		// height.
		Camera.Parameters ps = cam.getParameters();
		ps.setPreviewSize(m.getWidth(), m.getHeight());
		cam.setParameters(ps);
		// The preview SurfaceView is the first child of R.id.cameraPreview; emitting
		// surfaceChanged with the frame size runs the activity's surface callback before the frame
		// is delivered.
		SurfaceView preview = (SurfaceView) ((FrameLayout) q.findViewById(R.id.cameraPreview)).getChildAt(0);
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, m.getWidth(), m.getHeight());
		// Delivers the frame to the activity's preview callback; idle() then runs posted work so
		// the decode result is handled before the method returns.
		shadowOf(cam).invokePreviewCallback(frame);
		idle();
		return q;
	}

	/** The phone's address book as ContactsContract answers it. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each entry is {name, phone}; the array is static, so it keeps whatever the last
		 * phoneBook call set.
		 */
		static String[][] rows = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			// The cursor takes the caller's projection, and each row is phone, name and null in
			// that order, so the projection needs exactly three columns or addRow throws;
			// selection, arguments and sort order are ignored.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows)
				c.addRow(new Object[] { r[1], r[0], null });
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports a successful creation so the provider can be queried.
			return true;
		}

		/**
		 * The remaining operations return null or 0 and change nothing; only query carries data.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	static TongxunluListActivity phoneBook(String[]... entries) throws Exception {
		// The rows are set before the provider is registered and the screen opened, so the
		// screen's first query sees them.
		Contacts.rows = entries;
		// Registering under ContactsContract.AUTHORITY routes the app's address-book queries to
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		signIn(ALICE, "123456");
		HaoyouShenqingListActivity tab = contactsTab();
		click(tab, R.id.liTongxunlu);
		return follow(tab, TongxunluListActivity.class);
	}

	// ---- one test per job ----

	@Test
	public void contactsTabJoinsListsGroupsAndRefreshesOnRequestPush() throws Exception {
		signIn(ALICE, "123456");
		HaoyouShenqingListActivity tab = contactsTab();
		ListView lv = pullList(tab);
		// The adapter must exist before the zero-row check; rows() would also answer 0 while
		// nothing has loaded yet.
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(0, rows(lv));
		as(BOB, "requestAddMsgFriend", "friendIdx", "1", "checkInfo", "hi");
		// The request already exists on the server; only this broadcast makes the open tab reload
		// and show it.
		LocalBroadcastManager.getInstance(tab).sendBroadcast(new Intent(GlobalConst.BROADCAST_XINPENGYOU_SHENQING));
		waitFor(() -> rows(lv) == 1);

		click(tab, R.id.liHaoyouList);
		// The friend-list entry opens the member picker with from-type 1.
		assertEquals(1, next(tab, selectMemberActivity.class).getIntExtra("IT_KEY_FROME_TYPE", -1));
		click(tab, R.id.liLiaotianshi);
		next(tab, LiaotianshiMainActivity.class);
		click(tab, R.id.liTuanduiQun);
		next(tab, TuanduiQunListActivity.class);

		click(tab, R.id.liTuanduiList);
		Intent req = next(tab, selectMemberActivity.class);
		// The picker is built from the tab's own intent, so it runs in the mode the tab asked for.
		selectMemberActivity team = Robolectric.buildActivity(selectMemberActivity.class, req).setup().get();
		ListView members = team.findViewById(R.id.lvList);
		waitFor(() -> rows(members) == 1);
		members.performItemClick(null, 0, 0);
		// Hands the picker's result back to the tab as if the picker had returned; the tab then
		// opens the picked user's team profile with index 2.
		shadowOf(tab).receiveResult(req, Activity.RESULT_OK, shadowOf(team).getResultIntent());
		assertEquals(2, next(tab, TuanduiYonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
	}

	@Test
	public void findByPhoneOpensTheUsersProfile() throws Exception {
		signIn(ALICE, "123456");
		HaoyouShenqingListActivity tab = contactsTab();
		click(tab, R.id.loOption);
		HaoyouChazhaoActivity find = follow(tab, HaoyouChazhaoActivity.class);
		((EditText) find.findViewById(R.id.etPhone)).setText(BOB);
		click(find, R.id.btnOK);
		// The search answers asynchronously, so the test waits until some activity has been
		// started before checking it.
		waitFor(() -> shadowOf(find).peekNextStartedActivity() != null);
		assertEquals(2, next(find, YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
	}

	@Test
	public void scanningAUserQrCodeOpensTheirProfile() throws Exception {
		signIn(ALICE, "123456");
		HaoyouChazhaoActivity find = Robolectric.buildActivity(HaoyouChazhaoActivity.class).setup().get();
		click(find, R.id.loOption);
		next(find, QrcordActivity.class);
		QrcordActivity q = scan("http://www.server.example:8080/YAChatManage/user?userIdx=2");
		assertEquals(2, next(q, YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
		// A recognised code also finishes the scanner.
		assertTrue(q.isFinishing());
		// The second scan repeats the same code after a lifecycle round trip, checking that
		// scanning still works after the activity is resumed.
		QrcordActivity back = scan("http://www.server.example:8080/YAChatManage/user?userIdx=2", true);	// left for another app and back
		assertEquals(2, next(back, YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
	}

	@Test
	public void phoneContactsShowRegisteredPeopleToAdd() throws Exception {
		// The second entry's number belongs to no account, so only BOB's entry may appear.
		TongxunluListActivity book = phoneBook(new String[] { "Bob", BOB }, new String[] { "Nobody", "13900000009" });
		ListView lv = pullList(book);
		waitFor(() -> rows(lv) == 1);
		View r = row(lv, 0);
		assertEquals("Bob", text(r, R.id.tvName));
		assertEquals("Add", text(r, R.id.tvTongyi));
		r.findViewById(R.id.tvTongyi).performClick();
		assertEquals(2, next(book, HaoyouTianjiaActivity.class).getLongExtra("IT_KEY_IDX", 0));
	}

	@Test
	public void nonFriendSendsARequestWithAMessage() throws Exception {
		signIn(ALICE, "123456");
		// ALICE and BOB are not friends here, so the chat button leads to the add-friend screen
		// instead of a chat.
		YonghuZhiliaoActivity p = loaded(open(YonghuZhiliaoActivity.class, 2));
		click(p, R.id.ivChat);
		HaoyouTianjiaActivity add = follow(p, HaoyouTianjiaActivity.class);
		ask(add, "I am Alice");
		waitFor(add::isFinishing);
		// BOB's request list shows the request came from index 1 and carries the typed greeting.
		JSONObject req = list(BOB, "requestMsgFriendList", "list").getJSONObject(0);
		assertEquals(1, req.getLongValue("userIdx"));
		assertEquals("I am Alice", req.getString("checkInfo"));
		assertEquals(0, req.getIntValue("friendStatus"));
	}

	@Test
	public void acceptingARequestMakesUsFriends() throws Exception {
		// The request is made before signing in, so the tab's first load already contains it.
		as(BOB, "requestAddMsgFriend", "friendIdx", "1", "checkInfo", "hi");
		signIn(ALICE, "123456");
		HaoyouShenqingListActivity tab = contactsTab();
		ListView lv = pullList(tab);
		waitFor(() -> rows(lv) == 1);
		assertEquals("hi", text(row(lv, 0), R.id.tvParent));
		row(lv, 0).findViewById(R.id.tvTongyi).performClick();
		// Accepting switches the row from the tvTongyi button to the tvYiTongyi label once the
		// server has answered.
		waitFor(() -> row(lv, 0).findViewById(R.id.tvYiTongyi).getVisibility() == View.VISIBLE);
		assertEquals(2, list(ALICE, "getMsgFriendList", "list").getJSONObject(0).getLongValue("userIdx"));
		assertEquals(1, list(BOB, "getMsgFriendList", "list").getJSONObject(0).getLongValue("userIdx"));
		// performItemClick takes an adapter position, which includes the list's header; position 1
		// is the request row and opens BOB's profile.
		lv.performItemClick(null, 1, 1);
		assertEquals(2, next(tab, YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));

		// A reload triggered by the same broadcast while offline must show the network-error toast
		// and leave the ListView's count in step with its emptied adapter.
		refreshOffline(lv, R.string.result_error_network,
				() -> LocalBroadcastManager.getInstance(tab).sendBroadcast(new Intent(GlobalConst.BROADCAST_XINPENGYOU_SHENQING)));
	}

	@Test
	public void profileShowsFriendsMoreThanStrangers() throws Exception {
		// Two images give the profile pager two pages; the second call hides BOB's phone from
		// strangers.
		as(BOB, "setUserInfo", "images", "a.jpg,b.jpg", "sign", "hello", "comefrom", "Hangzhou");
		as(BOB, "setPhoneHidden", "security", "1");
		signIn(ALICE, "123456");
		YonghuZhiliaoActivity p = loaded(open(YonghuZhiliaoActivity.class, 2));
		assertEquals("Bob", ((TextView) p.findViewById(R.id.tvName)).getText().toString());
		assertEquals(View.GONE, p.findViewById(R.id.liPhone).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.liBeizhu).getVisibility());
		assertEquals(2, ((LoopViewPager) p.findViewById(R.id.vpNotices)).getAdapter().getCount());

		befriend();
		// The main looper is advanced 1100 ms so the first page has registered its close receiver
		// before the second page of the same user opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));	// the page registers its close receiver after 1 s
		YonghuZhiliaoActivity f = loaded(open(YonghuZhiliaoActivity.class, 2));
		assertEquals(View.VISIBLE, f.findViewById(R.id.liPhone).getVisibility());
		// A friend sees the number with its middle four digits masked.
		assertEquals("138****0002", text(f.getWindow().getDecorView(), R.id.tvMobile));
		assertEquals("Hangzhou", text(f.getWindow().getDecorView(), R.id.tvFrom));
		assertTrue(p.isFinishing());	// the older page of the same user closes
	}

	@Test
	public void remarkIsSetThroughTheTextEditor() throws Exception {
		befriend();
		signIn(ALICE, "123456");
		YonghuZhiliaoActivity p = loaded(open(YonghuZhiliaoActivity.class, 2));
		click(p, R.id.liBeizhu);
		Intent req = next(p, InputTextActivity.class);
		InputTextActivity in = Robolectric.buildActivity(InputTextActivity.class, req).setup().get();
		((EditText) in.findViewById(R.id.etCont)).setText("Bobby");
		click(in, R.id.loOption);
		// The editor's result is fed back to the profile, which then saves the remark and shows
		// it.
		shadowOf(p).receiveResult(req, Activity.RESULT_OK, shadowOf(in).getResultIntent());
		waitFor(() -> "Bobby".equals(text(p.getWindow().getDecorView(), R.id.tvBeizhu)));
		// The server returns the remark as the friend's title.
		assertEquals("Bobby", list(ALICE, "getMsgFriendList", "list").getJSONObject(0).getString("title"));
	}

	@Test
	public void hidingMyMomentsFromAFriend() throws Exception {
		YonghuZhiliaoGengduoActivity more = moreOfBob();
		click(more, R.id.ivKanPenyouquan);
		waitFor(() -> on(more, R.id.ivKanPenyouquan));
		// The switch's setting is stored on the server in ALICE's list from getMyActionBlackList.
		assertEquals(2, list(ALICE, "getMyActionBlackList", "list").getJSONObject(0).getLongValue("userIdx"));
		signIn(BOB, "123456");
		YonghuZhiliaoActivity alice = loaded(open(YonghuZhiliaoActivity.class, 1));
		click(alice, R.id.ivPengyouquan);
		// Seen from BOB's side, ALICE's moments page opens with IT_KEY_3 true.
		assertTrue(next(alice, PengyouquanGerenActivity.class).getBooleanExtra("IT_KEY_3", false));	// cannot view
	}

	@Test
	public void doNotDisturbIsKeptForTheFriend() throws Exception {
		YonghuZhiliaoGengduoActivity more = moreOfBob();
		assertFalse(on(more, R.id.ivMiantiMoshi));
		click(more, R.id.ivMiantiMoshi);
		// The setting is kept on the device per user index, so a fresh options page built from the
		// same intent shows the switch on.
		assertTrue(UtilsMe.isSetMiantiFalseByUserIdx(app(), 2));
		YonghuZhiliaoGengduoActivity again = Robolectric.buildActivity(YonghuZhiliaoGengduoActivity.class, more.getIntent()).setup().get();
		assertTrue(on(again, R.id.ivMiantiMoshi));

		// Bob's message is kept and counted, but no notification comes
		PushJobsTest.deliver("{type:100,msgIdx:" + bobSays("psst") + ",chatType:1}");
		// The message is still stored and counted as unread, yet no notification is posted.
		waitFor(() -> DBUtil.getTotalUnreadCount(app(), 1) == 1);
		assertTrue(PushJobsTest.notifications().isEmpty());
	}

	@Test
	public void clearingTheChatFromTheProfileEmptiesTheOpenChat() throws Exception {
		YonghuZhiliaoGengduoActivity more = moreOfBob();
		bobSays("hi");
		NewsItem bob = PushJobsTest.chatWith(2, 0, "Bob");
		chattingActivity chat = Robolectric.buildActivity(chattingActivity.class, PushJobsTest.chatIntent(bob)).setup().get();
		// The chat is open and shows BOB's message before the chat is cleared from the options
		// screen.
		waitFor(() -> chat.arrListItem.size() == 1);
		click(more, R.id.liQingkongliaotian);
		// The action sheet's result is fed back as RESULT_OK with selected set to 1000, which
		// makes the options screen clear the chat history.
		shadowOf(more).receiveResult(next(more, ActionSheetActivity.class), Activity.RESULT_OK, new Intent().putExtra("selected", 1000));
		waitFor(() -> chat.arrListItem.isEmpty());
	}

	@Test
	public void blacklistingAFriend() throws Exception {
		YonghuZhiliaoGengduoActivity more = moreOfBob();
		click(more, R.id.ivPingbi);
		// The switch turns on only after the server call succeeds, so the list read below already
		// contains BOB.
		waitFor(() -> on(more, R.id.ivPingbi));
		assertEquals(2, list(ALICE, "getMsgFriendBlackList", "list").getJSONObject(0).getLongValue("userIdx"));
	}

	@Test
	public void aBlacklistedFriendsMessageNeverShows() throws Exception {
		YonghuZhiliaoGengduoActivity more = moreOfBob();
		click(more, R.id.ivPingbi);
		waitFor(() -> on(more, R.id.ivPingbi));
		as(BOB, "sendMsgFriend", "receiverIdx", "1", "content", "hi Alice", "type", "0", "extra", "", "chatType", "1");
		YonghuZhiliaoActivity p = loaded(open(YonghuZhiliaoActivity.class, 2));
		click(p, R.id.ivChat);
		chattingActivity chat = follow(p, chattingActivity.class);
		// getThread_flag turns false when the chat's loading is done, so the empty check below
		// cannot pass merely because loading has not started.
		waitFor(() -> !chat.getThread_flag());
		assertTrue(chat.arrListItem.isEmpty());
	}

	@Test
	public void reportingAUserOnlyOnce() throws Exception {
		YonghuZhiliaoGengduoActivity more = moreOfBob();
		click(more, R.id.liTousu);
		reportActivity rep = follow(more, reportActivity.class);
		// A report type must be chosen before btnOK sends the report.
		click(rep, R.id.llReportType3);
		click(rep, R.id.btnOK);
		waitFor(rep::isFinishing);
		// A second report page for the same user refuses with a toast and stays open.
		reportActivity again = open(reportActivity.class, 2);
		click(again, R.id.btnOK);
		toast(R.string.msg_ninyijing_tousuguo_gaiyonghu);
		assertFalse(again.isFinishing());
	}

	@Test
	public void deletingAFriendEndsItOnBothSides() throws Exception {
		YonghuZhiliaoGengduoActivity more = moreOfBob();
		click(more, R.id.btnShanchuHaoyou);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(more::isFinishing);
		// The finished options screen returns result type 10 to whoever opened it.
		assertEquals(10, shadowOf(more).getResultIntent().getIntExtra("IT_KEY_RETURN_RESULT_TYPE", 0));
		assertTrue(list(ALICE, "getMsgFriendList", "list").isEmpty());
		assertTrue(list(BOB, "getMsgFriendList", "list").isEmpty());
	}

	@Test
	public void teamMemberProfileChatBlockReport() throws Exception {
		signIn(ALICE, "123456");
		TuanduiYonghuZhiliaoActivity p = loaded(open(TuanduiYonghuZhiliaoActivity.class, 2));
		assertEquals("Bob", text(p.getWindow().getDecorView(), R.id.tvName));
		click(p, R.id.ivPingbi);
		waitFor(() -> on(p, R.id.ivPingbi));
		// The team profile's block switch writes to getFriendBlockList, a different list from the
		// one the friend options use.
		assertEquals(2, list(ALICE, "getFriendBlockList", "list").getJSONObject(0).getLongValue("userIdx"));
		click(p, R.id.ivChat);
		// The team profile opens the chat with chatType 0 and BOB's index as its target.
		NewsItem chat = next(p, chattingActivity.class).getParcelableExtra("sel_item");
		assertEquals(0, chat.chatType);
		assertEquals(2, chat.targetIdx);
		click(p, R.id.liTousu);
		assertEquals(2, next(p, reportActivity.class).getLongExtra("IT_KEY_IDX", 0));
	}

	@Test
	public void swipeRemovesFromMyBlockList() throws Exception {
		// BOB is put on ALICE's blacklist through the API, so the list loads with one row.
		as(ALICE, "setMsgFriendBlack", "friendIdx", "2", "isBlack", "1");
		signIn(ALICE, "123456");
		WodeAlarmSettingActivity privacy = Robolectric.buildActivity(WodeAlarmSettingActivity.class).setup().get();
		click(privacy, R.id.llFriend);
		WodeBlackFriendActivity black = follow(privacy, WodeBlackFriendActivity.class);
		ListView lv = black.findViewById(R.id.lvList);
		waitFor(() -> rows(lv) == 1);
		ViewGroup r = (ViewGroup) row(lv, 0);
		((ViewGroup) r.getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> rows(lv) == 0);
		assertTrue(list(ALICE, "getMsgFriendBlackList", "list").isEmpty());
	}

	@Test
	public void pickingOneFriendFromTheAzList() throws Exception {
		befriend();
		signIn(ALICE, "123456");
		selectMemberActivity pick = Robolectric.buildActivity(selectMemberActivity.class,
				new Intent(app(), selectMemberActivity.class).putExtra("IT_KEY_FROME_TYPE", 1)).setup().get();
		ListView lv = pick.findViewById(R.id.lvList);
		waitFor(() -> rows(lv) == 1);
		// The single friend BOB gets the letter heading B.
		assertEquals("B", text(row(lv, 0), R.id.tvAlpha));
		lv.performItemClick(null, 0, 0);
		// In from-type 1 a single click ends the picker, returning the index and name as string
		// extras.
		assertEquals("2", shadowOf(pick).getResultIntent().getStringExtra("userIdx"));
		assertEquals("Bob", shadowOf(pick).getResultIntent().getStringExtra("userName"));
	}

	// ---- rules ----

	@Test
	public void requestAndSearchResults() throws Exception {
		signIn(ALICE, "123456");
		// Each get() opens a new add-friend page for index 2 and sends a request from it.
		Supplier<HaoyouTianjiaActivity> ask = () -> {
			HaoyouTianjiaActivity a = open(HaoyouTianjiaActivity.class, 2);
			ask(a, "hi");
			return a;
		};
		// The first request succeeds and closes its page; the repeats below show the toast for
		// each refusal code.
		waitFor(ask.get()::isFinishing);
		ask.get();
		toast(R.string.result_yijing_fasong_qingqiu);	// -5
		as(BOB, "permitAddMsgFriend", "friendIdx", "1");
		ask.get();
		toast(R.string.result_yijing_pengyou);	// -4
		// Index 99 matches no account.
		ask(open(HaoyouTianjiaActivity.class, 99), "hi");
		toast(R.string.result_error_bucunzai);	// -2
		// Posts the request directly with platformId "7", bypassing the app helpers; the server
		// answers "-3".
		List<NameValuePair> other = new ArrayList<>();	// another platform's app
		for (String[] kv : new String[][] { { "userToken", app().user.getUserToken() }, { "friendIdx", "3" }, { "checkInfo", "hi" }, { "platformId", "7" } })
			other.add(new BasicNameValuePair(kv[0], kv[1]));
		// Carol is registered before the post so that index 3 refers to an existing account.
		call("registerUser", "phone", "13800000003", "pass", "123456", "nickname", "Carol");
		assertEquals("-3", JSON.parseObject(Utils.postHttpSSL(app(), SERVER + "requestAddMsgFriend", other)).getString("result"));

		HaoyouChazhaoActivity find = Robolectric.buildActivity(HaoyouChazhaoActivity.class).setup().get();
		((EditText) find.findViewById(R.id.etPhone)).setText("13900000009");
		click(find, R.id.btnOK);
		toast(R.string.result_error_bucunzai1);	// -2
		// After this updateUserInfo call by BOB, searching BOB's number yields the refusal toast.
		as(BOB, "updateUserInfo", "type", "8", "content", "1");
		((EditText) find.findViewById(R.id.etPhone)).setText(BOB);
		click(find, R.id.btnOK);
		toast(R.string.result_gaiyonghu_jujiele_tianjiahaoyou);	// -3
		// Neither failed search opened a profile.
		assertNull(shadowOf(find).getNextStartedActivity());
	}

	@Test
	public void pinyinOrderLetterIndexAndReferrerFirst() throws Exception {
		// All four register with BOB as their referrer, so BOB's picker lists them together with
		// ALICE, five rows in all.
		for (String[] u : new String[][] { { "13800000011", "张三" }, { "13800000012", "李四" }, { "13800000013", "阿明" }, { "13800000014", "zoe" } })
			call("registerUser", "phone", u[0], "pass", "123456", "nickname", u[1], "suggest", BOB);
		signIn(BOB, "123456");
		selectMemberActivity pick = Robolectric.buildActivity(selectMemberActivity.class,
				new Intent(app(), selectMemberActivity.class).putExtra("IT_KEY_FROME_TYPE", 0).putExtra("call_type", 0)).setup().get();
		ListView lv = pick.findViewById(R.id.lvList);
		waitFor(() -> rows(lv) == 5);
		StringBuilder order = new StringBuilder();
		// Builds one string of names, each followed by its letter heading when shown; headings
		// appear only on the first row of each letter.
		for (int i = 0; i < 5; i++)
			order.append(((FriendItem) lv.getAdapter().getItem(i)).userName).append(row(lv, i).findViewById(R.id.loAlpha).getVisibility() == View.VISIBLE ? text(row(lv, i), R.id.tvAlpha) : "").append(' ');
		// ALICE comes first with no heading; the rest follow pinyin order, and zoe joins 张三 under
		// Z without a heading of its own.
		assertEquals("Alice 阿明A 李四L 张三Z zoe ", order.toString());
		SectionIndexer index = (SectionIndexer) lv.getAdapter();
		// Section 12 (L) starts at position 2; section 16 (P) has nobody and falls back to the
		// nearest earlier letter that has, L, also position 2.
		assertEquals(2, index.getPositionForSection(12));	// L
		assertEquals(2, index.getPositionForSection(16));	// P: nobody, the nearest earlier letter L
		assertEquals(3, index.getPositionForSection(26));	// Z

		// Multi-select mode: positions 0 and 2 toggle ALICE and 李四, and loOption confirms with
		// their indexes comma-joined as "1,4".
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 2, 2);
		click(pick, R.id.loOption);
		assertEquals("1,4", shadowOf(pick).getResultIntent().getStringExtra("selIdxs"));

		// A nickname with no letter to sort by must be grouped under "#".
		call("registerUser", "phone", "13800000015", "pass", "123456", "nickname", "★", "suggest", BOB);	// nothing to spell
		selectMemberActivity again = Robolectric.buildActivity(selectMemberActivity.class, pick.getIntent()).setup().get();
		ListView all = again.findViewById(R.id.lvList);
		waitFor(() -> rows(all) == 6);
		int star = 0;
		// The star's position depends on sorting, so it is searched for rather than assumed.
		while (!"★".equals(((FriendItem) all.getAdapter().getItem(star)).userName))
			star++;
		assertEquals("#", text(row(all, star), R.id.tvAlpha));
	}

	@Test
	public void contactNumbersAreCleanedAndMatchedWithTheirStatus() throws Exception {
		// Carol and Dan become indexes 3 and 4; befriend and the request below give BOB, Carol and
		// Dan three different statuses.
		call("registerUser", "phone", "13800000003", "pass", "123456", "nickname", "Carol");
		call("registerUser", "phone", "13800000004", "pass", "123456", "nickname", "Dan");
		befriend();
		as(ALICE, "requestAddMsgFriend", "friendIdx", "4", "checkInfo", "hi");
		// Formatted numbers with +86, 0086, brackets, spaces and dashes must all match accounts;
		// ALICE's own number, BOB's number repeated and the five-digit number are dropped, leaving
		// three rows, and "[Bob]" is shown as "Bob".
		TongxunluListActivity book = phoneBook(new String[] { "[Bob]", "+86 138-0000-0002" }, new String[] { "Carol", "(138) 0000 0003" },
				new String[] { "Dan", "0086 13800000004" }, new String[] { "Me", ALICE }, new String[] { "Bob again", BOB }, new String[] { "Short", "12345" });
		ListView lv = pullList(book);
		waitFor(() -> rows(lv) == 3);
		StringBuilder got = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			// The adapter position is i + 1 because the list has one header row.
			TongxunluListActivity.ListInfo info = (TongxunluListActivity.ListInfo) lv.getAdapter().getItem(i + 1);
			View r = row(lv, i);
			// Reads the label from whichever of the action button and the done label is visible.
			got.append(info.phoneName).append('/').append(text(r, R.id.tvParent)).append('/')
					.append(text(r, r.findViewById(R.id.tvTongyi).getVisibility() == View.VISIBLE ? R.id.tvTongyi : R.id.tvYiTongyi)).append(' ');
		}
		// Friend BOB reads Added, stranger Carol reads Add, and Dan, whom ALICE has already asked,
		// reads Pending.
		assertEquals("Bob/13800000002/Added Carol/13800000003/Add Dan/13800000004/Pending ", got.toString());
	}

	@Test
	public void qrTextOpensAUserOrAGroupAndNothingElse() throws Exception {
		signIn(ALICE, "123456");
		// A group code opens the group details with from-type 1 and the groupIdx from the code as
		// IT_KEY_IDX.
		QrcordActivity group = scan("sqms://group?chatType=1&groupIdx=7");
		Intent it = next(group, QunZhiliaoActivity.class);
		assertEquals(1, it.getIntExtra("IT_KEY_FROME_TYPE", -1));
		assertEquals(7, it.getLongExtra("IT_KEY_IDX", 0));

		// Text that is neither a user nor a group code starts nothing, but the scanner still
		// finishes.
		QrcordActivity other = scan("https://example.com/page");
		assertNull(shadowOf(other).getNextStartedActivity());
		assertTrue(other.isFinishing());
		// A frame with no code decodes to nothing, so the scanner neither starts an activity nor
		// finishes.
		QrcordActivity blank = scan(null);	// a frame without a code: keeps scanning
		assertNull(shadowOf(blank).getNextStartedActivity());
		assertFalse(blank.isFinishing());
	}
}
