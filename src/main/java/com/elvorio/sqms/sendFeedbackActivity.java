/*
 * Lets the signed-in user send a feedback text. onClick rejects a blank box, then posts the text
 * with the user token and an install id as request type 50 and shows the waiting overlay. handler
 * gets the reply, hides the overlay and sorts the reply into network failure, unreadable content
 * or a JSON object. It then shows the server's message, or confirms and closes the screen.
 */
package com.elvorio.sqms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class sendFeedbackActivity extends MyBaseActivity{
	
	EditText etContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_feedback);
		initView();
	}

	void initView(){
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// bringToFront lifts the overlay above its sibling views, so it covers the form while a
		// request is pending.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_yijianfankui));
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
		
		etContent = (EditText) findViewById(R.id.etContent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnOK:{
			if(MyUtil.isEmpty(etContent.getText().toString().trim())){
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_ninbaoguideyijian), Toast.LENGTH_SHORT).show();
				return;
			}

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken",myglobal.user.getUserToken());
			params.put("installId",MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("platformId","41"); 
			params.put("content", etContent.getText().toString());
			// The type 50 passed here comes back in the message's "type" value and selects the
			// case in handler.
			con.post(mContext, 50, params, handler);
			showWaitingView();
			}
			break;
		default:
			break;
		}
	}
	
	public Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {

			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			// If the base-class context has been cleared, the reply is dropped before any parsing
			// or UI work.
			if(mContext == null) return;
			JSONObject jsContentObj=null;
			// state 1: network error, 2: bad content, 0: parsed response
			if(state!=1){
				try{
					jsContentObj = JSON.parseObject(response);
					// A null parse result, for example from an empty body, counts as bad content,
					// the same as a parse exception.
					state = jsContentObj !=null?0:2;
				}catch(Exception e){
					state = 2;
				}
			}
			
			switch (type) {
			case 50:{
				setThread_flag(false);
				hideWaitingView();
				if(state==1){
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}else if(state==2){
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}else if(state==0){
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					// processErrorResult gets result and msg first. This screen checks for "1"
					// itself only when that call returns false.
					if(!MyUtil.processErrorResult(mContext,result,message)  ) {
						if (result!=null && result.equals("1")) {
							Toast.makeText(mContext, getString(R.string.msg_tijiao_chenggong), Toast.LENGTH_SHORT).show();
							finish();
						}else{
							Toast.makeText(mContext,message, Toast.LENGTH_SHORT).show();
						}
					}
				}
				}break;
			}
		}

	};
	
}
