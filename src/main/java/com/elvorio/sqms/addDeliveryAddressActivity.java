/*
 * Builds an address form that starts empty for a new address or is filled from the "sel_item"
 * extra, then sends one of four posts: 43 to add, 44 to save an edit, 45 from the default button,
 * 46 after the delete confirmation. save checks the form into a fresh AddressItem. request
 * attaches the token, install id, existing address index and, for 43 and 44, the form fields. The
 * shared handler turns a "1" result into the activity result and finishes.
 */
package com.elvorio.sqms;

import android.content.DialogInterface;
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
import com.elvorio.sqms.items.AddressItem;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

// adds or edits a delivery address; returns "type" (0 added, 1 edited, 2 made default, 3 deleted) and "item"
public class addDeliveryAddressActivity extends MyBaseActivity {

	AddressItem item;	// null while adding
	/**
	 * Built by save from the form and returned by the handler for types 43 and 44, so it must be
	 * set before either of those requests is sent.
	 */
	AddressItem edited;
	EditText etName, etPhone, etAddress, etDetail, etEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_delivery_address);
		item = getIntent().getParcelableExtra("sel_item");

		((TextView) findViewById(R.id.tvTitle)).setText(item == null ? R.string.me_tianjia_dizhi : R.string.me_bianji_dizhi);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		((TextView) findViewById(R.id.tvRight)).setText(R.string.label_baocun);
		etName = (EditText) findViewById(R.id.etName);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etAddress = (EditText) findViewById(R.id.etAddress);
		etDetail = (EditText) findViewById(R.id.etDetail);
		etEmail = (EditText) findViewById(R.id.etEmail);
		if (item != null) {
			etName.setText(item.userName);
			etPhone.setText(item.userPhone);
			etAddress.setText(item.userAddress);
			etDetail.setText(item.detailAddress);
			etEmail.setText(item.userEmail);
			findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
			findViewById(R.id.btnDelete).setOnClickListener(this);
			// The default button appears only for an address whose defaultFlag is not 1; delete is
			// always offered while editing.
			if (item.defaultFlag != 1) {
				findViewById(R.id.btnDefault).setVisibility(View.VISIBLE);
				findViewById(R.id.btnDefault).setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			save();
			break;
		case R.id.btnDefault:
			request(45);
			break;
		case R.id.btnDelete:
			MyUtil.showQuestionView(mContext, getString(R.string.label_tishi), getString(R.string.msg_nin_queding_shanchuma),
					getString(R.string.label_queding), getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							request(46);
						}
					}, null);
			break;
		}
	}

	void save() {
		// A new object on every save, so a rejected save never touches item; when editing, the
		// index, default flag and owner are copied from item.
		edited = new AddressItem();
		if (item != null) {
			edited.addressIdx = item.addressIdx;
			edited.defaultFlag = item.defaultFlag;
			edited.userIdx = item.userIdx;
		} else {
			edited.userIdx = (int) myglobal.user.getUserIdx();
		}
		edited.userName = etName.getText().toString().trim();
		edited.userPhone = etPhone.getText().toString().trim();
		edited.userAddress = etAddress.getText().toString().trim();
		edited.detailAddress = etDetail.getText().toString().trim();
		edited.userEmail = etEmail.getText().toString().trim();
		// Fields are trimmed first, so whitespace-only input counts as empty; the phone is checked
		// next by MyUtil.checkMobileNO, and email is not checked at all.
		if (edited.userName.isEmpty() || edited.userAddress.isEmpty() || edited.detailAddress.isEmpty()) {
			shortToast(mContext, getString(R.string.me_qing_tianxie_wanzheng));
			return;
		}
		if (!MyUtil.checkMobileNO(edited.userPhone)) {
			shortToast(mContext, getString(R.string.msg_shoujihaoma_buzhengque));
			return;
		}
		request(item == null ? 43 : 44);
	}

	void request(int flag) {
		// Taps are ignored while a request of this screen is running; the handler clears the flag
		// on each reply it handles while mContext is set.
		if (getThread_flag())
			return;
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		// For 45 and 46 only the token, install id and this index are sent; item is null only for
		// a new address, which posts 43.
		if (item != null)
			params.put("addressIdx", "" + item.addressIdx);
		if (flag == 43 || flag == 44) {
			params.put("userName", edited.userName);
			params.put("userPhone", edited.userPhone);
			params.put("userAddress", edited.userAddress);
			params.put("detailAddress", edited.detailAddress);
			params.put("userEmail", edited.userEmail);
		}
		setThread_flag(true);
		showWaitingView();
		new MyHttpConnection().post(mContext, flag, params, handler);
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			if (mContext == null)
				return;
			setThread_flag(false);
			hideWaitingView();
			JSONObject obj = null;
			try {
				// Parsing is skipped on a network failure (state 1); a parse exception leaves obj
				// null, which is then reported as a content error.
				if (state != 1)
					obj = JSON.parseObject(msg.getData().getString("content"));
			} catch (Exception e) {
			}
			if (state == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				return;
			}
			if (obj == null) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
			String result = obj.getString("result");
			// MyUtil.processErrorResult sees the result first; when it returns true, this handler
			// does nothing more.
			if (MyUtil.processErrorResult(mContext, result, obj.getString("msg")))
				return;
			if (!"1".equals(result)) {
				shortToast(mContext, obj.getString("msg"));
				return;
			}
			Intent it = new Intent();
			if (type == 43) {
				// For a new address, the server's addressIdx and defaultFlag fill the values that
				// save could not know.
				edited.addressIdx = MyUtil.getIntFromObj(obj.get("addressIdx"));
				edited.defaultFlag = MyUtil.getIntFromObj(obj.get("defaultFlag"));
				it.putExtra("type", 0);
				it.putExtra("item", edited);
			} else if (type == 44) {
				it.putExtra("type", 1);
				it.putExtra("item", edited);
			} else if (type == 45) {
				item.defaultFlag = 1;
				it.putExtra("type", 2);
				it.putExtra("item", item);
			} else {
				it.putExtra("type", 3);
			}
			setResult(RESULT_OK, it);
			finish();
		}
	};
}
