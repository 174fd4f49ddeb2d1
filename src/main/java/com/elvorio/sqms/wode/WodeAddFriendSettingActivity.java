/*
 * Lets the user switch the global user's add-friend flag between 0 and 1. A tap on the row for the
 * other state starts TaskSetValue, which posts the flipped value with the user token and install
 * id. Only when the server answers result 1 is the new value written to the in-memory user and the
 * local database, after which the check marks are redrawn; some error codes also log the user out.
 */
package com.elvorio.sqms.wode;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class WodeAddFriendSettingActivity extends MyBaseActivity2 {
	ImageView ivAllCan;
	ImageView ivAnyCan;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_add_friend_setting);
        initView();
        initData();
    }
	
	void initView() {
    	((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_jiaohaoyou_shezhi);
    	((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
    	
    	findViewById(R.id.llAllCan).setOnClickListener(this);
    	findViewById(R.id.llAnyCan).setOnClickListener(this);
    	ivAllCan = (ImageView) findViewById(R.id.ivAllCan);
    	ivAnyCan = (ImageView) findViewById(R.id.ivAnyCan);
	}
	
	/**
	 * A value of 1 shows ivAnyCan and any other value shows ivAllCan; initView must have bound
	 * both icons first.
	 */
	void initData() {
		if(myglobal.user.getAddFriend()==1) {
			ivAllCan.setVisibility(View.GONE);
			ivAnyCan.setVisibility(View.VISIBLE);
		} else {
			ivAllCan.setVisibility(View.VISIBLE);
			ivAnyCan.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.btnBack:
    		finish();
    		break;
    	case R.id.llAllCan:
    		// A tap on the row that is already selected sends nothing, so the server is never
    		// asked to set the value it already holds.
    		if(myglobal.user.getAddFriend() != 0)
    			new TaskSetValue().execute(new Void[0]);
    		break;
    	case R.id.llAnyCan:
    		if(myglobal.user.getAddFriend() != 1)
    			new TaskSetValue().execute(new Void[0]);
    		break;
    	}
	}
	
   	/**
   	 * One task per tap; the progress dialog is shown before the request and hidden in
   	 * onPostExecute whatever the outcome.
   	 */
   	private class TaskSetValue extends AsyncTask<Void, Void, Void> {
    	List<NameValuePair> m_paramList;
    	boolean m_bIsFailed=false;
    	String m_strRep = "";
    	
		@Override
		protected void onPreExecute() {
			showProgDlg(false);
			
			//Add parameter
			m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// Flips between 0 and 1: a current value of 0 sends 1, and 1 sends 0.
			int to_addFriend = 1- myglobal.user.getAddFriend();
            m_paramList.add(new BasicNameValuePair("type", "8"));
            m_paramList.add(new BasicNameValuePair("content", ""+to_addFriend));

			//Reset param
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
            	m_strRep = Utils.postHttpSSL(mContext,"http://www.app-server.example:8080/YAChatManage/clientAPI/updateUserInfo", m_paramList);
			} catch(Exception e){
				e.printStackTrace();
				// Failures are only flagged here; the toast is shown later, from onPostExecute on
				// the UI thread.
				m_bIsFailed = true;
			}
		
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();
			
        	if(m_bIsFailed){
        		shortToast(mContext, getResources().getString(R.string.result_error_network));
        	}else{
        		try {
            		JSONObject jsonParam = (JSONObject)JSONObject.parse(m_strRep);
            		if(jsonParam.getString("result").equals("1")) {
            			// Recomputed from the same field as in onPreExecute, so it equals the
            			// value sent as long as the field has not changed while the request ran.
            			int to_addFriend = 1- myglobal.user.getAddFriend();
            			myglobal.user.setAddFriend( to_addFriend);
            			DBUtil.updateUserJiahaoyou(myglobal,myglobal.user.getUserIdx(), to_addFriend);
            			initData();
            		} else {
            			// Codes other than 1, -1, -102, -103 and -104 are ignored silently; -102,
            			// -103 and -104 also call MyUtil.processLogout.
            			if(jsonParam.getString("result").equals("-1")) {
            				shortToast(mContext, getResources().getString(R.string.result_error_param));
                		} else if(jsonParam.getString("result").equals("-103")) {
        					shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
        					MyUtil.processLogout(mContext);
        				} else if(jsonParam.getString("result").equals("-102")) {
        					shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
        					MyUtil.processLogout(mContext);
        				} else if(jsonParam.getString("result").equals("-104")) {
        					shortToast(mContext, getResources().getString(R.string.result_error_other));
        					MyUtil.processLogout(mContext);
        				}
            		}
            	} catch(Exception e){
            		shortToast(mContext, getResources().getString(R.string.result_error_server));
            		e.printStackTrace();
            	}
            }
		}
    }
}
