/*
 * Shows the signed-in user's profile header and sends each row to another screen. Each onResume
 * calls initData, which reloads the portrait, name, location and signature from myglobal.user, so
 * changes made elsewhere appear on return. onClick opens webviewActivity for the address, order,
 * member and payment-password rows, each with a fixed shop page plus query parameters. Those
 * parameters are the third-party user id, the openid and the lower-case MD5 of the stored
 * password. The other rows open native screens.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elvorio.sqms.wode.WodeMainActivity;

import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class wodeActivity extends MyBaseActivity2 {

	RoundedImageView iv_photo;
	TextView tvName;
	TextView tvLoc;
	TextView tvSign;
	TextView tvDingdanTip;
	TextView tvHuiyuanTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode);
		initView();		
	}

	/**
	 * Finds the views and registers this activity as the click listener for each tappable row. The
	 * listener for iv_photo is added later, in initData.
	 */
	void initView() {
		iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
		tvName = (TextView) findViewById(R.id.tvName);
		tvLoc = (TextView) findViewById(R.id.tvLoc);
		tvSign = (TextView) findViewById(R.id.tvSign);
		tvDingdanTip = (TextView) findViewById(R.id.tvDingdanTip);
		tvHuiyuanTip = (TextView) findViewById(R.id.tvHuiyuanTip);

		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.llAddress).setOnClickListener(this);
		findViewById(R.id.llPaypwd).setOnClickListener(this);
		findViewById(R.id.llDingdan).setOnClickListener(this);
		findViewById(R.id.llHuiyuan).setOnClickListener(this);
		findViewById(R.id.ivEdit).setOnClickListener(this);
		findViewById(R.id.llWode).setOnClickListener(this);

	}

	/**
	 * Fills the header from myglobal.user, and does nothing when mContext is null. The portrait
	 * URL asks for potraitSize in both dimensions, the name falls back to the phone number when it
	 * is empty, and the signature row is hidden unless MyUtil.isValid accepts it.
	 */
	void initData(){
		if (mContext != null){
			showImageByLoader(MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(), 0, true, (int) getResources().getDimension( R.dimen.potraitSize ), (int) getResources().getDimension( R.dimen.potraitSize)  ), 
					iv_photo, optionsPortrait, 0);
			iv_photo.setOnClickListener(this);
			
			tvName.setText( MyUtil.isEmpty(myglobal.user.getUserName()) ? myglobal.user.getUserPhone() : myglobal.user.getUserName());
			tvLoc.setText(  myglobal.user.getUserAddress() );
			
			if (MyUtil.isValid( myglobal.user.getUserSign())){
				tvSign.setVisibility(View.VISIBLE);
				tvSign.setText( "" + myglobal.user.getUserSign());				
			}
			else{
				tvSign.setVisibility(View.GONE);
			}
		}
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			
			if (mContext == null) {
				return;
			}

			if (state != 1) {
				try {
					JSON.parseObject(response);
				} catch (Exception e) {
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llAddress: {
			Intent it = new Intent(mContext, webviewActivity.class);
			String linkPath = "http://www.shop.example/weixinpl/mshop/my_address.php";
			// The address page gets a_type=-1 in front of the same customer_id, user_id, openid,
			// fromuser and password fields that the other web rows send. The openid value is sent
			// as both openid and fromuser.
			final String para = "a_type=-1&customer_id=" + MyUtil.passport_encrypt("" + "") + "&user_id=" + MyUtil.passport_encrypt( myglobal.user.getThird_userIdx() + "" )
					+ "&openid=" + myglobal.user.getThird_weixin_openid() + "&fromuser=" + myglobal.user.getThird_weixin_openid() + "&password="
			+ MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			// The query is joined with '&' when the base path already has one and with '?'
			// otherwise. The fixed path here has no '?', so '?' is used.
			if (linkPath.contains("?")) {
				linkPath += ("&" + para);
			} else {
				linkPath += ("?" + para);
			}
			it.putExtra("page_url", linkPath);
			
			startActivity(it);
			break;
		}

		case R.id.ivEdit:
		// The edit icon and the portrait both open WodeInfoEditActivity. Coming back runs
		// onResume, which refreshes the header.
		case R.id.iv_photo:{
			Intent it = new Intent(mContext, com.elvorio.sqms.wode.WodeInfoEditActivity.class);
			startActivity(it);
			break;
		}
		case R.id.loOption:{
			Intent it = new Intent(mContext, settingActivity.class);
			startActivity(it);
			break;
		}
		case R.id.llDingdan:{
			Intent it = new Intent(mContext, webviewActivity.class);
			String linkPath = "http://www.shop.example/weixinpl/mshop/orderlist_new.php";
			// Same fields as the address row, without a_type.
			final String para = "customer_id=" + MyUtil.passport_encrypt("" + "") + "&user_id=" + MyUtil.passport_encrypt( myglobal.user.getThird_userIdx() + "" )
					+ "&openid=" + myglobal.user.getThird_weixin_openid() + "&fromuser=" + myglobal.user.getThird_weixin_openid() + "&password="
			+ MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			if (linkPath.contains("?")) {
				linkPath += ("&" + para);
			} else {
				linkPath += ("?" + para);
			}
			it.putExtra("page_url", linkPath);
			
			startActivity(it);
			break;
		}
		case R.id.llHuiyuan:{
			Intent it = new Intent(mContext, webviewActivity.class);
			String linkPath = "http://www.shop.example/weixinpl/mshop/personal_center.php";
			final String para = "customer_id=" + MyUtil.passport_encrypt("" + "") + "&user_id=" + MyUtil.passport_encrypt( myglobal.user.getThird_userIdx() + "" )
					+ "&openid=" + myglobal.user.getThird_weixin_openid() + "&fromuser=" + myglobal.user.getThird_weixin_openid() + "&password="
			+ MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			if (linkPath.contains("?")) {
				linkPath += ("&" + para);
			} else {
				linkPath += ("?" + para);
			}
			it.putExtra("page_url", linkPath);
			
			startActivity(it);
			break;
		}
		case R.id.llPaypwd:{
			Intent it = new Intent(mContext, webviewActivity.class);
			String linkPath = "http://www.shop.example/weixinpl/mshop/modify_password.php";
			final String para = "customer_id=" + MyUtil.passport_encrypt("" + "") + "&user_id=" + MyUtil.passport_encrypt( myglobal.user.getThird_userIdx() + "" )
					+ "&openid=" + myglobal.user.getThird_weixin_openid() + "&fromuser=" + myglobal.user.getThird_weixin_openid() + "&password="
			+ MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			if (linkPath.contains("?")) {
				linkPath += ("&" + para);
			} else {
				linkPath += ("?" + para);
			}
			it.putExtra("page_url", linkPath);
			
			startActivity(it);
			break;
		}
		case R.id.llWode:{
			Intent it = new Intent(mContext, WodeMainActivity.class);
			startActivity(it);
			break;
		}
		
		default:
			break;
		}

	}

	// 返回键按下时不做处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key-down returns false without calling super, so the base classes never see it.
		// Any other key goes on to super.onKeyDown.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				return false;
			}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
