/*
 * Settings screen with four switches and links to other screens. Two switches are server-backed
 * flags on the global user, security and showAction; the other two are local sound and vibration
 * preferences stored under voiceMode and zhendongMode. Local switches flip a boolean, save it and
 * redraw the icon at once. Server switches run TaskSetValue, which posts the flipped value and,
 * only on result 1, updates the in-memory user and the local database before redrawing everything
 * through initData.
 */
package com.elvorio.sqms.wode;

import android.content.Intent;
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

public class WodeAlarmSettingActivity extends MyBaseActivity2 {
	ImageView ivHideMobile;
	ImageView ivCanSee;
	ImageView ivMsgSound;
	ImageView ivMsgShake;
	
	/**
	 * Cached copies of the stored preferences; initData reloads them, and the click handlers flip
	 * and save them.
	 */
	boolean voiceMode = true;
	boolean zhendongMode = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_alarm_setting);
		initView();
		initData();
	}

	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_yinsihetongzhi);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

		findViewById(R.id.ivHideMobile).setOnClickListener(this);
		findViewById(R.id.ivCanSee).setOnClickListener(this);
		findViewById(R.id.ivMsgSound).setOnClickListener(this);
		findViewById(R.id.ivMsgShake).setOnClickListener(this);
		findViewById(R.id.llAddFriendSetting).setOnClickListener(this);

		findViewById(R.id.llFriend).setOnClickListener(this);
		findViewById(R.id.llGroup).setOnClickListener(this);
		findViewById(R.id.llFriendGroup).setOnClickListener(this);

		ivHideMobile = (ImageView) findViewById(R.id.ivHideMobile);
		ivCanSee = (ImageView) findViewById(R.id.ivCanSee);
		ivMsgSound = (ImageView) findViewById(R.id.ivMsgSound);
		ivMsgShake = (ImageView) findViewById(R.id.ivMsgShake);
	}

	/**
	 * A server-backed flag counts as on only when it equals 1; any other value draws
	 * icon_switch_off.
	 */
	void initData() {
		if (myglobal.user.getSecurity() == 1) {
			ivHideMobile.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivHideMobile.setImageResource(R.drawable.icon_switch_off);
		}
		if (myglobal.user.getShowAction() == 1) {
			ivCanSee.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivCanSee.setImageResource(R.drawable.icon_switch_off);
		}
		
		// Reloaded on every initData call, so a successful server update also re-reads these local
		// preferences.
		voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if(voiceMode) {
			ivMsgSound.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivMsgSound.setImageResource(R.drawable.icon_switch_off);
		}
		zhendongMode = MyUtil.getBooleanPreferences(mContext, "zhendongMode");
		if(zhendongMode) {
			ivMsgShake.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivMsgShake.setImageResource(R.drawable.icon_switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.ivHideMobile:
			new TaskSetValue(TaskSetValue.TYPE_YINCANG_SHOUJIHAO,"").execute(new Void[0]);
			break;
			
		case R.id.llAddFriendSetting:
			it = new Intent(this,WodeAddFriendSettingActivity.class);
			startActivity(it);
			break;
			
		case R.id.ivCanSee:
			new TaskSetValue(TaskSetValue.TYPE_KAN_PENGYOUQUAN,"").execute(new Void[0]);
			break;
		case R.id.ivMsgSound:
			// The same as plain negation; the new value is saved before the icon changes, so the
			// stored preference and the icon stay in step.
			voiceMode = !voiceMode?true:false;
			MyUtil.putBooleanPreferences(mContext, "voiceMode", voiceMode);
			if(voiceMode) {
				ivMsgSound.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivMsgSound.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		case R.id.ivMsgShake:
			zhendongMode = !zhendongMode?true:false;
			MyUtil.putBooleanPreferences(mContext, "zhendongMode", zhendongMode);
			if(zhendongMode) {
				ivMsgShake.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivMsgShake.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		// The three list rows open the same screen and differ only in the IT_KEY_FROME_TYPE extra:
		// 0, 1 or 2.
		case R.id.llFriend:
			it = new Intent(this, WodeBlackFriendActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", 0);
			startActivity(it);
			break;
		case R.id.llGroup:
			it = new Intent(this, WodeBlackFriendActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", 1);
			startActivity(it);
			break;
		case R.id.llFriendGroup:
			it = new Intent(this, WodeBlackFriendActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", 2);
			startActivity(it);
			break;
		}
	}

	/**
	 * One task per tap, with m_nType choosing both the request parameters and the endpoint; the
	 * progress dialog covers the request and is hidden in onPostExecute.
	 */
	private class TaskSetValue extends AsyncTask<Void, Void, Void> {
		public static final int TYPE_YINCANG_SHOUJIHAO = 0;
		public static final int TYPE_KAN_PENGYOUQUAN = 1;
		int m_nType;
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strContent = "";
		String m_strRep = "";

		public TaskSetValue(int nType,String strContent) {
			m_nType = nType;
			m_strContent = strContent;
		}

		@Override
		protected void onPreExecute() {
			showProgDlg(false);

			// Add parameter
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// For security, the flipped value goes in a security field; for showAction, it goes in
			// content with a fixed type of 7. Example: a showAction of 1 sends type 7 and content
			// 0.
			if (m_nType == TYPE_YINCANG_SHOUJIHAO) {
				int to_security = 1- myglobal.user.getSecurity();
				m_paramList.add(new BasicNameValuePair("security", ""+to_security));
			} else if (m_nType == TYPE_KAN_PENGYOUQUAN) {
				int to_showAction= 1- myglobal.user.getShowAction();
				m_paramList.add(new BasicNameValuePair("type", "7"));
				m_paramList.add(new BasicNameValuePair("content", ""+to_showAction));
			}

			// Reset param
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (m_nType == TYPE_YINCANG_SHOUJIHAO) {
					m_strRep = Utils.postHttpSSL(mContext,"http://www.app-server.example:8080/YAChatManage/clientAPI/setPhoneHidden", m_paramList);
				} else if (m_nType == TYPE_KAN_PENGYOUQUAN) {
					m_strRep = Utils.postHttpSSL(mContext,"http://www.app-server.example:8080/YAChatManage/clientAPI/updateUserInfo", m_paramList);
				}
			} catch (Exception e) {
				// Failures are only flagged here; the network-error toast is shown later, from
				// onPostExecute on the UI thread.
				e.printStackTrace();
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();

			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						// Recomputing 1 minus the current flag gives the value that was sent, as
						// long as the flag has not changed while the request ran. Example: a
						// security of 0 sent 1, and on success it is stored as 1 and drawn as on.
						if (m_nType == TYPE_YINCANG_SHOUJIHAO) {
							int to_security = 1- myglobal.user.getSecurity();
							myglobal.user.setSecurity(to_security);
							DBUtil.updateUserSecurity(myglobal,myglobal.user.getUserIdx(), to_security);
							initData();
						} else if (m_nType == TYPE_KAN_PENGYOUQUAN) {
							int to_showAction= 1- myglobal.user.getShowAction();
							myglobal.user.setShowAction(to_showAction);
							DBUtil.updateUserShowAction(myglobal,myglobal.user.getUserIdx(), to_showAction);
							initData();
						}
					} else {
						// Only -102, -103 and -104 log the user out; -1 just shows a message, and
						// any other code is ignored.
						if (jsonParam.getString("result").equals("-1")) {
							shortToast(mContext, getResources().getString(R.string.result_error_param));
						} else if (jsonParam.getString("result").equals("-103")) {
							shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
							MyUtil.processLogout(mContext);
						} else if (jsonParam.getString("result").equals("-102")) {
							shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
							MyUtil.processLogout(mContext);
						} else if (jsonParam.getString("result").equals("-104")) {
							shortToast(mContext, getResources().getString(R.string.result_error_other));
							MyUtil.processLogout(mContext);
						}
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}

}
