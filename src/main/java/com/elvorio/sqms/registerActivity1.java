/*
 * Collects a phone number as the first registration step, checks it locally and asks the server to
 * send a verification code to it. onClick validates the input and posts the request through
 * MyHttpConnection, guarded by the base class thread flag so only one request is pending at a
 * time. handler receives the reply, clears the flag and the spinner, and on success opens
 * registerActivity2 with the phone and the returned code. A local broadcast receiver, registered
 * in onCreate and removed in onDestroy, closes this screen when registerActivity2 announces a
 * successful login.
 */
package com.elvorio.sqms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class registerActivity1 extends UIBaseActivity {

	EditText etPhone;
	String phone = "";
	String code = "";
	MyBroadcastReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		
		((Button) findViewById(R.id.btnNext)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		// The progress overlay starts hidden and is raised above the other views, so that when it
		// is shown during a request it covers the form.
		waitingBox.setVisibility(View.GONE);
		
		etPhone = (EditText) findViewById(R.id.etPhone);
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_zhucexinyonghu));
		
		//register the BroadcastReceiver
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.sqms.action.LoginSuccess");
		myReceiver = new MyBroadcastReceiver();
		// The receiver is registered with the local broadcast manager, so only broadcasts sent
		// through that same manager reach it; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnNext:
			// Empty input is reported before the format check, so each case gets its own message.
			if (MyUtil.isEmpty(etPhone.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
			}
			else if (!MyUtil.isMobile(etPhone.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
			}
			else {
				// The thread flag blocks a second tap while a request is pending; only handler
				// clears it, on every outcome of the type 2 reply.
				if (!getThread_flag()) {
					setThread_flag(true);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					//hide soft keyboard
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 					
					
					// code is cleared so that a value from an earlier attempt cannot be forwarded
					// if this request fails.
					code = "";
					// phone is captured when the request is sent, not when the reply arrives, so
					// edits to the field while waiting do not change what the next screen
					// receives.
					phone = etPhone.getText().toString().trim();
					
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("phone", etPhone.getText().toString().trim());
					params.put("checkFlag", "0");
					params.put("platformId", "41");
					con.post(this, 2, params, handler);
					if (waitingBox != null) waitingBox.setVisibility(View.VISIBLE);	
				}
			}
			break;
		case R.id.btnBack:
			this.finish();
			break;
		}
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;

			if (mContext == null) {
				return;// 空的
			}
			// State 1 is kept as a network failure. Any other state is recomputed from the body: a
			// parsed object gives 0, and a null parse or an exception gives 2. For example, a body
			// that is not JSON throws, so state becomes 2 and the content error toast is shown.
			if (state == 1) {
				jsContentObj = null;
			} else {
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;	
					}else{
						state = 2;
					}
				} catch (Exception e) {
					state = 2;
				}
			}		
			
			
			
			switch (type) {
			// The code request in onClick is posted with type 2, and this case handles its reply.
			case 2:
				setThread_flag(false);
				if (waitingBox != null)	waitingBox.setVisibility(View.GONE);
				if (state == 1) {// 网络错误
					Toast.makeText(mContext, R.string.error_msg_network,
							Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content,
							Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					String result = jsContentObj.getString("result");
					// Only a result of "1" counts as success; any other value, including a missing
					// one, shows the server's msg text instead.
					if (result != null && result.equals("1")) {
						code = jsContentObj.getString("code");
						Toast.makeText(mContext, getString(R.string.msg_yangzhengma_yifasong), Toast.LENGTH_SHORT).show();
						Intent it = new Intent(mContext, registerActivity2.class);
						it.putExtra("phone", phone);
						it.putExtra("code", code);
						startActivity(it);
					} else {// 失败
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		// unRegisterBroadcastReceiver
		if(myReceiver != null && myReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);		
		}
		super.onDestroy();
	}

	/**
	 * Closes this step once registration completes in registerActivity2, so the phone form does
	 * not stay behind in the back stack.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.elvorio.sqms.action.LoginSuccess")) {
					finish();
				}
			}
		}
	}
}
