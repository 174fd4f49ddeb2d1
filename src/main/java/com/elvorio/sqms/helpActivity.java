/*
 * Loads help topic titles into a simple ArrayAdapter and sends the title-bar button to
 * sendFeedbackActivity. The request carries the token, the install id and a fixed platformId of
 * 41. The handler hides the wait view and reports network, parse or server failures with toasts.
 * On success it adds each entry's title to the adapter in reply order.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.HelpItem;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

// help topics (getHelpList); the title-bar button opens the feedback form
public class helpActivity extends MyBaseActivity {

	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.ui_bangzhu);
		((TextView) findViewById(R.id.tvRight)).setText(R.string.label_yijianfankui);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		// Each row inflates list_item_help and writes its string into the row's tvItemName view.
		adapter = new ArrayAdapter<String>(this, R.layout.list_item_help, R.id.tvItemName);
		((ListView) findViewById(R.id.lvList)).setAdapter(adapter);

		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("platformId", "41");
		showWaitingView();
		new MyHttpConnection().post(mContext, 49, params, handler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			startActivity(new Intent(mContext, sendFeedbackActivity.class));
			break;
		}
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mContext == null)
				return;
			hideWaitingView();
			// The state is checked before parsing, so no content is read after a network failure.
			if (msg.getData().getInt("state") == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject obj = null;
			try {
				obj = JSON.parseObject(msg.getData().getString("content"));
			} catch (Exception e) {
			}
			if (obj == null) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
			String result = obj.getString("result");
			if (MyUtil.processErrorResult(mContext, result, obj.getString("msg")))
				return;
			// Only when processErrorResult does not take the reply is a result other than "1"
			// shown as the server's message.
			if (!"1".equals(result)) {
				shortToast(mContext, obj.getString("msg"));
				return;
			}
			JSONArray arr = obj.getJSONArray("helpList");
			// A missing helpList adds nothing; titles are appended to whatever the adapter already
			// holds.
			for (int i = 0; arr != null && i < arr.size(); i++) {
				// Each HelpItem is filled from its JSON object, and only its title is kept.
				HelpItem item = new HelpItem();
				item.setPropertys(arr.getJSONObject(i));
				adapter.add(item.title);
			}
		}
	};
}
