/*
 * Shows the current user's conversations from DBUtil.readNewsList in a list. The list is reloaded
 * on every resume and on every global RedrawMessageCount broadcast. A tap opens chattingActivity
 * with the tapped NewsItem as "sel_item". The adapter reads arrNews directly, so loadNews must
 * swap the list before calling notifyDataSetChanged.
 */
package com.elvorio.sqms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvorio.sqms.items.NewsItem;

import java.util.ArrayList;

import org.selrivo.db.DBUtil;

/**
 * 消息: the conversations kept in tb_news (the main screen's first tab)
 */
public class NewsListActivity extends MyBaseActivity2 {

	/**
	 * Replaced as a whole by loadNews and never edited in place; the adapter and the click
	 * listener always read the current list.
	 */
	ArrayList<NewsItem> arrNews = new ArrayList<NewsItem>();
	NewsAdapter adapter = new NewsAdapter();
	BroadcastReceiver redrawReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_list);
		findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.tab_xiaoxi);

		ListView lvList = (ListView) findViewById(R.id.lvList);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(mContext, chattingActivity.class);
				it.putExtra("sel_item", arrNews.get(position));
				startActivity(it);
			}
		});

		redrawReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadNews();
			}
		};
		// Uses the same global action on which MainActivity redraws its badges; it is unregistered
		// in onDestroy.
		registerReceiver(redrawReceiver, new IntentFilter("com.elvorio.sqms.action.RedrawMessageCount"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the tab, so read counts changed in the chat screen show up.
		loadNews();
	}

	void loadNews() {
		arrNews = DBUtil.readNewsList(mContext, myglobal.user.getUserIdx(), "", "");
		adapter.notifyDataSetChanged();
	}

	/**
	 * Required by the View.OnClickListener that UIBaseActivity implements; this screen has no
	 * clickable views of its own.
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(redrawReceiver);
		super.onDestroy();
	}

	class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arrNews.size();
		}

		@Override
		public Object getItem(int position) {
			return arrNews.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, but every field is set again below, so no old values
			// survive. A row with msgCount 0 hides its counter.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.list_item_news, null);
			NewsItem item = arrNews.get(position);
			((TextView) convertView.findViewById(R.id.tvName)).setText(item.name);
			((TextView) convertView.findViewById(R.id.tvContent)).setText(item.content);
			((TextView) convertView.findViewById(R.id.tvDate)).setText(item.msgDate);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			tvCount.setText(String.valueOf(item.msgCount));
			tvCount.setVisibility(item.msgCount > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
