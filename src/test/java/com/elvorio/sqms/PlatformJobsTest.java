package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elvorio.sqms.items.PlatformMsgItem;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.selrivo.MD5Util;
import org.selrivo.db.DBUtil;

public class PlatformJobsTest extends AppTestBase {

	MainActivity main;

	// signed in on the main screen; a platform notification selects the platform tab, which loads from the server
	pingtaiActivity openPlatform() throws Exception {
		if (main == null) {
			signIn("13800000001", "123456");
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		app().sendBroadcast(new Intent("com.elvorio.sqms.action.ShowPingtai"));
		idle();
		assertEquals(2, main.getTabHost().getCurrentTab());
		pingtaiActivity pt = openTab(main, "Platform", pingtaiActivity.class);
		waitFor(() -> pt.secMenuArea.getChildCount() > 0 && !pt.getThread_flag() && pt.arrNewsListItem.isEmpty());
		return pt;
	}

	static PlatformMsgItem last(pingtaiActivity pt) {
		return pt.arrListItem.get(pt.arrListItem.size() - 1);
	}

	static void post(int n) throws Exception {
		for (int i = 1; i <= n; i++)
			call("managerSendMsg", "adminIdx", "0", "userIdx", "0", "type", "0", "content", "post " + i);
	}

	@Test
	public void readsPlatformMessagesAndArticles() throws Exception {
		pingtaiActivity pt = openPlatform();
		assertEquals(View.GONE, main.getTabWidget().getVisibility());
		assertEquals(2, pt.arrListItem.size());
		PlatformMsgItem article = pt.arrListItem.get(0);
		assertEquals(2, DBUtil.readPlatformNewsList(pt, article.userIdx, article.Idx).size());
		assertEquals("欢迎关注三千美食！有问题请随时联系在线客服。", pt.arrListItem.get(1).content);

		ViewGroup cards = pt.adapter.getView(0, null, pt.actualListView).findViewById(R.id.pingtaiLayout);
		cards.getChildAt(0).performClick();
		String url = shadowOf(pt).getNextStartedActivity().getStringExtra("page_url");
		assertEquals("http://api.chatplatform.example:8080/YAChatManage/clientAPI/showNewsDetail?platformId=41&subNewsIdx=11", url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("三千美食正式上线"));
		}

		pt.findViewById(R.id.btnBack).performClick();
		idle();
		assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void pullDownLoadsOlderMessagesFromTheServer() throws Exception {
		post(25);
		pingtaiActivity pt = openPlatform();
		assertEquals(20, pt.arrListItem.size());
		assertEquals("post 6", pt.arrListItem.get(0).content);
		pt.lvList.setRefreshing();
		waitFor(() -> !pt.getThread_flag() && pt.arrNewsListItem2.isEmpty());
		assertEquals(27, pt.arrListItem.size());
		assertEquals(2, pt.arrListItem.get(0).arrNews.size());
		assertEquals("post 1", pt.arrListItem.get(2).content);
	}

	@Test
	public void platformMenuGivesCannedRepliesArticlesAndLinks() throws Exception {
		pingtaiActivity pt = openPlatform();
		assertEquals(3, pt.secMenuArea.getChildCount());
		pt.secMenuArea.getChildAt(2).performClick();
		assertEquals("点击左下角的键盘图标，即可与在线客服对话。", last(pt).content);
		assertEquals(3, DBUtil.readPlatformMessageList(pt, app().user.getUserIdx(), null, "").size());

		pt.secMenuArea.getChildAt(0).performClick();
		waitFor(() -> last(pt).arrNews != null);
		assertEquals("本周美食节活动", last(pt).arrNews.get(0).title);

		pt.secMenuArea.getChildAt(1).performClick();
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		ViewGroup items = pop.getContentView().findViewById(R.id.llPopupList);
		assertEquals(2, items.getChildCount());
		items.getChildAt(0).performClick();
		assertFalse(pop.isShowing());
		String url = shadowOf(pt).getNextStartedActivity().getStringExtra("page_url");
		assertTrue(url, url.startsWith("http://www.shop.example/weixinpl/mshop/personal_center.php?customer_id="));
		assertTrue(url, url.endsWith("&password=" + MD5Util.MD5("123456").toLowerCase()));
	}
}
