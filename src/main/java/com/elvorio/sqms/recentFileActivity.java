/*
 * Collects the conversation's picture and video messages into a grid. onCreate filters the stored
 * messages once into two lists. arrItems holds the grid's rows; arrPictures holds the media URLs
 * of the pictures only, in the same order. FileAdapter draws a thumbnail for each row. The click
 * handler sends a picture to ImageViewActivity with the whole picture list, or a video to
 * shipinActivity.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.sqms.items.MessageItem;
import com.elvorio.sqms.items.NewsItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;

/**
 * Pictures and videos sent in one conversation ("sel_item"), newest first, from the local
 * messages. A picture opens the image viewer on all of them, a video the player.
 */
public class recentFileActivity extends MyBaseActivity {
	/**
	 * Rows in grid order, pictures and videos mixed.
	 */
	ArrayList<MessageItem> arrItems = new ArrayList<MessageItem>();
	/**
	 * Full media URLs of the picture rows only; videos are left out, so the image viewer's list
	 * holds pictures alone.
	 */
	ArrayList<String> arrPictures = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent_file);

		// sel_item picks the conversation whose messages are read below.
		NewsItem sel_item = getIntent().getParcelableExtra("sel_item");
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.cs_liaotian_wenjian);
		findViewById(R.id.btnBack).setOnClickListener(this);

		// Built-in large emoji are sent as pictures named "images/large/..."; they are not files.
		for (MessageItem item : chattingLogActivity.readAllMessages(mContext, myglobal.user.getUserIdx(), sel_item, "")) {
			boolean picture = item.fileType == chattingActivity.MSG_TYPE_PICTURE && !item.content.startsWith("images/large/");
			if (picture)
				arrPictures.add(MyHttpConnection.getMediaURL(item.content));
			if (picture || item.fileType == chattingActivity.MSG_TYPE_VIDEO)
				arrItems.add(item);
		}
		// The empty-state label shows only when no picture or video was found.
		findViewById(R.id.tvEmpty).setVisibility(arrItems.isEmpty() ? View.VISIBLE : View.GONE);

		GridView gvList = (GridView) findViewById(R.id.gvList);
		gvList.setAdapter(new FileAdapter());
		gvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageItem item = arrItems.get(position);
				Intent it;
				if (item.fileType == chattingActivity.MSG_TYPE_VIDEO) {
					it = new Intent(mContext, shipinActivity.class);
					it.putExtra("url", MyHttpConnection.getMediaURL(item.content));
				} else {
					it = new Intent(mContext, ImageViewActivity.class);
					it.putExtra("call_type", 1);
					it.putExtra("image_list", arrPictures);
					// The viewer's start index is found by URL because arrPictures skips videos,
					// so grid position and picture position differ. E.g. rows video, picture,
					// picture give the third row index 1. indexOf takes the first equal URL.
					it.putExtra("current", arrPictures.indexOf(MyHttpConnection.getMediaURL(item.content)));
				}
				startActivity(it);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack)
			finish();
	}

	class FileAdapter extends BaseAdapter {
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
				convertView = getLayoutInflater().inflate(R.layout.list_item_chat_file, parent, false);
			MessageItem item = arrItems.get(position);
			boolean video = item.fileType == chattingActivity.MSG_TYPE_VIDEO;
			// Thumbnails are requested at the photoSize dimension, converted to whole pixels.
			int size = (int) getResources().getDimension(R.dimen.photoSize);
			String url = video ? MyHttpConnection.getVideoThumbnailURL(item.content, size, 0) : MyHttpConnection.getPhotoURL(item.content, size, 0);
			// The video badge is set on every call, since a recycled view may still show it from a
			// video row.
			convertView.findViewById(R.id.tvVideo).setVisibility(video ? View.VISIBLE : View.GONE);
			showImageByLoader(url, (ImageView) convertView.findViewById(R.id.ivPhoto), optionsIcon, 0);
			return convertView;
		}
	}
}
