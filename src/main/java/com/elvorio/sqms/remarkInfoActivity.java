/*
 * Edits a group's remark name and text and saves them. onCreate fills the fields and the name from
 * the intent and shows the portrait. The save option posts request type 25 with the trimmed
 * fields. handler turns the reply into a toast, and on success finishes with RESULT_OK.
 */
package com.elvorio.sqms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

/**
 * Group remark editor opened from the chat settings: the remark name (title) shown instead of the
 * group name, and the remark text (content), saved with setGroupComment. The caller reloads afterwards.
 */
public class remarkInfoActivity extends MyBaseActivity {
	long targetIdx;
	EditText etTitle, etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remark_info);

		targetIdx = getIntent().getLongExtra("targetIdx", 0);
		// isGroup defaults to 1 and is passed on only to the portrait URL.
		int isGroup = getIntent().getIntExtra("isGroup", 1);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.cs_qun_beizhu);
		((TextView) findViewById(R.id.tvRight)).setText(R.string.label_baocun);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);

		((TextView) findViewById(R.id.tvName)).setText(getIntent().getStringExtra("groupName"));
		etTitle = (EditText) findViewById(R.id.etTitle);
		etContent = (EditText) findViewById(R.id.etContent);
		etTitle.setText(getIntent().getStringExtra("title"));
		etContent.setText(getIntent().getStringExtra("content"));
		int size = (int) getResources().getDimension(R.dimen.potraitSize);
		// The portrait is requested at potraitSize in both dimensions.
		showImageByLoader(MyHttpConnection.getPortraitURL(targetIdx, isGroup, true, size, size), (RoundedImageView) findViewById(R.id.iv_photo), optionsPortrait, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("groupIdx", "" + targetIdx);
			// Both fields are trimmed, so whitespace-only input is sent as an empty string.
			params.put("title", etTitle.getText().toString().trim());
			params.put("content", etContent.getText().toString().trim());
			// 25 tags the request, and handler ignores replies of any other type.
			new MyHttpConnection().post(mContext, 25, params, handler);
			// The waiting view stays up until handler receives the type 25 reply.
			showWaitingView();
			break;
		}
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			// Replies are ignored once mContext is gone, or when they belong to another request
			// type.
			if (mContext == null || msg.getData().getInt("type") != 25) return;
			hideWaitingView();
			JSONObject jsContentObj = null;
			// state 1 means the request failed. Any other state is rechecked by parsing: a JSON
			// object makes it 0, and a null result or a parse error makes it 2. E.g. a plain-text
			// reply gives 2 and the content error toast.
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
			} else if (state == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			} else {
				String result = jsContentObj.getString("result");
				String msgText = jsContentObj.getString("msg");
				// When processErrorResult handles the result itself, nothing more is shown.
				if (MyUtil.processErrorResult(mContext, result, msgText)) return;
				// Only result "1" counts as saved; otherwise the server's msg text is toasted as
				// it is.
				if (result != null && result.equals("1")) {
					Toast.makeText(mContext, R.string.msg_baocun_chenggong, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
