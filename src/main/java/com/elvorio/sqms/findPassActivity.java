/*
 * Runs a two-step SMS flow that sets a new password, in mode 1 or 2 taken from the "pwd" extra.
 * btnGet posts request 2 for the typed phone; on success, handler stores the returned code and
 * starts a 120-second countdown, driven by timer_handler re-posting REFRESH_TIME each second.
 * btnOK checks the typed code, the countdown and both password fields locally, then posts request
 * 4 with the phone captured at step one. On success, mode 2 also writes the new password to the
 * global user, the database and the saved settings before the screen closes with RESULT_OK.
 */
package com.elvorio.sqms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import org.selrivo.db.DBUtil;

public class findPassActivity extends UIBaseActivity {
	Button btnGet;
	EditText etPhone;
	EditText etCode;
	EditText etPassword;
	EditText etPassConfirm;
	/**
	 * Seconds left for the current code; btnOK refuses once it reaches 0. It starts at 120 before
	 * any send, but the empty code blocks btnOK until then.
	 */
	int remainTime = 120;
	/**
	 * Number captured when the code was requested; request 4 sends this rather than the field's
	 * current text, so later edits to the field are not used.
	 */
	String phone = "";
	/**
	 * Code returned by request 2. It is emptied at each new send, so btnOK refuses until a fresh
	 * code arrives.
	 */
	String code = "";
	/**
	 * When true, a pending tick does nothing and the countdown chain ends.
	 */
	boolean isStop = false;
	int mode = 1;//1:找回； 2：修改

	public static final long TIMER_INTERVAL = 1000; // 定时器间隔
	/**
	 * A message "what" code, not a delay; TIMER_INTERVAL sets the delay.
	 */
	private static final int REFRESH_TIME = 1000;

	// 定时器Handler
	private Handler timer_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_TIME: {
				// Each tick decrements and redraws, and schedules the next only while remainTime >
				// 0. From 120 the chain stops after 120 ticks, with the label back to the send
				// text.
				if (mContext != null && !isStop) {// 还在运行刷新计时器

					remainTime--;
					showRemainTime();

					if (remainTime > 0) {
						Message message = Message.obtain();
						message.what = REFRESH_TIME;

						timer_handler.sendMessageDelayed(message,
								TIMER_INTERVAL); // 继续刷新
					}
				}
				break;
			}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
		((Button)findViewById(R.id.btnGet)).setOnClickListener(this);
		((Button)findViewById(R.id.btnOK)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        
        etPhone = (EditText)findViewById(R.id.etPhone);
        etCode = (EditText)findViewById(R.id.etCode);
        etPassword = (EditText)findViewById(R.id.etPassword);
        etPassConfirm = (EditText)findViewById(R.id.etPassConfirm);
        btnGet = (Button)findViewById(R.id.btnGet);
        
        Bundle b = getIntent().getExtras();
		// Mode drives only the title and button text here and, at the end, whether the stored
		// password is updated.
		mode = b.getInt("pwd");
		
		if(mode == 1){
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_wangji_mima);
		}else if(mode == 2){
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_miam);
			((Button)findViewById(R.id.btnOK)).setText(R.string.label_queren_xiugai);
		}
        
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btnGet:
			// The phone must be non-empty and pass MyUtil.isMobile before any request is sent.
			if (MyUtil.isEmpty(etPhone.getText().toString().trim())) {
				Toast.makeText(mContext,getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
			}else if(!MyUtil.isMobile(etPhone.getText().toString().trim())){
				Toast.makeText(mContext,getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
			}else{
				// The thread flag blocks a second send while one is in flight; the reply to
				// request 2 clears it.
				if (!getThread_flag()) {
		            setThread_flag(true);
		            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		            phone = etPhone.getText().toString().trim();
		            // Emptied before sending, so an earlier code stops matching even if this
		            // request fails.
		            code = "";
		            MyHttpConnection con = new MyHttpConnection();
		            RequestParams params = new RequestParams();
		            params.put("phone", etPhone.getText().toString().trim());
		            params.put("checkFlag", "1");
		            params.put("platformId", "41");
		            con.post(this,2,params,handler);
		            
		            if(waitingBox != null)
		            	waitingBox.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.btnOK:
			// Checks run in order (code requested, code entered, code matches, time left, password
			// entered, passwords equal), and only the first failure is shown. For example, a wrong
			// code typed after expiry reports a mismatch, not a timeout.
			if (MyUtil.isEmpty(code)) {
				Toast.makeText(mContext,getString(R.string.msg_xianhuoqu_yanzhengma), Toast.LENGTH_SHORT).show();
			}else if(MyUtil.isEmpty(etCode.getText().toString().trim())){
				Toast.makeText(mContext,getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
			}else if (!code.equals(etCode.getText().toString().trim())) {
				Toast.makeText(mContext,getString(R.string.msg_yanzhengma_cuowu), Toast.LENGTH_SHORT).show();
			}else if(remainTime <= 0){
				Toast.makeText(mContext,getString(R.string.msg_yangzheng_chaoshi), Toast.LENGTH_SHORT).show();
			}else if(MyUtil.isEmpty(etPassword.getText().toString().trim())){
				Toast.makeText(mContext,getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
			}else if(!etPassword.getText().toString().trim().equals(etPassConfirm.getText().toString().trim())){
				Toast.makeText(mContext,getString(R.string.msg_ninshurudemima_buyidao), Toast.LENGTH_SHORT).show();
			}else{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    		MyHttpConnection con = new MyHttpConnection();
	    		RequestParams params = new RequestParams();
	    		params.put("phone", phone);
	    		params.put("pass", etPassword.getText().toString().trim());
	    		params.put("platformId", "41");
	    		// Request code 4 routes the reply to the second case in handler.
	    		con.post(this,4,params,handler);
	    		
	    		if(waitingBox != null)
	            	waitingBox.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	private void showRemainTime(){
		// Shows the seconds left followed by R.string.label_miao, e.g. 87 gives "87" plus that
		// suffix; at 0 the label reverts to the send text.
		if(remainTime > 0){
			btnGet.setText(String.valueOf(remainTime)+getString(R.string.label_miao));
		}else{
			btnGet.setText(getString(R.string.label_duanxin_yanzheng));
		}
	}
	
	/**
	 * Parses replies with the same state scheme as other screens: 1 is a network error, 2 is an
	 * empty or unparseable body, and 0 is a JSON object ready to read.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int type = b.getInt("type");
			int state = b.getInt("state");
			String response = b.getString("content");

			if (mContext != null) {
				JSONObject jsContentObj;
				if (state == 1) {
					jsContentObj = null;
				} else {
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) {
							state = 0;
						} else {
							state = 2;
						}
					}
					catch(Exception e) {
						jsContentObj = null;
						state = 2;
					}
				}
				switch (type) {
				case 2:
					setThread_flag(false);
					if(waitingBox != null)
						waitingBox.setVisibility(View.GONE);
					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						
						if (result != null && result.equals("1")) {
							// Kept for the local comparison in btnOK.
							code = jsContentObj.getString("code");
							etCode.requestFocus();
							isStop = false;
							// The countdown restarts at 120; the first decrement comes one
							// TIMER_INTERVAL later, so 119 appears after a second.
							remainTime = 120;
							showRemainTime();
							//启动时长显示定时器，先取消仍在运行的计时
							timer_handler.removeMessages(REFRESH_TIME);
				            Message message = Message.obtain();
		                    message.what = REFRESH_TIME;
		                    timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);  // 延迟TIMER_INTERVAL毫秒
						}else{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show(); 
						}
					}
					break;
				case 4:
					setThread_flag(false);
					if(waitingBox != null)
						waitingBox.setVisibility(View.GONE);
					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						
						if (result != null && result.equals("1")) {
							MyUtil.showOkToastText(mContext, getString(R.string.msg_genggai_chenggong));
							
							// Only mode 2 copies the new password into myglobal.user, the database
							// and the saved settings; mode 1 just closes.
							if(mode == 2){
								myglobal.user.setUserPassword(etPassword.getText().toString().trim());
								DBUtil.updateUserPass(mContext,myglobal.user.getUserIdx(),myglobal.user.getUserPassword()); 
								MyUtil.saveUserPasswordInfo(mContext);
							}
							
							// RESULT_OK tells the calling screen that the password change went
							// through.
							setResult(RESULT_OK);
							finish();
						} else {
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show(); 
						}
					}
					break;
				}
			}
		}
	};
}
