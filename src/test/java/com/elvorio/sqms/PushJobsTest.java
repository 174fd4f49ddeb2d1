/*
 * Robolectric tests for delivering chat and platform messages by push to a signed-in device.
 * Before each test, Bob signs in with the push client id that the keep-alive alarm stored, and
 * Alice signs in from another install id. Messages are created on the server with `call` and then
 * fetched by firing the alarm, or else injected as raw payloads with `deliver`. The tests then
 * check notifications, tab badges, `DBUtil` rows, preferences and server state. `aliceToken` comes
 * from the setup, so every helper that sends as Alice depends on it.
 */
package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.wode.WodeAlarmSettingActivity;
import com.elvorio.sqms.wode.WodeMainActivity;
import com.elvorio.sqms.wode.WodeSettingActivity;
import com.igexin.sdk.PushManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.db.DBUtil;

public class PushJobsTest extends AppTestBase {
	/**
	 * User indices on the server. Bob is the user signed in on this device; they go into payloads
	 * and requests as strings such as "2".
	 */
	static final long ALICE = 1, BOB = 2;
	String aliceToken;

	// this device: the keep-alive alarm brings the push client id, then Bob signs in with it; Alice is on another device
	@Before
	public void bobSignsInOnThisDevice() throws Exception {
		// The alarm must run first, because the client id it stores is what Bob's login binds to
		// this device. The assertion stops the test early if no id was stored.
		alarm();
		String cid = MyUtil.readSecurePrefer(app(), "wsy_getui_cid");
		assertFalse(MyUtil.isEmpty(cid));
		// Bob's session and password are set and saved directly, without the login screen, so the
		// activities built later find a signed-in user.
		app().user.setPropertys(call("loginUser", "phone", "13800000002", "pass", "123456", "installId", cid).getJSONObject("userInfo"));
		app().user.setUserPassword("123456");
		MyUtil.saveUserInfo(app());
		// Alice logs in with a different install id, so her own pushes are not delivered to this
		// device.
		aliceToken = call("loginUser", "phone", "13800000001", "pass", "123456", "installId", "alice-phone").getJSONObject("userInfo").getString("userToken");
	}

	// the 10 s alarm: the push SDK fetches what the server queued for this device and hands it to the receiver
	static void alarm() {
		app().sendBroadcast(new Intent(app(), AlarmReceiver.class).setAction("com.elvorio.sqms.alarm.action"));
		// Ten rounds of `waitFor` with a condition that is already true give the fetch and
		// receiver work started by the broadcast time to settle before the caller checks results.
		for (int i = 0; i < 10; i++)
			waitFor(() -> true);
	}

	// a payload the push service delivers to this device
	static void deliver(String payload) {
		// The explicit package limits delivery to this app. The payload travels as bytes with task
		// and message ids, as a push would carry it.
		app().sendBroadcast(new Intent(PushManager.ACTION + app().getPackageName()).setPackage(app().getPackageName())
				.putExtra("action", 10001).putExtra("payload", payload.getBytes()).putExtra("taskid", "t").putExtra("messageid", "m"));
		for (int i = 0; i < 10; i++)
			waitFor(() -> true);
	}

	static List<Notification> notifications() {
		// All notifications posted through the manager, read back from Robolectric's shadow.
		return shadowOf((NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Identifies a conversation by `isGroup`, `targetIdx` and `chatType` (always 1 here). The
	 * tests pass 0 with a user idx, or 1 with a group idx such as 77.
	 */
	static NewsItem chatWith(long idx, int isGroup, String name) {
		NewsItem item = new NewsItem();
		item.isGroup = isGroup;
		item.targetIdx = idx;
		item.chatType = 1;
		item.name = name;
		return item;
	}

	static <T extends Activity> T open(Class<T> cls, Intent it) {
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	// taps a view that opens a screen, and opens it
	static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		// The click only records the start intent, so the target screen is built here from that
		// intent.
		from.findViewById(id).performClick();
		return open(cls, shadowOf(from).getNextStartedActivity());
	}

	// the platform's operator writes to Bob; the push brings it
	static void platformSays(String text) throws Exception {
		call("managerSendMsg", "adminIdx", "0", "userIdx", "" + BOB, "type", "0", "content", text);
		alarm();
		// Requiring exactly one notification also holds on a second call, because the new
		// notification ends up in place of the earlier one.
		waitFor(() -> notifications().size() == 1 && notifications().get(0).extras.getString(Notification.EXTRA_TEXT).endsWith(text));
	}

	static String badge(MainActivity main, String tab) {
		TextView tv = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tab)).getIndicatorAsView().findViewById(R.id.tvTabBadge);
		// Returns "" when the badge view is hidden, so an empty string means no badge.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	// Alice's messages reach this device through the push; the conversation row is then in tb_news
	void aliceSends(String... texts) throws Exception {
		for (String text : texts)
			call("sendMsgFriend", "userToken", aliceToken, "receiverIdx", "" + BOB, "content", text, "type", text.endsWith(".jpg") ? "1" : "0", "extra", "1", "chatType", "1");
		alarm();
	}

	static Intent chatIntent(NewsItem item) {
		return new Intent(app(), chattingActivity.class).putExtra("sel_item", item);
	}

	// the chat window's title opens its settings
	static chattingSettingActivity settingsOf(NewsItem item) {
		chattingActivity chat = open(chattingActivity.class, chatIntent(item));
		chat.findViewById(R.id.tvTitle).performClick();
		return open(chattingSettingActivity.class, shadowOf(chat).getNextStartedActivity());
	}

	static int messages(NewsItem item) {
		// Counts Bob's stored messages in that conversation. Only `isGroup`, `targetIdx` and
		// `chatType` are used; the name is not.
		return DBUtil.readMessageList(app(), BOB, item.isGroup, item.targetIdx, 0, "", item.chatType).size();
	}

	@Test
	public void messageReachesOpenChatThenWithChatClosedBecomesNotificationAndUnreadCount() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<chattingActivity> c = Robolectric.buildActivity(chattingActivity.class, chatIntent(chatWith(ALICE, 0, "Alice"))).setup();
		aliceSends("hello Bob");
		waitFor(() -> c.get().arrListItem.size() == 1);
		assertEquals("hello Bob", c.get().arrListItem.get(0).content);
		// A message that lands in the open chat is read there, so the unread count stays 0.
		assertEquals(0, DBUtil.getTotalUnreadCount(app(), BOB));

		c.pause().stop().destroy();
		aliceSends("are you there?");
		// Once the chat is destroyed, the next message becomes a notification, an unread count of
		// 1 and a "1" on the Chats badge.
		waitFor(() -> notifications().size() == 1);
		assertEquals("Alice: are you there?", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, DBUtil.getTotalUnreadCount(app(), BOB));
		assertEquals("1", badge(main, "Chats"));
		deliver("{type:109,platformId:'41',userIdx:1,userName:'Alice',friendIdx:2}");
		// A friend-request payload raises the Contacts badge.
		assertEquals("1", badge(main, "Contacts"));
	}

	@Test
	public void tappingTheNotificationOpensTheChatAlsoWhenTheAppWasNotRunning() throws Exception {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		aliceSends("hi");
		waitFor(() -> notifications().size() == 1);
		// The saved intent inside the notification's `PendingIntent` replays the tap.
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		Intent next = shadowOf(open(notifyActionActivity.class, tap)).getNextStartedActivity();
		assertEquals(chattingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ALICE, ((NewsItem) next.getParcelableExtra("sel_item")).targetIdx);

		mc.pause().stop().destroy();
		next = shadowOf(open(notifyActionActivity.class, tap)).getNextStartedActivity();
		// With the main screen destroyed, the tap goes through the splash screen instead of
		// straight to the chat.
		assertEquals(splashActivity.class.getName(), next.getComponent().getClassName());
		MyUtil.saveCurrentVersion(app());
		splashActivity splash = open(splashActivity.class, next);
		// The splash start is polled by advancing the main looper 200 ms per round until it starts
		// its next screen.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		MainActivity main = open(MainActivity.class, shadowOf(splash).getNextStartedActivity());
		// The main screen hands the pending tap back to `notifyActionActivity`, which now routes
		// to Alice's chat. `splash_force` is then left false.
		next = shadowOf(open(notifyActionActivity.class, shadowOf(main).getNextStartedActivity())).getNextStartedActivity();
		assertEquals(chattingActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(app().splash_force);
	}

	@Test
	public void tappingTheNotificationWhileAnotherChatIsOpenSwitchesToItsChat() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		chattingActivity team = open(chattingActivity.class, chatIntent(chatWith(77, 1, "Team")));
		aliceSends("hi");
		waitFor(() -> notifications().size() == 1);
		notifyActionActivity tap = open(notifyActionActivity.class, shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		// Half a second on the main looper lets the tap close the group chat and itself before it
		// opens Alice's chat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(team.isFinishing());
		assertTrue(tap.isFinishing());
		assertEquals(ALICE, ((NewsItem) shadowOf(tap).getNextStartedActivity().getParcelableExtra("sel_item")).targetIdx);
	}

	@Test
	public void messageSoundAndVibrationSwitchesOfTheMeTabShapeTheNotification() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity alarm = open(open(openTab(main, "Me", WodeMainActivity.class), R.id.llSetting, WodeSettingActivity.class), R.id.llAlarm, WodeAlarmSettingActivity.class);
		// Both switches are tapped before the message arrives, and the notification then carries a
		// sound and a vibration pattern.
		alarm.findViewById(R.id.ivMsgSound).performClick();
		alarm.findViewById(R.id.ivMsgShake).performClick();
		aliceSends("hi");
		waitFor(() -> notifications().size() == 1);
		assertNotNull(notifications().get(0).sound);
		assertNotNull(notifications().get(0).vibrate);
	}

	@Test
	public void platformSoundSwitchOfTheShopTabsMessageSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity settings = open(open(openTab(main, "Shop", wodeActivity.class), R.id.loOption, settingActivity.class), R.id.llMessageSetting, messageSettingActivity.class);
		platformSays("first");
		assertNotNull(notifications().get(0).sound);
		// After the platform sound switch is tapped, the next platform notification has no sound.
		settings.findViewById(R.id.ivPTSetSound).performClick();
		platformSays("second");
		assertNull(notifications().get(0).sound);
	}

	@Test
	public void badgesFollowSeenFriendRequestsAndMomentNotices() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		deliver("{type:109,platformId:'41',userIdx:1,userName:'Alice',friendIdx:2}");
		assertEquals("1", badge(main, "Contacts"));
		openTab(main, "Contacts", com.elvorio.sqms.haoyou.HaoyouShenqingListActivity.class);
		// Opening the Contacts tab clears the friend-request badge.
		assertEquals("", badge(main, "Contacts"));

		call("createAction", "userToken", app().user.getUserToken(), "content", "mine", "images", "");
		// Alice's newest feed entry is Bob's post, which he has just made. Her comment on it must
		// raise the Me badge.
		long idx = call("getActionList", "userToken", aliceToken, "pageNum", "1").getJSONArray("list").getJSONObject(0).getLongValue("actionIdx");
		call("setActionComment", "userToken", aliceToken, "actionIdx", "" + idx, "toUserIdx", "0", "content", "hi");
		openTab(main, "Me", WodeMainActivity.class);
		waitFor(() -> "1".equals(badge(main, "Me")));
	}

	@Test
	public void pinMovesTheConversationToTheTop() throws Exception {
		aliceSends("hi");
		waitFor(() -> messages(chatWith(ALICE, 0, "")) == 1);
		deliver("{type:105,platformId:'41',groupIdx:77,groupName:'Team',chatType:1}");
		// The group that arrived last sits above Alice's conversation until Alice is pinned.
		assertEquals("Team", DBUtil.readNewsList(app(), BOB, "", "").get(0).name);
		settingsOf(chatWith(ALICE, 0, "Alice")).findViewById(R.id.ivChatTop).performClick();
		assertEquals("Alice", DBUtil.readNewsList(app(), BOB, "", "").get(0).name);
	}

	@Test
	public void blockingAFriendIsKeptOnTheServerAndLocally() throws Exception {
		settingsOf(chatWith(ALICE, 0, "Alice")).findViewById(R.id.ivBlockThis).performClick();
		waitFor(() -> ShadowToast.showedToast("屏蔽成功！"));
		assertTrue(app().arrBlockFriend.contains("1"));
		assertEquals("1", MyUtil.getStringPreferences(app(), "noFriendIdx"));
		JSONObject me = call("loginUser", "phone", "13800000002", "pass", "123456", "installId", MyUtil.readSecurePrefer(app(), "wsy_getui_cid"));
		// A fresh login returns the blocked idx from the server, which shows the block was stored
		// remotely and not only in memory and preferences.
		assertEquals("1", me.getJSONObject("userInfo").getString("noFriendIdx"));
	}

	@Test
	public void mutingAGroupIsKeptPerUser() {
		settingsOf(chatWith(77, 1, "Team")).findViewById(R.id.ivBlockThis).performClick();
		assertTrue(app().arrNoNotifyGroup.contains("77"));
		// The preference key carries Bob's idx, so the mute list is kept per user.
		assertEquals("77", MyUtil.getStringPreferences(app(), "noGroupIdx_" + BOB));
	}

	@Test
	public void clearingTheHistoryAfterConfirmation() throws Exception {
		NewsItem alice = chatWith(ALICE, 0, "Alice");
		aliceSends("one", "two");
		waitFor(() -> messages(alice) == 2);
		chattingSettingActivity settings = settingsOf(alice);
		settings.findViewById(R.id.llClearChatLog).performClick();
		Intent sheet = shadowOf(settings).getNextStartedActivity();
		assertEquals(ActionSheetActivity.class.getName(), sheet.getComponent().getClassName());
		// The confirmation sheet is answered with `selected` 1000. The clear then removes the
		// local messages, the conversation row and the server history.
		shadowOf(settings).receiveResult(sheet, Activity.RESULT_OK, new Intent().putExtra("selected", 1000));
		waitFor(() -> ShadowToast.showedToast("Cleared"));
		assertEquals(0, messages(alice));
		assertTrue(DBUtil.readNewsList(app(), BOB, "", "").isEmpty());
		assertTrue(call("getFriendChatList", "userToken", app().user.getUserToken(), "chatType", "1", "lastIdx", "0", "senderIdx", "" + ALICE).getJSONArray("msgList").isEmpty());
	}

	@Test
	public void searchingTheChatLogAndSeeingTheChatsFiles() throws Exception {
		NewsItem alice = chatWith(ALICE, 0, "Alice");
		aliceSends("hello Bob", "are you there?", "uploads/chat/p.jpg");
		waitFor(() -> messages(alice) == 3);
		chattingSettingActivity settings = settingsOf(alice);
		settings.findViewById(R.id.llChatLog).performClick();
		chattingLogActivity log = open(chattingLogActivity.class, shadowOf(settings).getNextStartedActivity());
		// The log lists all three messages; the keyword search narrows them to the single match.
		assertEquals(3, ((ListView) log.findViewById(R.id.lvList)).getAdapter().getCount());
		((EditText) log.findViewById(R.id.etKeyword)).setText("there");
		log.findViewById(R.id.btnSearch).performClick();
		assertEquals(1, ((ListView) log.findViewById(R.id.lvList)).getAdapter().getCount());

		settings.findViewById(R.id.llChatFile).performClick();
		recentFileActivity files = open(recentFileActivity.class, shadowOf(settings).getNextStartedActivity());
		// Only the picture message appears among the chat's files.
		assertEquals(1, ((GridView) files.findViewById(R.id.gvList)).getAdapter().getCount());
	}

	@Test
	public void toldWhenAddedToRemovedFromOrDissolvedGroup() {
		deliver("{type:105,platformId:'41',groupIdx:77,groupName:'Team',chatType:1}");
		// Being added to a group posts a notification with the group name.
		assertEquals("Team: 加入聊天", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		chattingActivity chat = open(chattingActivity.class, chatIntent(chatWith(77, 1, "Team")));
		deliver("{type:104,platformId:'41',userIdx:2,groupIdx:77,message:'removed',chatType:1}");
		// A removal while that group's chat is open closes the chat, shows the server's message
		// and deletes the conversation row.
		assertTrue(chat.isFinishing());
		assertTrue(ShadowToast.showedToast("removed"));
		assertTrue(DBUtil.readNewsList(app(), BOB, "", "").isEmpty());

		deliver("{type:105,platformId:'41',groupIdx:78,groupName:'Club',chatType:1}");
		// Dissolving a group that was just joined likewise shows the message and deletes its row.
		deliver("{type:106,platformId:'41',groupIdx:78,message:'dissolved',chatType:1}");
		assertTrue(ShadowToast.showedToast("dissolved"));
		assertTrue(DBUtil.readNewsList(app(), BOB, "", "").isEmpty());
	}

	@Test
	public void selfSentAndBlockedDroppedMutedGroupSilentOtherPlatformIgnored() throws Exception {
		NewsItem alice = chatWith(ALICE, 0, "Alice");
		long mine = call("sendMsgFriend", "userToken", app().user.getUserToken(), "receiverIdx", "" + ALICE, "content", "mine", "type", "0", "extra", "", "chatType", "1").getLongValue("msgIdx");
		// Bob's own message, echoed back by push, is not stored in Alice's conversation.
		deliver("{type:100,msgIdx:" + mine + ",chatType:1}");
		app().arrBlockFriend.add("1");
		long blocked = call("sendMsgFriend", "userToken", aliceToken, "receiverIdx", "" + BOB, "content", "blocked", "type", "0", "extra", "", "chatType", "1").getLongValue("msgIdx");
		// With Alice on the block list, her message is dropped, so Alice's conversation stays at
		// zero messages.
		deliver("{type:100,msgIdx:" + blocked + ",chatType:1}");
		long g = call("makeMsgGroup", "userToken", aliceToken, "installId", "", "groupName", "Team", "idxList", "" + BOB).getLongValue("groupIdx");
		app().arrNoNotifyGroup.add("" + g);
		long inGroup = call("sendMsgGroup", "userToken", aliceToken, "groupIdx", "" + g, "content", "to all", "type", "0", "extra", "", "chatType", "1").getLongValue("msgIdx");
		// The muted group's message is still stored and counted as unread, as the count of 1
		// shows.
		deliver("{type:101,groupIdx:" + g + ",msgIdx:" + inGroup + ",chatType:1}");
		waitFor(() -> messages(chatWith(g, 1, "")) == 1);
		assertEquals(0, messages(alice));
		assertEquals(1, DBUtil.getTotalUnreadCount(app(), BOB));

		// Payloads for another platform id are ignored. They add no row, no new-friend badge and
		// no notification.
		deliver("{type:105,platformId:'42',groupIdx:78,groupName:'Other',chatType:1}");
		deliver("{type:109,platformId:'42',userIdx:1,userName:'Alice',friendIdx:2}");
		assertEquals(1, DBUtil.readNewsList(app(), BOB, "", "").size());
		assertEquals(0, UtilsMe.getXinpengyouBadge(app()));
		assertTrue(notifications().isEmpty());
	}
}
