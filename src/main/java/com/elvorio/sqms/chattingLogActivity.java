/*
 * Loads one conversation's messages from the local database, filters them and lists them through
 * an adapter over arrItems. search runs on create, on the search button and on any editor action
 * of the keyword field. It rebuilds arrItems from readAllMessages and shows the empty view when
 * nothing is left. Each row shows the sender, the formatted date, and either the message text or a
 * type label from cs_msg_types.
 */
package com.elvorio.sqms;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvorio.sqms.items.MessageItem;
import com.elvorio.sqms.items.NewsItem;

import java.util.ArrayList;
import java.util.Date;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

/**
 * Chat history of one conversation ("sel_item") from the local messages, newest first; a keyword
 * limits it to the text messages containing it.
 */
public class chattingLogActivity extends MyBaseActivity {
	NewsItem sel_item;
	EditText etKeyword;
	ArrayList<MessageItem> arrItems = new ArrayList<MessageItem>();
	LogAdapter adapter = new LogAdapter();
	String[] msgTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting_log);

		sel_item = getIntent().getParcelableExtra("sel_item");
		msgTypes = getResources().getStringArray(R.array.cs_msg_types);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.cs_liaotian_jilu);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		etKeyword = (EditText) findViewById(R.id.etKeyword);
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search();
				return true;
			}
		});
		((ListView) findViewById(R.id.lvList)).setAdapter(adapter);
		search();
	}

	// Every message of the conversation, newest first, read page by page (each page ends below the last msgIdx).
	static ArrayList<MessageItem> readAllMessages(Context ctx, long userIdx, NewsItem item, String keyword) {
		ArrayList<MessageItem> all = new ArrayList<MessageItem>();
		// Starts at 0, and each later call passes the msgIdx of the previous page's last message.
		// The loop ends on an empty page or when that index is 0 or less.
		long lastIdx = 0;
		do {
			ArrayList<MessageItem> page = DBUtil.readMessageList(ctx, userIdx, item.isGroup, item.targetIdx, lastIdx, keyword, item.chatType);
			if (page.isEmpty())
				break;
			all.addAll(page);
			lastIdx = page.get(page.size() - 1).msgIdx;
		} while (lastIdx > 0);
		return all;
	}

	void search() {
		String keyword = etKeyword.getText().toString().trim();
		arrItems.clear();
		for (MessageItem item : readAllMessages(mContext, myglobal.user.getUserIdx(), sel_item, keyword)) {
			// The keyword is also passed to the database read; when it is not empty, only fileType
			// 0 items are kept, and an empty keyword keeps every message.
			if (keyword.length() == 0 || item.fileType == 0)
				arrItems.add(item);
		}
		adapter.notifyDataSetChanged();
		findViewById(R.id.tvEmpty).setVisibility(arrItems.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSearch:
			search();
			break;
		}
	}

	class LogAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.list_item_chat_log, parent, false);
			MessageItem item = arrItems.get(position);
			// Own messages show the local "me" string; other messages show the sender's name in a
			// group (isGroup 1) or the conversation name in a one-to-one chat.
			String name = item.senderIdx == myglobal.user.getUserIdx() ? getString(R.string.cs_wo) : (sel_item.isGroup == 1 ? item.senderName : sel_item.name);
			// A null date leaves the date text empty. A fileType from 1 to msgTypes.length-1 shows
			// that label instead of the content, while 0, negative and larger values show the
			// content itself.
			Date date = MyUtil.TimeStamp2Date(item.msgDate);
			((TextView) convertView.findViewById(R.id.tvName)).setText(name);
			((TextView) convertView.findViewById(R.id.tvDate)).setText(date == null ? "" : MyUtil.getChatDateTime(mContext, date));
			((TextView) convertView.findViewById(R.id.tvContent)).setText(item.fileType > 0 && item.fileType < msgTypes.length ? msgTypes[item.fileType] : item.content);
			return convertView;
		}
	}
}
