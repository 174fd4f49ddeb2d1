/*
 * Shows the user's phone number, masked when the security setting is 1 and in full otherwise. The
 * user can toggle that setting or open modifyPhoneActivity to change the number. A toggle posts
 * request type 57 with the flipped value. handler applies it to the global user and the database
 * only after the server returns result "1". initData is the single refresh point, used after a
 * successful toggle and after a number change returns RESULT_OK.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class phoneActivity extends MyBaseActivity {
	TextView tvPhone, tvPhoneLarge;
	ImageView ivShowPhone;
	/**
	 * Security value most recently requested. It is kept in a field so the reply handler applies
	 * the same value that was sent.
	 */
	int to_security = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        
        initView();
        initData();
    }
	
	void initView()
	{
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_shoujihaoma);
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
		findViewById(R.id.llModifyPhone).setOnClickListener(this);
		findViewById(R.id.ivShowPhone).setOnClickListener(this);
		
		tvPhone = (TextView)findViewById(R.id.tvPhone);
		tvPhoneLarge = (TextView)findViewById(R.id.tvPhoneLarge);
		
		ivShowPhone = (ImageView)findViewById(R.id.ivShowPhone);
	}
	
	void initData()
	{
		// The icon shows the current state: icon_phone_hide while masked, icon_phone_show while
		// shown in full.
		if(myglobal.user.getSecurity() == 1)
		{
			tvPhone.setText(MyUtil.getEncriptPhone(myglobal.user.getUserPhone()));
			tvPhoneLarge.setText(MyUtil.getEncriptPhone(myglobal.user.getUserPhone()));
			ivShowPhone.setImageResource(R.drawable.icon_phone_hide);
		}
		else
		{
			tvPhone.setText(myglobal.user.getUserPhone());
			tvPhoneLarge.setText(myglobal.user.getUserPhone());
			ivShowPhone.setImageResource(R.drawable.icon_phone_show);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llModifyPhone:
	        	Intent it = new Intent(mContext, modifyPhoneActivity.class);
	        	// Request code 421 is matched in onActivityResult to redraw the new number.
	        	startActivityForResult(it, 421);
				break;

			case R.id.ivShowPhone:
				// Flips between 0 and 1: a user at 1 requests 0, and a user at 0 requests 1.
				to_security = 1 - myglobal.user.getSecurity();
				
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("security", to_security+"");
				con.post(mContext, 57, params, handler); 
				
	            showWaitingView();
				break;
				
			case R.id.btnBack:
				finish();
				break;
				
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK return redraws, because modifyPhoneActivity sets it only after storing
		// the new number.
		if(resultCode == RESULT_OK && mContext!=null)
		{
			switch(requestCode)
			{
				case 421:
					initData();
					break;
					
				default: break; 
			}
		}
	}
	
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
 	    	
			if(mContext == null) return;
 	    	
 			JSONObject jsContentObj = null;
 			
	 	 	// The state rule matches modifyPhoneActivity. State 1 is a connection failure;
	 	 	// otherwise 0 means the body parsed to JSON and 2 means anything else.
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
	 			case 57: //更改手机号显示设置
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
	    	 			String message = jsContentObj.getString("msg");
	    	 			
			 			// processErrorResult sees result and msg first. Only when it returns false
			 			// is result "1" treated as success, with any other result shown as a
			 			// toast.
			 			if(!MyUtil.processErrorResult(mContext, result, message))
			 			{
				 			if(result!=null && result.equals("1"))
				 			{
						        // The in-memory user and the database are updated before initData,
						        // so the redraw reads the new setting.
						        myglobal.user.setSecurity(to_security);
				                DBUtil.updateUserSecurity(myglobal, myglobal.user.getUserIdx(), to_security);
	
				                initData();
				 			}
				 			else
				 			{
				 				//提示失败原因
				 				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				 			}
			 			}
	    	 		}
	                
	    	 		break; 			
	 		}
 	    }
 	};
}
