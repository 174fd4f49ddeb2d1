/*
 * Changes the signed-in user's password. The option button in the title bar switches both fields
 * between visible and masked text and swaps its icon. On OK, the old password is checked against
 * the one held in myglobal.user and the new one must not be blank. The new password is then posted
 * as request type 5. A success reply stores the new password in memory, in the database and in
 * saved settings, sets RESULT_OK and closes the screen. Any other reply shows the server's
 * message.
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class setPassActivity extends MyBaseActivity{
	
	EditText etOldPassword,etNewPassword;
	ImageView ivIconRight;
	/**
	 * Starts false, so initData masks both fields when the screen first shows. Each tap on
	 * loOption flips it.
	 */
	boolean showPass = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pass);
		initView();
		initData();
	}

	/**
	 * Applies the current showPass state to both fields and the icon. These branches repeat the
	 * ones in the loOption click, so a change to one must be made to the other.
	 */
	void initData(){
		if(showPass){
			etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			ivIconRight.setImageResource(R.drawable.icon_pass_show);
		}else{
			// TYPE_CLASS_TEXT on its own shows the characters. OR-ing in
			// TYPE_TEXT_VARIATION_PASSWORD masks them.
			etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			ivIconRight.setImageResource(R.drawable.icon_pass_hide);
		}
	}
	
	void initView(){
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		ivIconRight = (ImageView) findViewById(R.id.ivIconRight);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
		
		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		etNewPassword = (EditText) findViewById(R.id.etNewPassword);
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvTitle)).setText("修改密码");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:{
			showPass = !showPass;
			if(showPass){
				etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				ivIconRight.setImageResource(R.drawable.icon_pass_show);
			}else{
				etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ivIconRight.setImageResource(R.drawable.icon_pass_hide);
			}
		}
		break;
		case R.id.btnOK:{
			if(MyUtil.isEmpty(etOldPassword.getText().toString().trim())){
				Toast.makeText(mContext, "请输入原密码。", Toast.LENGTH_SHORT).show();
				return;
			}
			// The old password is checked on the device against the stored value, after trimming.
			// A mismatch stops here and no request is sent.
			if(!myglobal.user.getUserPassword().equals(etOldPassword.getText().toString().trim())){
				Toast.makeText(mContext, "您输入的原密码不对。", Toast.LENGTH_SHORT).show();
				return;
			}
			if(MyUtil.isEmpty(etNewPassword.getText().toString().trim())){
				Toast.makeText(mContext, "请输入新密码。", Toast.LENGTH_SHORT).show();
				return;
			}
			// The soft keyboard is closed before the request goes out and the overlay appears.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken",myglobal.user.getUserToken());
			params.put("installId",MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("pass",etNewPassword.getText().toString().trim());
			// Type 5 comes back in the reply's message data and selects the case in handler.
			con.post(this, 5, params, handler);
			if(waitingBox!=null)waitingBox.setVisibility(View.VISIBLE);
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
			if(mContext == null) return;
			JSONObject jsContentObj=null;
			// state 1: network error, 2: bad content, 0: parsed response
			if(state!=1){
				try{
					jsContentObj = JSON.parseObject(response);
					// A null parse result counts as bad content, the same as a parse exception.
					state = jsContentObj !=null?0:2;
				}catch(Exception e){
					state = 2;
				}
			}
			
			switch (type) {
			case 5:
				setThread_flag(false);
				if(waitingBox!=null)waitingBox.setVisibility(View.GONE);
				if(state==1){
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}else if(state==2){
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}else if(state==0){
					String result = jsContentObj.getString("result");
					// This reply does not go through processErrorResult. Any result other than "1"
					// just shows the server's msg.
					if (result!=null && result.equals("1")) {
						Toast.makeText(mContext, "修改成功。", Toast.LENGTH_SHORT).show();
						// The in-memory user is updated first, because the next line reads the
						// index and password back from myglobal.user. saveUserPasswordInfo is
						// given only the context.
						myglobal.user.setUserPassword(etNewPassword.getText().toString().trim());
						DBUtil.updateUserPass(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPassword());
						MyUtil.saveUserPasswordInfo(mContext);
						// RESULT_OK tells a caller that started this screen for a result that the
						// password was changed.
						setResult(Activity.RESULT_OK);
						finish();
					}else{
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext,message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}

	};
	
}
