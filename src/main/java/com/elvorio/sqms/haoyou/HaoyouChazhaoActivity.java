/*
 * Lets the user look up another member by mobile number and open that member's profile. A tap on
 * OK validates the trimmed number, then TaskGetInfo posts it with the user's token to the server
 * off the UI thread. Back on the UI thread, it maps the returned result code either to opening
 * YonghuZhiliaoActivity or to a toast, and logs out on the account-level codes. The header's right
 * icon opens the QR scanner screen instead.
 */
package com.elvorio.sqms.haoyou;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.R;
import com.elvorio.sqms.UIBaseActivity;
import com.elvorio.sqms.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.qrcode.QrcordActivity;

public class HaoyouChazhaoActivity extends UIBaseActivity {
	EditText etPhone;
	Button btnOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_haoyou_chazhao);
		
		initView();
	}
	
	/**
	 * Both the back button and OK route to this activity's onClick, while the option area gets its
	 * own listener.
	 */
	private void initView() {
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_chazhao_haoyou));
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.tvRight).setVisibility(View.GONE);
		findViewById(R.id.ivIconRight).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_qrscan);
		
		findViewById(R.id.loOption).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, QrcordActivity.class);
				startActivity(it);
			}
		});
		
		etPhone = (EditText) findViewById(R.id.etPhone);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		// Hides the keyboard tied to etPhone before the screen loses focus.
		Utils.hideKeyboard(mContext, etPhone);
		super.onPause();
	}
	
	/**
	 * Returns true only when the trimmed text is non-empty and passes MyUtil.checkMobileNO;
	 * otherwise it shows one toast, with the empty check taking priority, e.g. "   " gives the
	 * enter-number message, not the bad-number one.
	 */
	private boolean checkValue() {
		if (MyUtil.isEmpty(etPhone.getText().toString().trim())) {
			shortToast(mContext, getString(R.string.msg_qingshuru_shoujihaoma));
		} else if (!MyUtil.checkMobileNO(etPhone.getText().toString().trim())) {
			shortToast(mContext, getString(R.string.msg_shoujihaoma_buzhengque));
		} else {
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnOK:
				if (checkValue())
					new TaskGetInfo(true).execute();
				break;
			case R.id.btnBack:
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Carries its request and response in fields: onPreExecute builds the parameters,
	 * doInBackground fills m_strRep or sets m_bIsFailed, and onPostExecute reads them.
	 */
	private class TaskGetInfo extends AsyncTask <Void, Void, Void> {
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";
		List<NameValuePair> m_paramList;
		
		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}
		
		@Override
		protected void onPreExecute() {
			if (m_bShow)
				showProgDlg(false);
			
			// Built here on the UI thread because it reads the EditText and the logged-in user,
			// and views must not be touched from doInBackground.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("phoneNum", etPhone.getText().toString().trim()));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception, network or otherwise, marks the task failed and leaves m_strRep
				// at "".
				m_strRep = Utils.postHttpSSL(mContext, "http://api.example:8080/YAChatManage/clientAPI/getMemberByPhone", m_paramList);
				
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is hidden before any branch, so it closes on every outcome.
			if (m_bShow)
				hideProgDlg();
			
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				
				try {
					// A response that fails to parse or lacks "result" ends in the catch and shows
					// the server-error toast.
					JSONObject jsonParam=JSON.parseObject(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						
						// The member's userIdx is passed as a long under "IT_KEY_IDX" for the
						// profile screen to read.
						long lUIdx = jsonParam.getJSONObject("info").getLongValue("userIdx");
						
						Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
						it.putExtra("IT_KEY_IDX", lUIdx);
						startActivity(it);
					}
					else if (jsonParam.getString("result").equals("-2")) {
						//手机号不存在
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai1));
					}
					else if (jsonParam.getString("result").equals("-3")) {
						//该用户拒绝了添加好友申请
						shortToast(mContext, getResources().getString(R.string.result_gaiyonghu_jujiele_tianjiahaoyou));
					}
					else if (jsonParam.getString("result").equals("-1")) {
						//参数缺少
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if (jsonParam.getString("result").equals("-103")) {
						//用户不存在
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						// The -103, -102 and -104 codes end the session after their toast, while
						// -1, -2 and -3 only toast; any other code does nothing.
						MyUtil.processLogout(mContext);
					}
					else if (jsonParam.getString("result").equals("-102")) {
						//账号被冻结
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					}
					else if (jsonParam.getString("result").equals("-104")) {
						//其他情况
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
			
		}
	}

}
