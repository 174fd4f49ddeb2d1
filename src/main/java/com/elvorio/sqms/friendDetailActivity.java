/*
 * Shows a friend's name and portrait, loads the remark with post 20 on create, and saves it with
 * post 21 from the title-bar button. post adds the token, install id and friendIdx to any given
 * params and shows the wait view. The shared handler hides the wait view and checks the reply. For
 * 20 it fills the name and remark fields; for 21 it returns the trimmed fields with isGotoChat
 * false and finishes. The chat button returns isGotoChat true instead.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.NewsItem;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

/**
 * Friend profile opened from the chat settings ("friendIdx", "sel_item"). It edits the remark
 * (title, content) and returns them, or returns isGotoChat when the user goes to the chat.
 */
public class friendDetailActivity extends MyBaseActivity {
	long friendIdx;
	NewsItem sel_item;
	TextView tvName;
	EditText etTitle, etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remark_info);

		// Defaults to 0 when the extra is missing; this value drives the portrait URL, both
		// requests and the open-chat check.
		friendIdx = getIntent().getLongExtra("friendIdx", 0);
		sel_item = getIntent().getParcelableExtra("sel_item");

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.cs_haoyou_ziliao);
		((TextView) findViewById(R.id.tvRight)).setText(R.string.label_baocun);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.btnChat).setVisibility(View.VISIBLE);
		findViewById(R.id.btnChat).setOnClickListener(this);

		tvName = (TextView) findViewById(R.id.tvName);
		etTitle = (EditText) findViewById(R.id.etTitle);
		etContent = (EditText) findViewById(R.id.etContent);
		tvName.setText(sel_item.name);
		int size = (int) getResources().getDimension(R.dimen.potraitSize);
		showImageByLoader(MyHttpConnection.getPortraitURL(friendIdx, 0, true, size, size), (RoundedImageView) findViewById(R.id.iv_photo), optionsPortrait, 0);

		// The remark is fetched at once, so until the reply arrives the name comes from sel_item
		// and the fields hold their layout defaults.
		post(20, null);
	}

	void post(int type, RequestParams params) {
		// Null params means a request with only the common fields, as for 20.
		if (params == null)
			params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("friendIdx", "" + friendIdx);
		new MyHttpConnection().post(mContext, type, params, handler);
		showWaitingView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			RequestParams params = new RequestParams();
			params.put("title", etTitle.getText().toString().trim());
			params.put("content", etContent.getText().toString().trim());
			post(21, params);
			break;
		case R.id.btnChat:
			// The chat settings sit on top of this chat's window, so it is opened only when that window is gone.
			if (myglobal.chatWindow == null || myglobal.chat_item == null || myglobal.chat_item.isGroup != 0 || myglobal.chat_item.targetIdx != friendIdx) {
				Intent it = new Intent(mContext, chattingActivity.class);
				it.putExtra("sel_item", sel_item);
				startActivity(it);
			}
			// The result is set whether or not a new chat window was started.
			setResult(RESULT_OK, new Intent().putExtra("isGotoChat", true));
			finish();
			break;
		}
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			if (mContext == null) return;
			hideWaitingView();
			JSONObject jsContentObj = null;
			// The state is normalised here: 1 stays a network error, a reply that parses to an
			// object becomes 0, and a null parse or an exception becomes 2.
			if (state != 1) {
				try {
					jsContentObj = JSON.parseObject(msg.getData().getString("content"));
					state = jsContentObj != null ? 0 : 2;
				} catch (Exception e) {
					state = 2;
				}
			}
			if (state == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				return;
			} else if (state == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
			String result = jsContentObj.getString("result");
			String msgText = jsContentObj.getString("msg");
			if (MyUtil.processErrorResult(mContext, result, msgText)) return;
			// A missing result counts as a failure and shows the server's msg.
			if (result == null || !result.equals("1")) {
				Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
				return;
			}
			if (type == 20) {
				JSONObject info = jsContentObj.getJSONObject("info");
				// A success reply without an info object leaves the fields as they were.
				if (info != null) {
					tvName.setText(MyUtil.getStringFromObj(info.get("userName")));
					etTitle.setText(MyUtil.getStringFromObj(info.get("title")));
					etContent.setText(MyUtil.getStringFromObj(info.get("content")));
				}
			} else if (type == 21) {
				Toast.makeText(mContext, R.string.msg_baocun_chenggong, Toast.LENGTH_SHORT).show();
				Intent it = new Intent();
				it.putExtra("isGotoChat", false);
				// The returned remark is read back from the fields, so it matches what was sent
				// unless they were edited while the request ran.
				it.putExtra("title", etTitle.getText().toString().trim());
				it.putExtra("content", etContent.getText().toString().trim());
				setResult(RESULT_OK, it);
				finish();
			}
		}
	};
}
