/*
 * Drives the platform tab (messages, articles, customer-service chat and ratings), the server's
 * web tabs, the app's web pages and the material library in Robolectric. openPlatform signs in
 * once, keeps the main screen in main and sends the show-platform broadcast, which selects tab 2
 * before the platform screen is built; later calls reuse that main screen, so reopening shows what
 * the first screen stored. Messages are made on the server through call (post, managerSendMsg),
 * then checked in the screen's lists and in the local database through DBUtil. share() plays the
 * share sheet by building ActionSheetShareActivity and handing back its result.
 */
package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.PlatformMsgItem;
import com.elvorio.sqms.wode.WodeMainActivity;
import com.elvorio.sqms.wode.WodeSpListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

/** Platform, customer service and web pages: one test per job, then the rules they rest on. */
public class PlatformJobsTest extends AppTestBase {

	/**
	 * Null until openPlatform or openMainWithWebTabs builds it; later openPlatform calls reuse it.
	 */
	MainActivity main;
	ListView lv;	// the material library's list

	// signed in on the main screen; a platform notification selects the platform tab, which loads from the server
	pingtaiActivity openPlatform() throws Exception {
		// Signing in only once keeps the session and local history when a test reopens the
		// platform.
		if (main == null) {
			signIn("13800000001", "123456");
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		// The broadcast must switch the main screen to the platform tab, index 2.
		app().sendBroadcast(new Intent("com.elvorio.sqms.action.ShowPingtai"));
		idle();
		assertEquals(2, main.getTabHost().getCurrentTab());
		pingtaiActivity pt = openTab(main, "Platform", pingtaiActivity.class);
		// Ready means the secondary menu has its buttons, no load is running and arrNewsListItem
		// is empty.
		waitFor(() -> pt.secMenuArea.getChildCount() > 0 && !pt.getThread_flag() && pt.arrNewsListItem.isEmpty());
		return pt;
	}

	static PlatformMsgItem last(pingtaiActivity pt) {
		// The newest row; an empty list makes this throw.
		return pt.arrListItem.get(pt.arrListItem.size() - 1);
	}

	static void post(int n) throws Exception {
		// Posts are numbered from 1, so post(25) leaves post 1 as the oldest and post 25 as the
		// newest.
		for (int i = 1; i <= n; i++)
			call("managerSendMsg", "adminIdx", "0", "userIdx", "0", "type", "0", "content", "post " + i);
	}

	static String get(String url) throws Exception {
		// The body is decoded as UTF-8 so Chinese page text can be searched.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// the keyboard icon opens the chat bar; the text goes to customer service
	static void say(pingtaiActivity pt, String text) {
		// The chat bar has to be opened before its text box and send button are used.
		pt.findViewById(R.id.ivShowChatMenu).performClick();
		((EditText) pt.findViewById(R.id.etChatbarContent)).setText(text);
		pt.findViewById(R.id.btnChatbarSend).performClick();
		// Returns once the send thread has finished.
		waitFor(() -> !pt.getThread_flag());
	}

	// the agent closes the chat with a rating request; back on the platform tab, the online check finds the session over
	pingtaiActivity sessionEndedAndReopened() throws Exception {
		say(openPlatform(), "你好");
		// A type-5 message from agent 1 to user 1 closes the session with a rating request.
		call("managerSendMsg", "adminIdx", "1", "userIdx", "1", "type", "5", "content", "请您对我的服务做出评价");
		pingtaiActivity pt = openPlatform();
		// On reopening, the end-of-session notice (fileType 111) must be the newest row.
		waitFor(() -> last(pt).fileType == 111);
		return pt;
	}

	/**
	 * First row of that type, or -1 when there is none; rate would then fail.
	 */
	static int indexOf(pingtaiActivity pt, int fileType) {
		for (int i = 0; i < pt.arrListItem.size(); i++)
			if (pt.arrListItem.get(i).fileType == fileType)
				return i;
		return -1;
	}

	static void rate(pingtaiActivity pt) {
		// Taps the praise option on the rating row, then waits for the waiting box to hide, the
		// sign the reply has come back.
		pt.adapter.getView(indexOf(pt, 5), null, pt.actualListView).findViewById(R.id.tvOtherHaoping).performClick();
		waitFor(() -> pt.waitingBox.getVisibility() != View.VISIBLE);
	}

	static String clip() {
		// The first item of the primary clip; it throws when the clipboard is empty.
		return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	// the main screen with the server's web tabs, as the login screen leaves it
	void openMainWithWebTabs() throws Exception {
		signIn("13800000001", "123456");
		// Saves the server's tab menu as the login screen would, before the main screen is built,
		// so its tabs are made from it.
		UtilsMe.setTabInfoJObj(app(), call("getTabMenuInfo", "userToken", app().user.getUserToken()).getJSONObject("menuInfo").toJSONString());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Me tab -> material library, loaded
	WodeSpListActivity openMaterials() throws Exception {
		openMainWithWebTabs();
		WodeMainActivity me = openTab(main, "Me", WodeMainActivity.class);
		me.findViewById(R.id.llSpMatter).performClick();
		// The library screen is built from the intent the Me tab started.
		WodeSpListActivity sp = Robolectric.buildActivity(WodeSpListActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
		// The pull-to-refresh widget wraps the real ListView, which holds the rows.
		lv = ((PullToRefreshListView) sp.findViewById(R.id.lvList)).getRefreshableView();
		// The server starts with three materials.
		waitFor(() -> rows(lv) == 3);
		return sp;
	}

	// the material list's rows, past the pull-to-refresh header
	static int rows(ListView lv) {
		// A missing adapter counts as no rows, so waitFor can poll before the first load.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount();
	}

	static View row(ListView lv, int i) {
		// Adds the header count to the row index and builds a fresh row view each call.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	// picks an entry of the share sheet the screen opened and hands the choice back
	static void share(Activity from, int viewId) {
		Intent sheet = shadowOf(from).getNextStartedActivity();
		ActionSheetShareActivity a = Robolectric.buildActivity(ActionSheetShareActivity.class, sheet).setup().get();
		a.findViewById(viewId).performClick();
		// The sheet's result is handed back unparceled.
		shadowOf(from).receiveResult(sheet, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	@Test
	public void readsPlatformMessagesAndArticles() throws Exception {
		pingtaiActivity pt = openPlatform();
		// The tab bar is hidden while the platform screen is showing.
		assertEquals(View.GONE, main.getTabWidget().getVisibility());
		// Two rows: an article card and the welcome text.
		assertEquals(2, pt.arrListItem.size());
		PlatformMsgItem article = pt.arrListItem.get(0);
		// The card's two sub-articles are also stored in the local database.
		assertEquals(2, DBUtil.readPlatformNewsList(pt, article.userIdx, article.Idx).size());
		assertEquals("欢迎关注三千美食！有问题请随时联系在线客服。", pt.arrListItem.get(1).content);

		ViewGroup cards = pt.adapter.getView(0, null, pt.actualListView).findViewById(R.id.pingtaiLayout);
		cards.getChildAt(0).performClick();
		String url = shadowOf(pt).getNextStartedActivity().getStringExtra("page_url");
		assertEquals("http://api.chatplatform.example:8080/YAChatManage/clientAPI/showNewsDetail?platformId=41&subNewsIdx=11", url);
		// The article page is fetched for real to show it serves the article's text.
		assertTrue(get(url).contains("三千美食正式上线"));

		pt.findViewById(R.id.btnBack).performClick();
		idle();
		assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());
		// Back returns the main screen to tab 0 and shows the tab bar again.
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void pullDownLoadsOlderMessagesFromTheServer() throws Exception {
		post(25);
		pingtaiActivity pt = openPlatform();
		// A first page holds the 20 newest of 25 posts, so it starts at post 6 (25 minus 20 plus
		// 1).
		assertEquals(20, pt.arrListItem.size());
		assertEquals("post 6", pt.arrListItem.get(0).content);
		pt.lvList.setRefreshing();
		waitFor(() -> !pt.getThread_flag() && pt.arrNewsListItem2.isEmpty());
		// Twenty posts, plus the five older posts, plus the article and the welcome text, make 27.
		assertEquals(27, pt.arrListItem.size());
		assertEquals(2, pt.arrListItem.get(0).arrNews.size());
		assertEquals("post 1", pt.arrListItem.get(2).content);
	}

	@Test
	public void platformMenuGivesCannedRepliesArticlesAndLinks() throws Exception {
		pingtaiActivity pt = openPlatform();
		// Three menu buttons: 2 gives a canned reply, 0 an article, 1 a popup of links.
		assertEquals(3, pt.secMenuArea.getChildCount());
		pt.secMenuArea.getChildAt(2).performClick();
		assertEquals("点击左下角的键盘图标，即可与在线客服对话。", last(pt).content);
		// The canned reply is stored locally, making three with the two rows loaded at first.
		assertEquals(3, DBUtil.readPlatformMessageList(pt, app().user.getUserIdx(), null, "").size());

		pt.secMenuArea.getChildAt(0).performClick();
		waitFor(() -> last(pt).arrNews != null);
		assertEquals("本周美食节活动", last(pt).arrNews.get(0).title);
		// An article from the menu is stored locally with a negative msgIdx, as it has no server
		// message.
		assertEquals("本周美食节活动", DBUtil.readPlatformMessageList(pt, 1, null, "").stream().filter(m -> m.fileType == 10 && m.msgIdx < 0).findFirst().get().arrNews.get(0).title);

		pt.secMenuArea.getChildAt(1).performClick();
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		ViewGroup items = pop.getContentView().findViewById(R.id.llPopupList);
		assertEquals(2, items.getChildCount());
		items.getChildAt(0).performClick();
		// Tapping a popup entry closes the popup before the page opens.
		assertFalse(pop.isShowing());
		String url = shadowOf(pt).getNextStartedActivity().getStringExtra("page_url");
		assertTrue(url, url.startsWith("http://www.shop.example/weixinpl/mshop/personal_center.php?customer_id="));
		assertTrue(url, url.endsWith("&password=" + MD5Util.MD5("123456").toLowerCase()));
	}

	@Test
	public void chatsWithCustomerServiceByTextAndPhoto() throws Exception {
		pingtaiActivity pt = openPlatform();
		say(pt, "你好");
		// The platform bar shows once a chat has started.
		assertEquals(View.VISIBLE, pt.pingtaiBar.getVisibility());
		assertEquals("你好", pt.arrListItem.get(2).content);
		// A sent text gets a positive msgIdx from the server.
		assertTrue(pt.arrListItem.get(2).msgIdx > 0);
		assertEquals("Agent 小美 is serving you", last(pt).content);
		// The serving agent's index is saved for later messages and rating.
		assertEquals(1, UtilsMe.getPingtaiAdminIdx(pt));

		File img = new File(app().getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(img)) {
			// A 40 by 30 PNG stands as the picked photo.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pt.findViewById(R.id.tvChatbarAlbum).performClick();
		shadowOf(pt).receiveResult(shadowOf(pt).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		// The photo row (fileType 1) is done once it has a server msgIdx.
		waitFor(() -> last(pt).fileType == 1 && last(pt).msgIdx > 0);
		String path = last(pt).content;
		// The photo is uploaded under the user's platform folder as a JPEG, with the original kept
		// beside it as _raw.jpg.
		assertTrue(path, path.startsWith("uploads/platform/1/") && path.endsWith(".jpg"));
		assertFalse(get(MyHttpConnection.getMediaURL(path.replace(".jpg", "_raw.jpg"))).isEmpty());
		// Just one fileType 101 row in the list.
		assertEquals(1, pt.arrListItem.stream().filter(m -> m.fileType == 101).count());
		// Two messages sent by the user with server ids: the text and the photo.
		assertEquals(2, DBUtil.readPlatformMessageList(pt, 1, null, "").stream().filter(m -> m.sendType == 0 && m.msgIdx > 0).count());

		pt.findViewById(R.id.tvChatbarVideo).performClick();
		Intent rec = shadowOf(pt).getNextStartedActivity();
		shadowOf(pt).receiveResult(rec, Activity.RESULT_OK, ChatJobsTest.recordedVideo(rec));
		((EditText) pt.findViewById(R.id.etChatbarContent)).setText("收到了吗");	// a text while the video uploads must not take over the video's row
		pt.findViewById(R.id.btnChatbarSend).performClick();
		// The video's row (fileType 3) must get its own server msgIdx despite the text sent
		// meanwhile.
		waitFor(() -> last(pt).fileType == 3 && last(pt).msgIdx > 0);

		ChatJobsTest.talk(pt, 60000);	// a clip of the full minute keeps its length
		waitFor(() -> last(pt).fileType == 2 && last(pt).msgIdx > 0);
		// extra holds the clip length in seconds.
		assertEquals("60", last(pt).extra);
	}

	@Test
	public void endedAgentSessionIsNoticedOnResume() throws Exception {
		pingtaiActivity pt = sessionEndedAndReopened();
		// The session's end is noticed when the screen comes back, not by a new message.
		assertEquals("The service session has ended", last(pt).content);
		assertEquals(0, UtilsMe.getPingtaiAdminIdx(pt));
		// The ended agent is kept as the old agent index, so the rating can still reach them.
		assertEquals(1, UtilsMe.getPingtaiOldAdminIdx(pt));
	}

	@Test
	public void ratesTheEndedSession() throws Exception {
		pingtaiActivity pt = sessionEndedAndReopened();
		rate(pt);
		int i = indexOf(pt, 5);
		// played 1 marks the request as rated, and the row then shows the thank-you title.
		assertEquals(1, pt.arrListItem.get(i).played);
		assertEquals("谢谢", ((TextView) pt.adapter.getView(i, null, pt.actualListView).findViewById(R.id.tvOtherPingjiaTitle)).getText().toString());
	}

	@Test
	public void serverWebTabShowsTheShopPageWithItsTools() throws Exception {
		openMainWithWebTabs();
		WebviewTabPageActivity tab = openTab(main, "Mall", WebviewTabPageActivity.class);
		WebView wv = tab.findViewById(R.id.webView);
		String url = shadowOf(wv).getLastLoadedUrl();
		// The tab loads the server's page with the shop login in its query, ending in the
		// password's lowercase MD5 hex.
		assertTrue(url, url.startsWith("http://www.shop-server.example:8080/YAChatManage/resources/tab_mall.html?customer_id="));
		assertTrue(url, url.endsWith("&password=" + MD5Util.MD5("123456").toLowerCase()));

		tab.findViewById(R.id.loOption).performClick();
		// Copy-link puts the current page address on the clipboard.
		share(tab, R.id.tvShareCopyLink);
		assertEquals(url, clip());
		tab.findViewById(R.id.loOption).performClick();
		share(tab, R.id.tvShareRefresh);
		// Refresh reloads the page once.
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		tab.findViewById(R.id.loOption).performClick();
		share(tab, R.id.tvShareBrowser);
		// Open-in-browser starts an intent with the page address as data.
		assertEquals(url, shadowOf(tab).getNextStartedActivity().getDataString());

		Uri[][] picked = new Uri[1][];
		// Fires the page's file chooser; the picked URIs come back through the callback.
		shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, v -> picked[0] = v, null);
		Uri file = Uri.parse("content://media/external/images/media/7");
		shadowOf(tab).receiveResult(shadowOf(tab).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
		// The picked file reaches the page as a one-item array.
		assertArrayEquals(new Uri[] { file }, picked[0]);

		main.getTabHost().setCurrentTab(5);
		tab.findViewById(R.id.btnBell).performClick();
		idle();
		// The bell returns the main screen to tab 0.
		assertEquals(0, main.getTabHost().getCurrentTab());
		main.getTabHost().setCurrentTab(6);
		// Selecting tab 6 also ends on tab 0.
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void materialLibraryOpensSavesCopiesShowsPicturesAndRefreshes() throws Exception {
		WodeSpListActivity sp = openMaterials();
		// The first row is the newest material.
		View row = row(lv, 0);
		assertEquals("冬季火锅套餐", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

		row.findViewById(R.id.tvDetail).performClick();
		String url = shadowOf(sp).getNextStartedActivity().getStringExtra("page_url");
		assertTrue(url, url.startsWith("http://www.shop.example/weixinpl/mshop/personal_center.php?customer_id="));
		((ViewGroup) row.findViewById(R.id.llImageList)).getChildAt(0).findViewById(R.id.ivImg2).performClick();
		Intent pics = shadowOf(sp).getNextStartedActivity();
		// The second picture of the row was tapped, so the viewer opens at index 1 of two.
		assertEquals(1, pics.getIntExtra("current", -1));
		assertEquals(2, pics.getStringArrayListExtra("image_list").size());
		// saving copies the row's pictures as shown: wait until both have loaded
		waitFor(() -> pics.getStringArrayListExtra("image_list").stream().allMatch(u -> sp.imageLoader.getDiscCache().get(u).exists()));
		row.findViewById(R.id.rlSpSave).performClick();
		waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		// The folder from MyUtil.getMonthPath gets one file per saved picture, so 2.
		assertEquals(2, new File(MyUtil.getMonthPath(app(), 1, 1, 0)).list().length);
		row.findViewById(R.id.rlSpTxt).performClick();
		// The copied text is the description, a newline, then the link.
		assertEquals("双人火锅套餐，限时八折。\nhttp://www.shop.example/weixinpl/mshop/personal_center.php", clip());

		call("managerAddHotNews", "title", "新品上架", "descript", "限量供应", "images", "images/splash.png");
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.elvorio.sqms.broadcast.sucai_refresh"));
		// The refresh broadcast reloads the list, with the new material on top.
		waitFor(() -> rows(lv) == 4);
		assertEquals("新品上架", ((TextView) row(lv, 0).findViewById(R.id.tvTitle)).getText().toString());

		// Hands the network error string and this refresh trigger to
		// ContactsJobsTest.refreshOffline.
		ContactsJobsTest.refreshOffline(lv, R.string.error_msg_network,
				() -> LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.elvorio.sqms.broadcast.sucai_refresh")));
	}

	@Test
	public void sharesAMaterialToWechat() throws Exception {
		WodeSpListActivity sp = openMaterials();
		row(lv, 0).findViewById(R.id.rlSpShare).performClick();
		share(sp, R.id.tvShareWechat);
		// The share goes out through a chooser wrapping a SEND intent.
		Intent chooser = shadowOf(sp).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text contains the forward link with customer_id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("forward.php?customer_id="));

		row(lv, 0).findViewById(R.id.rlSpShare).performClick();
		share(sp, R.id.tvShareQzone);
		send = shadowOf(sp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));	// the share icon
	}

	@Test
	public void pagesLocalHistoryByDateThenServerHistoryByMsgIdx() throws Exception {
		post(25);
		pingtaiActivity pt = openPlatform();
		pt.lvList.setRefreshing();
		// After this refresh all 27 rows are also stored locally.
		waitFor(() -> pt.arrListItem.size() == 27 && !pt.getThread_flag() && pt.arrNewsListItem2.isEmpty());
		post(1);
		// reopened: the 6 newest from the database, then the one new since the highest msgIdx
		pingtaiActivity again = openPlatform();
		// Post 26 is new: 6 rows from the database (post 20 to post 25) plus the one new one make
		// 7.
		assertEquals(7, again.arrListItem.size());
		assertEquals("post 20", again.arrListItem.get(0).content);
		// older pages come from the database by date (20, then the last one), then from the server, which has no more
		int[] sizes = { 27, 28, 28 };
		// 7 to 27 (20 from the database), then 28 (the last one there), then still 28 as the
		// server has no older messages.
		for (int size : sizes) {
			again.lvList.setRefreshing();
			waitFor(() -> again.arrListItem.size() == size && !again.getThread_flag());
			idle();
		}
		// isNewMore false records that the server side is used up.
		assertFalse(again.isNewMore);
		// Rows stay in ascending msgIdx, with no duplicates or gaps in order.
		for (int i = 1; i < again.arrListItem.size(); i++)
			assertTrue(again.arrListItem.get(i - 1).msgIdx < again.arrListItem.get(i).msgIdx);
	}

	@Test
	public void queueAndOfflineHintsWhenNoAgentIsFree() throws Exception {
		// A second user writes first, so they hold the queue place ahead of the tested user.
		JSONObject bob = call("loginUser", "phone", "13800000002", "pass", "123456", "installId", "");
		call("sendMsgPlatform", "userToken", bob.getJSONObject("userInfo").getString("userToken"), "content", "hi", "type", "0", "extra", "", "adminIdx", "0");
		pingtaiActivity pt = openPlatform();
		say(pt, "在吗");
		assertEquals("No agent available; 1 people are waiting", last(pt).content);
		// With no agent assigned the admin index stays 0.
		assertEquals(0, UtilsMe.getPingtaiAdminIdx(pt));

		// Agent 1 goes offline, so no agent can serve.
		call("managerSetOnline", "adminIdx", "1", "online", "0");
		say(pt, "有人吗");
		assertEquals("The agent is offline, please try again later", last(pt).content);
		PlatformMsgItem kept = pt.arrListItem.get(pt.arrListItem.size() - 2);
		assertEquals("有人吗", kept.content);
		// The unsent text stays with msgIdx -1, both on screen and in the local database.
		assertEquals(-1, kept.msgIdx);
		assertEquals(-1, DBUtil.readPlatformMessageList(pt, 1, null, "有人吗").get(0).msgIdx);
	}

	@Test
	public void ratingGoesToThePreviousAgentNotTheCurrentOne() throws Exception {
		pingtaiActivity pt = sessionEndedAndReopened();
		call("managerSetOnline", "adminIdx", "1", "online", "0");
		// Only agent 2 is online now, so the new chat goes to them.
		call("managerSetOnline", "adminIdx", "2", "online", "1");
		say(pt, "还在吗");
		assertEquals("Agent 小丽 is serving you", last(pt).content);
		assertEquals(2, UtilsMe.getPingtaiAdminIdx(pt));
		rate(pt);
		// The rating request still came from agent 1, the old agent index, and is still marked
		// rated.
		assertEquals(1, pt.arrListItem.get(indexOf(pt, 5)).played);
	}

	@Test
	public void browsersRouteTelMailAndAppLinksOutOfTheWebView() throws Exception {
		signIn("13800000001", "123456");
		for (Class<? extends Activity> cls : List.of(webviewActivity.class, WebviewTabPageActivity.class)) {
			// The intent carries the same address as page_url and as IT_KEY_2, so both activities
			// get a page address.
			Activity web = Robolectric.buildActivity(cls, new Intent().putExtra("page_url", "http://x.example/").putExtra("IT_KEY_2", "http://x.example/")).setup().get();
			WebView wv = web.findViewById(R.id.webView);
			WebViewClient client = shadowOf(wv).getWebViewClient();
			// tel opens the dialer, mailto a SENDTO, and any other non-web scheme a VIEW intent.
			String[][] links = { { "tel:10086", Intent.ACTION_DIAL }, { "mailto:kefu@example.com", Intent.ACTION_SENDTO }, { "weixin://dl/chat", Intent.ACTION_VIEW } };
			for (String[] l : links) {
				client.shouldOverrideUrlLoading(wv, l[0]);
				Intent out = shadowOf(web).getNextStartedActivity();
				assertEquals(l[1], out.getAction());
				assertEquals(l[0], out.getDataString());
			}
			client.shouldOverrideUrlLoading(wv, "http://www.shop.example/a.php");
			// Plain http links start nothing and load inside the WebView.
			assertNull(shadowOf(web).getNextStartedActivity());
			assertEquals("http://www.shop.example/a.php", shadowOf(wv).getLastLoadedUrl());
		}
	}
}
