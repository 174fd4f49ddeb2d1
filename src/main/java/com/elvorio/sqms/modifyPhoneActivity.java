/*
 * Lets the signed-in user replace their bound phone number in two steps: request an SMS code for a
 * new number, then submit that code to change the number on the server and locally. Clicking
 * btnGet validates the number and posts request type 2. The handler receives the reply, stores the
 * returned code and starts a 120-second countdown driven by timer_handler. Clicking loOption
 * checks the typed code against the stored one and the time left, stops the countdown and posts
 * request type 48 with the phone captured at request time. On a successful type 48 reply the new
 * phone is written to the global user, saved preferences and the database, and the activity
 * finishes with RESULT_OK.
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

public class modifyPhoneActivity extends UIBaseActivity {
	Button btnGet;
	EditText etPhone, etCode;
	/**
	 * Seconds left before the fetched code expires; reset to 120 on each successful code reply and
	 * checked before submitting.
	 */
	int remainTime = 120;
	String phone = "";
	/**
	 * Verification code returned by the server; empty until a type 2 reply succeeds, and cleared
	 * on each new request so an older code cannot be submitted.
	 */
	String code = "";
	/**
	 * When true, the next countdown tick returns without decrementing or rescheduling, which ends
	 * the chain.
	 */
	boolean isStop = false;
	private static final int REFRESH_TIME = 1000;
    public static final long TIMER_INTERVAL = 1000;
    
	/**
	 * Runs the countdown: each REFRESH_TIME message decrements remainTime, updates the button text
	 * and, while time remains, posts the next message one TIMER_INTERVAL later.
	 */
	private Handler timer_handler = new Handler()
	{
	    public void handleMessage(Message msg) 
	    {
	    	switch(msg.what)
	    	{
	    	    case REFRESH_TIME:
	    	    	if(isStop || mContext == null) break;
	        		remainTime --;
	        		showRemainTime();
	    	    	// Example: starting at 120, the first tick one second after the reply shows
	    	    	// 119; the 120th tick reaches 0, shows the default label and schedules nothing
	    	    	// further.
	    	    	if(remainTime>0)
	    	    	{
	                	Message m = Message.obtain();
	                    m.what = REFRESH_TIME;
	                    timer_handler.sendMessageDelayed(m, TIMER_INTERVAL);
	    	    	}
	    	    	break;
	    	    	
	    	    default: break;
	    	}
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_phone);
		
		((Button)findViewById(R.id.btnGet)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        
		etPhone = (EditText)findViewById(R.id.etPhone);
		etCode = (EditText)findViewById(R.id.etCode);
		
		btnGet = (Button)findViewById(R.id.btnGet);
		btnGet.setOnClickListener(this);
		
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_genghuanbangdingde_shoujihaoma);
		((TextView)findViewById(R.id.tvPhone)).setText(getString(R.string.text_dangqiande_shoujihao_shi)+MyUtil.getEncriptPhone(myglobal.user.getUserPhone()));
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
				
			case R.id.btnGet:
				if(MyUtil.isEmpty(etPhone.getText().toString().trim()))
				{
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
					break;
				}
				if(MyUtil.isMobile(etPhone.getText().toString().trim())==false)
				{
					Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
					break;
				}
				
				// The thread flag blocks a second code request while one is in flight; the reply
				// handler clears it.
				if(getThread_flag()==false)
	            {
					setThread_flag(true);
			        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			        
			        code = "";
			        // The number is captured here, so the later change request uses the number the
			        // code was sent to even if the field is edited afterwards.
			        phone = etPhone.getText().toString().trim();
			        
			        MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("phone", etPhone.getText().toString().trim());
					params.put("checkFlag", "0");
					params.put("platformId", "41");
					con.post(this, 2, params, handler); 
					
		            showWaitingView();
	            }
				break;
				
			case R.id.loOption:
				if(MyUtil.isEmpty(code))
				{
					Toast.makeText(mContext, getString(R.string.msg_xianhuoqu_yanzhengma), Toast.LENGTH_SHORT).show();
					break;
				}
				if(MyUtil.isEmpty(etCode.getText().toString().trim()))
				{
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
					break;
				}
				// The typed code is compared locally against the one the server returned; no
				// request re-checks it here.
				if(code.equals(etCode.getText().toString().trim())==false)
				{
					Toast.makeText(mContext, getString(R.string.msg_yanzhengma_cuowu), Toast.LENGTH_SHORT).show();
					break;
				}
				// A matching code is still rejected once the countdown has reached zero.
				if(remainTime<=0)
				{
					Toast.makeText(mContext, getString(R.string.msg_yangzheng_chaoshi), Toast.LENGTH_SHORT).show();
					break;
				}
				
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		        
				// Stops the countdown so its button text freezes while the change request runs.
				isStop = true;
				
		        MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("phone", phone);
				con.post(this, 48, params, handler);
				
	            showWaitingView();
	            
				break;
				
		}
	}

    /**
     * Shows the seconds left on the button while counting, or restores the request label at zero.
     */
    private void showRemainTime(){
		if(remainTime>0)
			btnGet.setText(remainTime + getString(R.string.label_miao));
		else
			btnGet.setText(R.string.label_duanxin_yanzheng);
    }
    
    /**
     * Receives replies from MyHttpConnection posts; the type field in the message data selects
     * which request the reply belongs to.
     */
    public Handler handler = new Handler() {
 	   	@Override
 	    public void handleMessage(Message msg) 
 	    {
	 	 	int type;
	 		int state;
	 		String response;
	 		
 	    	type = msg.getData().getInt("type"); //消息类型
 	    	state = msg.getData().getInt("state"); //链接状态
 	    	response = msg.getData().getString("content"); //收到内容
 	    	
			// Replies arriving after mContext is gone are ignored.
			if(mContext == null) return;
 	    	
 			JSONObject jsContentObj = null;
 			
	 	 	// Normalises state: 1 is kept as a network failure; any other value becomes 0 if the
	 	 	// content parses as a JSON object and 2 otherwise, including when parsing throws.
	 	 	if(state != 1)
	        {
	            state = 2;//从现在开始， 内容是否合法成了事件是否成功的标准
	            try
	            {
	            	jsContentObj = JSON.parseObject(response);
	            	if(jsContentObj != null) state = 0;       
	                else state = 2;
	            }
	            catch(Exception e)
	            {
	            }
	        }
	 	 	
	 		switch(type)
	 		{
	 			case 2: //获取手机验证码
	 				setThread_flag(false);
	 				hideWaitingView();
	 				
	 				if(state == 1)
	 				{
	 					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
	 				}
	 				else if(state == 2)
	 				{
	 					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
	 				}
	 				else
	 				{
						// A result of "1" means success; otherwise the server's msg text is shown.
						String result = jsContentObj.getString("result");
						if(result!=null && result.equals("1"))
						{
							code = jsContentObj.getString("code");
							etCode.requestFocus();
							
							// Restarts the countdown at 120 for each new code.
							isStop = false;
							remainTime = 120;
							showRemainTime();
							
							// Removing pending ticks first keeps only one chain running when a
							// code is requested again before the previous countdown ends.
							timer_handler.removeMessages(REFRESH_TIME);
		                	Message m = Message.obtain();
		                    m.what = REFRESH_TIME;
		                    timer_handler.sendMessageDelayed(m, TIMER_INTERVAL);
						}
						else
						{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
	 				}
	 				
	 				break;
	 				
	 			case 48: //修改手机号码
	 	 	 		setThread_flag(false);
	                hideWaitingView();
	                
	                if(state == 1)
	    	 		{
	    	 			Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
	    	 		}
	    	 		else if(state == 2)
	    	 		{
	    	 			Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
	    	 		}
	    	 		else
	    	 		{
	    	 			String result = jsContentObj.getString("result");
						if(result!=null && result.equals("1"))
						{
							// Stores the phone captured when the code was requested, then persists
							// it to saved preferences and to the database row for this user.
							myglobal.user.setUserPhone(phone);
				  	        MyUtil.saveUserPhoneInfo(mContext);
							
				  	        DBUtil.updateUserPhone(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPhone());
				  	        
							Toast.makeText(mContext, getString(R.string.msg_genggai_chenggong), Toast.LENGTH_SHORT).show();
							// Reports success to the caller before closing.
							setResult(RESULT_OK);
							finish();
						}
						else
						{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
	    	 		}
	                
	    	 		break; 			
	 		}
 	    }
 	};
	
}
