/*
 * Completes registration: the user types the SMS code, a password, a nickname and an optional
 * referrer, and the account is created on the server. The phone and the expected code come from
 * the previous step, and a 120-second countdown driven by timer_handler limits how long that code
 * is accepted and when a new one may be requested. Both posts use handler as their callback, type
 * 2 to resend the code and type 3 to register, and they share the base class thread flag. On
 * success the user is stored, a broadcast closes the earlier step, and TaskGetTabInfo decides the
 * next screen.
 */
package com.elvorio.sqms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class registerActivity2 extends UIBaseActivity {

	EditText etCode, etNickname, etLinkMan, etPass;
	Button btnGet;	
	TextView tvPhone;
	String phone, code;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		// phone and code arrive as intent extras from registerActivity1; code is the value the
		// server returned, and the typed code is compared against it.
		phone = getIntent().getStringExtra("phone");
		code = getIntent().getStringExtra("code");// set when "SMS check code" is sent
		
		((Button) findViewById(R.id.btnRegister)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		
		btnGet = (Button)findViewById(R.id.btnGet);
		btnGet.setOnClickListener(this);
		
		tvPhone = (TextView)findViewById(R.id.tvPhone);
		etPass = (EditText)findViewById(R.id.etPassword);
		etCode = (EditText)findViewById(R.id.etCode);
		etNickname = (EditText)findViewById(R.id.etNickname);
		etLinkMan = (EditText)findViewById(R.id.etParent);

		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_shezhimima));
		tvPhone.setText("+86 " + phone);
		
		// start count down
		isStop = false;
		// The countdown starts as soon as the screen opens, because the previous step has just
		// sent a code; btnGet stays disabled until the count runs out.
		remainTime = 120;
        showRemainTime();
        Message message = Message.obtain();
        // what is set to 1000, the same value as REFRESH_TIME, so the case in timer_handler picks
        // the message up.
        message.what = 1000;
        timer_handler.sendMessageDelayed(message,TIMER_INTERVAL);
        
        btnGet.setEnabled(false);
	}

	void goMainActivity(){
		Intent it = new Intent(this, MainActivity.class);
		startActivity(it);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnGet:
			// A resend uses the same parameters as the first request, with the phone taken from
			// the intent rather than from an editable field.
			if (!getThread_flag()) {
				setThread_flag(true);
				
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("phone", phone);
				params.put("checkFlag", "0");
				params.put("platformId", "41");
				con.post(this, 2, params, handler);
				if (waitingBox != null) waitingBox.setVisibility(View.VISIBLE);	
			}
			break;
		case R.id.btnRegister:
			// The checks run in a fixed order: code present, code typed, code matching, time left,
			// password, nickname. When the countdown expires, code is cleared, so after 120
			// seconds the first check fails with the resend message even if the user types the old
			// code.
			if (MyUtil.isEmpty(code)) {
				Toast.makeText(mContext, getString(R.string.msg_qing_zhongxin_fasong_yanzhengma), Toast.LENGTH_SHORT).show();
			}else if (MyUtil.isEmpty(etCode.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
			}else if (!code.equals(etCode.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_yanzhengma_cuowu), Toast.LENGTH_SHORT).show();
			}else if (remainTime <= 0) {
				Toast.makeText(mContext, getString(R.string.msg_yangzheng_chaoshi), Toast.LENGTH_SHORT).show();
			}else if (MyUtil.isEmpty(etPass.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
			}
			 else if (MyUtil.isEmpty(etNickname.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_nicheng), Toast.LENGTH_SHORT).show();
			}
			else if (!getThread_flag()) {
				// ask for confirmation when no referrer is given
				if (!MyUtil.isValid(etLinkMan.getText().toString().trim())) {
					// When the referrer is empty or not valid, the request is sent only after the
					// user confirms the dialog. Cancelling passes no listener, so nothing is
					// posted and the thread flag stays clear.
					MyUtil.showQuestionView(mContext, getString(R.string.label_tishi), 
							getString(R.string.msg_butianwei_dingji), 
							getString(R.string.label_queding), 
							getString(R.string.label_quxiao),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									//continue anyway
									setThread_flag(true);
									MyHttpConnection con = new MyHttpConnection();
									RequestParams params = new RequestParams();
									params.put("phone", phone);
									params.put("nickname", etNickname.getText().toString().trim());
									params.put("pass", etPass.getText().toString().trim());
									params.put("suggest", etLinkMan.getText().toString().trim());
									params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
									params.put("platformId", "41");
									con.post(registerActivity2.this, 3, params, handler);
									if (waitingBox != null) waitingBox.setVisibility(View.VISIBLE);										
								}
							}, null);
				}else {
					// The flag is set before posting, so a second tap during the request fails the
					// getThread_flag check above and is ignored.
					setThread_flag(true);
					
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("phone", phone);
					params.put("nickname", etNickname.getText().toString().trim());
					params.put("pass", etPass.getText().toString().trim());
					params.put("suggest", etLinkMan.getText().toString().trim());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					params.put("platformId", "41");
					con.post(this, 3, params, handler);
					if (waitingBox != null) waitingBox.setVisibility(View.VISIBLE);									
				}	
			}				
			break;
		case R.id.btnBack:
			this.finish();
			break;		
		}		
	}
	
	private void showRemainTime() {
		// While time remains, the button shows the seconds left, for example the label followed by
		// "(87s)".
		if(remainTime > 0) {
			btnGet.setText(getString(R.string.label_duanxin_yanzheng) + "("
					+ remainTime + "s" + ")");
		} else {
	        // At zero the button is re-enabled and code is cleared, which allows a resend and
	        // makes the earlier code unusable.
	        btnGet.setText(getString(R.string.label_zhongxinyanzheng));
	 		btnGet.setEnabled(true);
			code = "";
		}
	}	
	
	/**
	 * Seconds left before the current code expires; each tick lowers it by one.
	 */
	int remainTime = 120;	
	public final static long TIMER_INTERVAL = 1000; //倒计时的间隔时长
	private static final int REFRESH_TIME = 1000;
	/**
	 * Set only after a successful registration, so that later ticks stop touching the finished
	 * screen.
	 */
	boolean isStop = false;
    private Handler timer_handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case REFRESH_TIME:
                	// Each tick decrements the count and redraws the button, then schedules the
                	// next tick only while time is left, so the chain ends by itself at 0. With
                	// the 1000 ms interval, the 120 ticks take about two minutes.
                	if (mContext != null && !isStop)
                	{
						remainTime--;
						showRemainTime();
						if (remainTime > 0) {
																						
							Message message = Message.obtain();
							message.what = REFRESH_TIME;
							timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);// 每1000ms发送消息
						}
                	}
                    break;
            }
            
        }        
    };
	
    public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// State is normalised the same way as in registerActivity1: state 1 stays a network
			// error, otherwise a parsed object gives 0 and a null or failed parse gives 2.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;

			if (mContext == null) {
				return;// 空的
			}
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
					if (result != null && result.equals("1")) {
						// A new code replaces the old one and the countdown restarts from 120.
						// btnGet is enabled only after the previous chain has stopped at zero, so
						// this starts a single new chain.
						code = jsContentObj.getString("code");
						Toast.makeText(mContext, getString(R.string.msg_yangzhengma_yifasong), Toast.LENGTH_SHORT).show();
						remainTime = 120;
				        showRemainTime();
				        Message message = Message.obtain();
				        message.what = 1000;
				        timer_handler.sendMessageDelayed(message,TIMER_INTERVAL);
				        btnGet.setEnabled(false);
					} else {// 失败
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 3:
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
					if (result != null && result.equals("1")) {//succeed						
						// isStop halts the countdown so it cannot clear code or re-enable btnGet
						// after success.
						isStop = true;
						// The server's userInfo fills the shared user, the typed password is
						// added, and both are saved before TaskGetTabInfo reads the token.
						myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
						myglobal.user.setUserPassword(etPass.getText().toString().trim());
						MyUtil.saveUserInfo(mContext);
						DBUtil.updateUser(mContext, myglobal.user, true);
						
						//send login success broadcast
						Intent theIntent = new Intent("com.elvorio.sqms.action.LoginSuccess");
						// registerActivity1 listens for this action and finishes, which removes
						// the phone step.
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
						
						// hide keyboard before closing the activity
						Utils.hideKeyboard(mContext, etNickname);
						Utils.hideKeyboard(mContext, etPass);
						Utils.hideKeyboard(mContext, etLinkMan);
						
						// get tabMenuInfo
						new TaskGetTabInfo().execute();
					} else {
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};	
    
  //tabMenuInfo

	private class TaskGetTabInfo extends AsyncTask<Void, Void, Void> {
		/**
		 * TaskGetTabInfo fetches tab menu data for the newly registered user and then picks the
		 * next screen. onPreExecute builds the parameters, doInBackground performs the post, and
		 * onPostExecute stores the result and either opens MainActivity or closes this screen.
		 */
		List<NameValuePair> m_paramList;
		/**
		 * Set when the post throws, so the failure is reported as a network error rather than a
		 * server error.
		 */
		boolean m_bIsFailed = false;
		/**
		 * Starts empty, so if the post fails the parse in onPostExecute cannot succeed, and the
		 * exception handler moves on to the stored-data check.
		 */
		String m_strRep="";

		@Override
		protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			// userToken comes from the user that was just filled from the registration reply, so
			// this task must run after setPropertys.
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil
					.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(
						mContext,
						"http://www.api-server.example:8080/YAChatManage/clientAPI/getTabMenuInfo",
						m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				// Only a result of "1" stores menuInfo; the other listed codes are matched but
				// change nothing.
				if (jsonParam.getString("result").equals("1")) {
					JSONObject jObj = (JSONObject)jsonParam.get("menuInfo");
					
					UtilsMe.setTabInfoJObj(mContext2, jObj.toString());
					
				} else if (jsonParam.getString("result").equals("-1")
						|| jsonParam.getString("result").equals("-103")
						|| jsonParam.getString("result").equals("-102")) {
					
				} else if (jsonParam.getString("result").equals("-104")) {

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// check TabMenuInfo
			if(UtilsMe.getTabInfoJObj(mContext).length() > 10)
			{//goto the MainActivity
				goMainActivity();
			}
			else
			{
				// Without usable tab info, the screen closes after a toast that names a network
				// error if the post threw, and a server error otherwise.
				if(m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				}else {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
				}
				finish();
			}			
		}
	}
}
