package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.MessageItem;
import com.elvorio.sqms.items.NewsItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.selrivo.db.DBUtil;

public class ChatJobsTest extends AppTestBase {

	String bobToken;

	@Before
	public void signInAliceAndBob() throws Exception {
		bobToken = call("loginUser", "phone", "13800000002", "pass", "123456", "installId", "b").getJSONObject("userInfo").getString("userToken");
		signIn("13800000001", "123456");
	}

	/** A conversation in Alice's Chats tab: the row is tapped and the chat opened. */
	chattingActivity openChat(int isGroup, long targetIdx, int chatType, String name) throws Exception {
		NewsItem n = new NewsItem();
		n.userIdx = app().user.getUserIdx();
		n.isGroup = isGroup;
		n.targetIdx = targetIdx;
		n.chatType = chatType;
		n.name = name;
		n.content = n.extra = n.msgDate = "";
		DBUtil.addNews(app(), n, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NewsListActivity news = openTab(main, "Chats", NewsListActivity.class);
		ListView lv = news.findViewById(R.id.lvList);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		chattingActivity chat = Robolectric.buildActivity(chattingActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
		return chat;
	}

	JSONObject bobSends(String content) throws Exception {
		return call("sendMsgFriend", "userToken", bobToken, "content", content, "type", "0", "extra", "", "chatType", "1", "receiverIdx", "1");
	}

	static View row(chattingActivity chat, int i) {
		ListView lv = chat.actualListView;
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	@Test
	public void j14OpensAConversationWithLocalThenServerMessages() throws Exception {
		MessageItem local = new MessageItem();
		local.userIdx = 1;
		local.msgIdx = 0;
		local.senderIdx = 2;
		local.receiverIdx = 1;
		local.chatType = 1;
		local.content = "earlier";
		local.msgDate = "" + (System.currentTimeMillis() - 3600000);
		DBUtil.addMessage(app(), local);
		bobSends("hello");
		chattingActivity chat = openChat(0, 2, 1, "Bob");
		waitFor(() -> chat.arrListItem.size() == 2);
		assertEquals("earlier", chat.arrListItem.get(0).content);
		assertEquals("hello", ((TextView) row(chat, 1).findViewById(R.id.tvOtherContent)).getText().toString());
		assertEquals("hello", DBUtil.readNewsList(chat, 1, "", "").get(0).content);
	}
}
