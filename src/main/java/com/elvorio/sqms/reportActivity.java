/*
 * Lets the user file a complaint against either a friend or a group, chosen by the intent extras,
 * using one of five preset reasons or their own text. onCreate reads the target and loads the
 * preset reasons, and initView wires the click handlers and preselects the first reason. onClick
 * keeps reportType in step with the one visible check mark. Pressing OK starts TaskTousu, which
 * builds the form fields on the UI thread and posts them to a user or group endpoint in the
 * background. It then maps the server's result code to a toast, a finish with RESULT_OK, or a
 * logout.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;

public class reportActivity extends MyBaseActivity {
	/**
	 * Check-mark images in the same order as strReport and the llReportType rows, so index i in
	 * changeCheckState marks reason i.
	 */
	int[] ivReportId = { R.id.ivReportType1, R.id.ivReportType2, R.id.ivReportType3, R.id.ivReportType4, R.id.ivReportType5 };
	String[] strReport = new String[5];
	EditText etContent;
	/**
	 * Index into strReport of the selected preset reason, 0 to 4; only changed through
	 * changeCheckState.
	 */
	int reportType = 0;
	private int m_nGroupType;
	private long m_lTagetIdx = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		// Gives -1 when the extra is absent, which the task treats as a report on a friend; any
		// other value is sent as chatType together with groupIdx.
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_lTagetIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		
		strReport[0] = getString(R.string.label_tousu_yuanyin_1);
		strReport[1] = getString(R.string.label_tousu_yuanyin_2);
		strReport[2] = getString(R.string.label_tousu_yuanyin_3);
		strReport[3] = getString(R.string.label_tousu_yuanyin_4);
		strReport[4] = getString(R.string.label_tousu_yuanyin_5);
		
		initView();
	}

	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_tousu));
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_tousu_xuzhi));
		findViewById(R.id.loOption).setOnClickListener(this);
		
		findViewById(R.id.llReportType1).setOnClickListener(this);
		findViewById(R.id.llReportType2).setOnClickListener(this);
		findViewById(R.id.llReportType3).setOnClickListener(this);
		findViewById(R.id.llReportType4).setOnClickListener(this);
		findViewById(R.id.llReportType5).setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.etContent);
		
		// Selects the first reason at start, so reportType and the visible check agree before any
		// click.
		changeCheckState(0);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnOK: {
			String strReason = etContent.getText().toString();
			// Whitespace-only text counts as empty, so the selected preset reason is sent instead;
			// any typed text replaces the preset and is sent untrimmed.
			if ( strReason.trim().length() == 0 )
				strReason = strReport[reportType];
			
			new TaskTousu( strReason ).execute();
			}
			break;
		case R.id.llReportType1:
			changeCheckState(0);
			break;
		case R.id.llReportType2:
			changeCheckState(1);
			break;
		case R.id.llReportType3:
			changeCheckState(2);
			break;
		case R.id.llReportType4:
			changeCheckState(3);
			break;
		case R.id.llReportType5:
			changeCheckState(4);
			break;
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption: {
			Intent it = new Intent(mContext, webviewActivity.class);
			it.putExtra("page_url", "http://server.example:8080/YAChatManage/clientAPI/reportHelpView");
			it.putExtra("hideFunc", true);
			startActivity(it);
			}
			break;
		}
	}
	
	/**
	 * Records the choice and shows only the matching check image, hiding the other four with
	 * INVISIBLE so the rows keep their size; for example, type 2 shows only ivReportType3.
	 */
	void changeCheckState(int type) {
		reportType = type;
		for( int i = 0; i < ivReportId.length; ++i ) {
			if ( type == i )
				((ImageView) findViewById(ivReportId[i])).setVisibility(View.VISIBLE);
			else
				((ImageView) findViewById(ivReportId[i])).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Each OK press creates a new task, and the fields are read from the activity when
	 * onPreExecute runs on the UI thread.
	 */
	private class TaskTousu extends AsyncTask<Void, Void, Void> {
		List<NameValuePair>	m_paramList;
		boolean m_bIsFailed = false;
		String m_strReason = "", m_strRep = "";
		
		public TaskTousu( String strReason ) {
			m_strReason = strReason;
		}
		
		@Override
		protected void onPreExecute() {
			showProgDlg(false);
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			
			m_paramList.add(new BasicNameValuePair("content", m_strReason ) );
			// A friend report sends only friendIdx; a group report with type 1 and index 42 sends
			// groupIdx=42 and chatType=1.
			if ( m_nGroupType == -1 )	{//friend
				m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lTagetIdx));
			} else {
				m_paramList.add(new BasicNameValuePair("groupIdx", "" + m_lTagetIdx));
				m_paramList.add(new BasicNameValuePair("chatType", "" + m_nGroupType));
			}
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Uses the same test as onPreExecute to pick the endpoint, so the fields always
				// match the URL.
				if ( m_nGroupType == -1 )
					m_strRep = Utils.postHttpSSL(mContext, "http://server.example:8080/YAChatManage/clientAPI/setUserReport", m_paramList);//http
				else
					m_strRep = Utils.postHttpSSL(mContext, "http://server.example:8080/YAChatManage/clientAPI/setGroupReport", m_paramList);//http
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from the post only sets this flag; onPostExecute, back on the UI
				// thread, then shows the network error.
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();
			// hideProgDlg has already run on both paths, so the dialog opened in onPreExecute is
			// always closed.
			if ( m_bIsFailed )
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			else {
				try {
					// Non-object JSON fails the cast, and a missing result key makes getString
					// return null so equals throws; both end in the catch below with the server
					// error toast.
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if ( jsonParam.getString("result").equals("1") ) {//sucess
						shortToast(mContext, getString(R.string.msg_tijiao_chenggong) );
						// Only code "1" closes the screen with RESULT_OK; every other code leaves
						// it open so the user can try again.
						setResult(RESULT_OK);
						finish();
					} else {
						if ( jsonParam.getString("result").equals("-2") )
							shortToast(mContext, getResources().getString(R.string.msg_ninyijing_tousuguo_gaiyonghu));
						else if ( jsonParam.getString("result").equals("-1") )
							shortToast(mContext, getResources().getString(R.string.result_error_param));
						else if ( jsonParam.getString("result").equals("-103") ) {
							shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
							// Codes -103, -102 and -104 each show their own message and then call
							// processLogout; a code not listed here shows nothing.
							MyUtil.processLogout(mContext);
						} else if ( jsonParam.getString("result").equals("-102") ) {
							shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
							MyUtil.processLogout(mContext);
						} else if ( jsonParam.getString("result").equals("-104") ) {
							shortToast(mContext, getResources().getString(R.string.result_error_other));
							MyUtil.processLogout(mContext);
						}
					}
				} catch ( Exception e ) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
}
