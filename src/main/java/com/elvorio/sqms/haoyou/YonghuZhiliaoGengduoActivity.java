/*
 * Shows per-friend settings for the user at index m_lIdx, filled from a JSON string passed in the
 * launching intent, and lets the user change the friendComment text, the isShowMe and isBlack
 * flags, the locally stored m_bMiantiMoshi switch, clear the chat, or remove the friend. Each
 * server-backed change runs as an AsyncTask that builds form parameters on the UI thread, posts
 * them in doInBackground, then reads a "result" code in onPostExecute. On "1" the change is
 * applied to the screen and copied into jObjInfo, and m_bChanged is set. Leaving the page then
 * returns the updated JSON to the caller. A local broadcast carrying this user's index closes the
 * page.
 */
package com.elvorio.sqms.haoyou;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.ActionSheetActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.input.InputTextActivity;
import com.elvorio.sqms.items.ActionItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.reportActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class YonghuZhiliaoGengduoActivity extends MyBaseActivity2 {
	/**
	 * Value stored under IT_KEY_RETURN_RESULT_TYPE when one or more server-backed settings
	 * changed; it is 1, the same number as REQ_BEIZHU, but the two are used for different extras
	 * and are never compared.
	 */
	public static final int RETURN_RESULT = 1;
	/**
	 * Value stored under IT_KEY_RETURN_RESULT_TYPE after TaskShanchuPengyou succeeds, so the
	 * caller can tell removal apart from an ordinary settings change.
	 */
	public static final int RETURN_SHANCHU_HAOYOU = 10;
	/**
	 * Request code for InputTextActivity; onActivityResult matches on it, and the clear-chat sheet
	 * uses the literal 421.
	 */
	private final int REQ_BEIZHU = 1;
	/**
	 * Index of the user whose settings are shown. It is sent as friendIdx in every request and
	 * matched against close broadcasts and the open chat window.
	 */
	private long m_lIdx = 0;
	private boolean m_bFriend = false;
	/**
	 * Raw JSON from the IT_KEY_1 extra; it is parsed once in setDetailInfo.
	 */
	private String m_strJsonInfo = "";
	/**
	 * Parsed copy of the profile that the setters keep updated, so returnResult can hand back the
	 * current state. It stays null if parsing fails.
	 */
	private JSONObject jObjInfo = null;
	
	/**
	 * Mirrors the isShowMe field, where 1 maps to true. The request task sends the opposite value
	 * and flips this flag only after the server confirms.
	 */
	private boolean m_bBurangKanPengyouquan = false;
	/**
	 * Loaded from UtilsMe in setDetailInfo, so the true here only matters before that call. It is
	 * toggled without any server request and does not set m_bChanged.
	 */
	private boolean m_bMiantiMoshi = true;
	private boolean m_bPingbi = false;
	private String m_strBeizhu = "";
	/**
	 * Becomes true only after a server call returns "1". It decides whether back navigation
	 * returns a result or simply finishes.
	 */
	private boolean m_bChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yonghu_ziliao_gengduo);
		
		// Index defaults to 0 when the extra is absent.
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_strJsonInfo = getIntent().getStringExtra("IT_KEY_1");
		
		initView();
		setDetailInfo();
		
		// The close receiver is registered one second after creation rather than immediately.
		// onDestroy unregisters the same receiver object.
		new Handler().postDelayed(new Runnable() { 
			@Override 
			public void run() { 
				IntentFilter itFilter = new IntentFilter();
				itFilter.addAction("com.elvorio.sqms.broadcast.yonghu_haoyou_page_close");
				LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);
			} 
		}, 1000);
	}
	
	/**
	 * Wires every row and switch. The switch handlers for isShowMe and isBlack do not change state
	 * themselves; they only start a request task, and the task applies the new state on success.
	 */
	private void initView() {
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_gengduo_shezhi));
		
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a change pending, returnResult hands the updated JSON back as RESULT_OK.
				// Otherwise the page finishes with no result set.
				if (m_bChanged) {
					returnResult(RETURN_RESULT);
				} else {
					finish();
				}
			}
		});
		
		findViewById(R.id.liBeizhu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, InputTextActivity.class);
				// Page type 0, two copies of the label string and the current comment as the
				// initial text are passed to the input page; its reply comes back in
				// onActivityResult under REQ_BEIZHU.
				it.putExtra("IT_KEY_PAGE_TYPE", 0);
				it.putExtra("IT_KEY_1", getString(R.string.label_beizhu));
				it.putExtra("IT_KEY_2", getString(R.string.label_beizhu));
				it.putExtra("IT_KEY_3", m_strBeizhu);
				startActivityForResult(it, REQ_BEIZHU);
			}
		});
		//BurangkanPengyouquan
		findViewById(R.id.ivKanPenyouquan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TaskBurangkanPengyouquan().execute();
			}
		});
		//Mianti moshi
		findViewById(R.id.ivMiantiMoshi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Purely local: the flag flips and setMiantiMoshi both redraws the switch and
				// persists the value through UtilsMe.
				m_bMiantiMoshi = !m_bMiantiMoshi;
				setMiantiMoshi();
			}
		});
		//Pingbi
		findViewById(R.id.ivPingbi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TaskPingbi().execute();
			}
		});
		//Qingkong liaotian
		findViewById(R.id.liQingkongliaotian).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActionSheetActivity.class);
				ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
	    		// Single action with id 1000. onActivityResult starts the clear task only when the
	    		// sheet returns "selected" equal to this same id.
	    		actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
	    		
	    		it.putParcelableArrayListExtra("actionList", actionList);
	    		it.putExtra("actionList", actionList);
	    		// The list is put twice under the same key "actionList", so the second put
	    		// replaces the first in the extras.
	    		startActivityForResult(it, 421);
			}
		});
		
		//Tou su
		findViewById(R.id.liTousu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The report page receives only the user index.
				Intent it = new Intent(mContext, reportActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});
		//Shanchu haoyou
		findViewById(R.id.btnShanchuHaoyou).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Removal needs explicit confirmation: only the positive button starts
				// TaskShanchuPengyou, the negative button does nothing, and the dialog cannot be
				// cancelled by tapping outside.
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
				alert_confirm.setTitle(getString(R.string.label_tishi));
				alert_confirm.setMessage(getString(R.string.msg_niyaoquedingshanchu_haoyouma))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.label_queding),
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		        					new TaskShanchuPengyou().execute(); 
		                        }
		                    })
		            .setNegativeButton(getString(R.string.label_quxiao),
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        }
		                    });
		            AlertDialog alert = alert_confirm.create();
		            alert.show();
				}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Same branching as the back button in the title bar. super.onBackPressed still runs after
		// either branch.
		if (m_bChanged) {
			returnResult(RETURN_RESULT);
		} else {
			finish();
		}
		super.onBackPressed();
	}
	//type for return result
	private void returnResult(int nType) {
		Intent it = new Intent();
		it.putExtra("IT_KEY_RETURN_RESULT_TYPE", nType);
		// Uses jObjInfo, which setBeizhu, setPingbi and setBurangkanPengyouquan keep in step with
		// the screen, so the caller receives the edited fields under IT_KEY_1.
		it.putExtra("IT_KEY_1", jObjInfo.toJSONString());
		setResult(RESULT_OK, it);
		finish();
	}
	
	/**
	 * Order matters: jObjInfo must be parsed before setPingbi, setBeizhu and
	 * setBurangkanPengyouquan, because each of them writes back into it. Any exception, such as a
	 * null or malformed string, skips every step after the failing one, leaving later views empty
	 * and their switches at their default state.
	 */
	private void setDetailInfo() {
		try {
			// A null or unparsable string leaves jObjInfo null, and the first getIntValue call
			// then throws into the catch below.
			jObjInfo = (JSONObject) JSONObject.parse(m_strJsonInfo);
			
			m_bFriend = jObjInfo.getIntValue("isMsgFriend") == 1 ? true : false;
			m_bPingbi = jObjInfo.getIntValue("isBlack") == 1 ? true : false;
			// Example: isBlack 1 sets m_bPingbi true, and setPingbi shows icon_switch_on and
			// writes isBlack 1 back unchanged.
			setPingbi();
			
			((TextView)findViewById(R.id.tvNickName)).setText(jObjInfo.getString("userName"));
			setBeizhu(jObjInfo.getString("friendComment"));
			((TextView)findViewById(R.id.tvNianling)).setText(""+Utils.getAgeFromMili(jObjInfo.getLongValue("userBirthday")));
			((TextView)findViewById(R.id.tvShengri)).setText(""+Utils.getDateYYYYMMDDFromLong(jObjInfo.getLongValue("userBirthday")));
			((TextView)findViewById(R.id.tvXingzuo)).setText(jObjInfo.getString("constellationName"));
			((TextView)findViewById(R.id.tvQianming)).setText(jObjInfo.getString("userSign"));
			((TextView)findViewById(R.id.tvHangye)).setText(jObjInfo.getString("industryName"));
			
			m_bBurangKanPengyouquan = jObjInfo.getIntValue("isShowMe") == 1 ? true : false;
			setBurangkanPengyouquan();
			
			// This state comes from local storage keyed by the user index, not from the JSON.
			m_bMiantiMoshi = UtilsMe.isSetMiantiFalseByUserIdx(mContext, m_lIdx);
			setMiantiMoshi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the field, the label and the JSON together, so all three always hold the same
	 * comment after a call.
	 */
	private void setBeizhu(String strBeizhu) {
		m_strBeizhu = strBeizhu;
		((TextView)findViewById(R.id.tvBeizhu)).setText(strBeizhu);
		
		jObjInfo.put("friendComment", strBeizhu);
	}
	
	/**
	 * Draws the switch from the flag and keeps isShowMe in jObjInfo as 1 or 0 to match.
	 */
	private void setBurangkanPengyouquan() {
		if (m_bBurangKanPengyouquan) {
			((ImageView)findViewById(R.id.ivKanPenyouquan)).setImageResource(R.drawable.icon_switch_on);
			jObjInfo.put("isShowMe", 1);
		}
		else {
			((ImageView)findViewById(R.id.ivKanPenyouquan)).setImageResource(R.drawable.icon_switch_off);
			jObjInfo.put("isShowMe", 0);
		}
	}
	
	/**
	 * Same pattern as setBurangkanPengyouquan, for the isBlack field.
	 */
	private void setPingbi() {
		if (m_bPingbi) {
			((ImageView)findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_on);
			jObjInfo.put("isBlack", 1);
		}
		else {
			((ImageView)findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_off);
			jObjInfo.put("isBlack", 0);
		}
	}
	
	/**
	 * Unlike the other setters, this one writes nothing into jObjInfo. It saves the choice through
	 * UtilsMe for this user index, which setDetailInfo reads back on the next visit.
	 */
	private void setMiantiMoshi() {
		if (m_bMiantiMoshi) {
			((ImageView)findViewById(R.id.ivMiantiMoshi)).setImageResource(R.drawable.icon_switch_on);
			UtilsMe.setMiantimoshiYonghu(mContext, m_lIdx, true);
		}
		else {
			((ImageView)findViewById(R.id.ivMiantiMoshi)).setImageResource(R.drawable.icon_switch_off);
			UtilsMe.setMiantimoshiYonghu(mContext, m_lIdx, false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored entirely, including the super call.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_BEIZHU) {
				if (data == null) 
					return;
				// The new text is stored before the request so that TaskSetBeizhu can send it. The
				// label and jObjInfo change only when the server returns "1".
				m_strBeizhu = data.getStringExtra("IT_KEY_1");
				new TaskSetBeizhu().execute();
			} else if (requestCode == 421) {
				//Qingkong liaotian
				if (data.getIntExtra("selected", 0) == 1000) {
					new TaskQingkongliaotian().execute();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Sends the comment in m_strBeizhu. On success it commits the comment through setBeizhu and
	 * marks the page changed.
	 */
	private class TaskSetBeizhu extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";
		
        @Override
        protected void onPreExecute() {
        	showProgDlg(false);
        	
        	m_paramList = new ArrayList<NameValuePair>();
        	// Every request carries the session token, a value read from secure preferences and
        	// the friend index. Only the last parameter differs between tasks.
        	m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
        	m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
        	m_paramList.add(new BasicNameValuePair("friendIdx", ""+m_lIdx));
        	m_paramList.add(new BasicNameValuePair("comment", m_strBeizhu));
        	
        	m_bIsFailed = false;
        }
        
        @Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs off the UI thread. Any exception marks the task failed, and onPostExecute
				// then shows the network error instead of parsing.
				m_strRep = Utils.postHttpSSL(mContext, 
						"http://www.chat-server.example:8080/YAChatManage/clientAPI/setMsgFriendComment", 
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
            hideProgDlg();
            // The dialog is always hidden first, so every exit path below leaves the screen
            // interactive.
            if (m_bIsFailed) {
            	shortToast(mContext, getResources().getString(R.string.result_error_network));
            	return;
            }
            try {
            	JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
            	// Result codes are compared as strings. A code outside "1", "-1", "-102", "-103"
            	// and "-104" produces no message. A missing "result" key makes getString return
            	// null, so equals throws and the server-error toast is shown.
            	if (jsonParam.getString("result").equals("1")) {
            		setBeizhu(m_strBeizhu);
            		m_bChanged = true;
            	} else if (jsonParam.getString("result").equals("-1")) {
            		shortToast(mContext, getResources().getString(R.string.result_error_param)); 
            	} else if (jsonParam.getString("result").equals("-103")) {
            		shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
            		// Codes -103, -102 and -104 each show their own message and then call
            		// MyUtil.processLogout; -1 only shows the parameter error.
            		MyUtil.processLogout(mContext);
            	} else if (jsonParam.getString("result").equals("-102")) {
            		shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
            		MyUtil.processLogout(mContext);
            	} else if (jsonParam.getString("result").equals("-104")) {
            		shortToast(mContext, getResources().getString(R.string.result_error_other));
            		MyUtil.processLogout(mContext);
            	}
            } catch (Exception e) {
				shortToast(mContext, getResources().getString(R.string.result_error_server));
            	e.printStackTrace();
            }
        }
	}
	
	/**
	 * Requests the opposite of the current isShowMe state. Example: with m_bBurangKanPengyouquan
	 * false it sends "1", and on a "1" reply the flag becomes true and jObjInfo gets isShowMe 1.
	 */
	private class TaskBurangkanPengyouquan extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";
		
        @Override
        protected void onPreExecute() {
        	showProgDlg(false);
        	
        	m_paramList = new ArrayList<NameValuePair>();
        	m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
        	m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
        	m_paramList.add(new BasicNameValuePair("friendIdx", ""+m_lIdx));
        	// Sends the inverted value, because the displayed state must change only after the
        	// server accepts it.
        	m_paramList.add(new BasicNameValuePair("isShowMe", m_bBurangKanPengyouquan ? "0" : "1"));
        	
        	m_bIsFailed = false;
        }
        
        @Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, 
						"http://www.chat-server.example:8080/YAChatManage/clientAPI/setShowMeAction", 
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
            hideProgDlg();
            if (m_bIsFailed) {
            	shortToast(mContext, getResources().getString(R.string.result_error_network));
            	return;
            }
            try {
            	JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
            	if (jsonParam.getString("result").equals("1")) {
            		// The flip happens here rather than in the click handler, so a failed or
            		// rejected request leaves the switch as it was.
            		m_bBurangKanPengyouquan = !m_bBurangKanPengyouquan;
            		setBurangkanPengyouquan();
            		m_bChanged = true;
            	} else if (jsonParam.getString("result").equals("-1")) {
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
            } catch (Exception e) {
				shortToast(mContext, getResources().getString(R.string.result_error_server));
            	e.printStackTrace();
            }
        }
	}
	
	/**
	 * Same flow as TaskBurangkanPengyouquan, for the isBlack flag and setPingbi.
	 */
	private class TaskPingbi extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";
		
        @Override
        protected void onPreExecute() {
        	showProgDlg(false);
        	
        	m_paramList = new ArrayList<NameValuePair>();
        	m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
        	m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
        	m_paramList.add(new BasicNameValuePair("friendIdx", ""+m_lIdx));
        	// With m_bPingbi true this sends "0"; the flag flips only on a "1" reply.
        	m_paramList.add(new BasicNameValuePair("isBlack", m_bPingbi ? "0" : "1"));
        	
        	m_bIsFailed = false;
        }
        
        @Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, 
						"http://www.chat-server.example:8080/YAChatManage/clientAPI/setMsgFriendBlack", 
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
            hideProgDlg();
            if (m_bIsFailed) {
            	shortToast(mContext, getResources().getString(R.string.result_error_network));
            	return;
            }
            try {
            	JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
            	if (jsonParam.getString("result").equals("1")) {
            		m_bPingbi = !m_bPingbi;
            		setPingbi();
            		m_bChanged = true;
            	} else if (jsonParam.getString("result").equals("-1")) {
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
            } catch (Exception e) {
				shortToast(mContext, getResources().getString(R.string.result_error_server));
            	e.printStackTrace();
            }
        }
	}
	
	/**
	 * Clears the chat history with this user on the server. On success it repeats clearChatLog's
	 * local database steps and also broadcasts RedrawChatMessage, which clearChatLog does not. It
	 * does not set m_bChanged.
	 */
	private class TaskQingkongliaotian extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";
		
        @Override
        protected void onPreExecute() {
        	showProgDlg(false);
        	
        	m_paramList = new ArrayList<NameValuePair>();
        	m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
        	m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
        	m_paramList.add(new BasicNameValuePair("friendIdx", ""+m_lIdx));
        	// chatType 1 is used here and in the local database and NewsItem calls below, so all
        	// of them refer to the same kind of chat.
        	m_paramList.add(new BasicNameValuePair("chatType", ""+1));
        	
        	m_bIsFailed = false;
        }
        
        @Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, 
						"http://www.chat-server.example:8080/YAChatManage/clientAPI/setFriendChatNoAll", 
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
            hideProgDlg();
            if (m_bIsFailed) {
            	shortToast(mContext, getResources().getString(R.string.result_error_network));
            	return;
            }
            try {
            	JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
            	if (jsonParam.getString("result").equals("1")) {
            		shortToast(mContext, getResources().getString(R.string.msg_qingkong_chenggong));
            		
            		// These are the same two DBUtil calls as in clearChatLog, with the same
            		// arguments.
            		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, null, 1);
        			DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, 1, true);
        			
        			Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
        			mContext.sendBroadcast(it);
        			
        			// The NewsItem carries only targetIdx and chatType, which are enough for
        			// receivers of RedrawChatMessage to find the chat to redraw.
        			NewsItem item = new NewsItem();
        			item.targetIdx = m_lIdx;
        			item.chatType = 1;
        			it = new Intent("com.elvorio.sqms.action.RedrawChatMessage");
        			it.putExtra("newsItem", item);
        			mContext.sendBroadcast(it);
            	} else if (jsonParam.getString("result").equals("-1")) {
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
            } catch (Exception e) {
				shortToast(mContext, getResources().getString(R.string.result_error_server));
            	e.printStackTrace();
            }
        }
	}
	
	/**
	 * Removes the friend on the server. On success it clears local history, signals an open chat
	 * window for this user, asks the friend list to refresh, and returns RETURN_SHANCHU_HAOYOU.
	 */
	private class TaskShanchuPengyou extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";
		
        @Override
        protected void onPreExecute() {
        	showProgDlg(false);
        	
        	m_paramList = new ArrayList<NameValuePair>();
        	m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
        	m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
        	m_paramList.add(new BasicNameValuePair("friendIdx", ""+m_lIdx));
        	
        	m_bIsFailed = false;
        }
        
        @Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, 
						"http://www.chat-server.example:8080/YAChatManage/clientAPI/removeMyMsgFriend", 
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
            hideProgDlg();
            if (m_bIsFailed) {
            	shortToast(mContext, getResources().getString(R.string.result_error_network));
            	return;
            }
            try {
            	JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
            	if (jsonParam.getString("result").equals("1")) {
            		shortToast(mContext, getResources().getString(R.string.msg_shanchu_chenggong));
            		// Local cleanup runs before returnResult, because returnResult finishes the
            		// activity.
            		clearChatLog();
            		closeChatWindow();
            		
            		// Unlike the global broadcasts in clearChatLog, this one goes through
            		// LocalBroadcastManager, so only receivers registered with it see it.
            		Intent it1 = new Intent("com.elvorio.sqms.broadcast.haoyou_liebiao_refresh");
        			LocalBroadcastManager.getInstance(mContext).sendBroadcast(it1);
            		
            		// The removal result is returned whether or not m_bChanged is set, and it
            		// carries the current jObjInfo.
            		returnResult(RETURN_SHANCHU_HAOYOU);
            	} else if (jsonParam.getString("result").equals("-1")) {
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
            } catch (Exception e) {
				shortToast(mContext, getResources().getString(R.string.result_error_server));
            	e.printStackTrace();
            }
        }
	}
	
	/**
	 * Clears the stored messages for this user, updates the matching news item, then broadcasts
	 * RedrawMessageCount so message counts are redrawn. No RedrawChatMessage broadcast is sent
	 * here.
	 */
	void clearChatLog() {
		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, null, 1);
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, 1, true);
		
		Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
		mContext.sendBroadcast(it);
	}
	
	/**
	 * Sends message 502 to the chat window's handler only when a chat window exists, its item is
	 * not a group chat (isGroup 0), and its target is this user. Otherwise it does nothing.
	 */
	void closeChatWindow() {
		if (myglobal.chatWindow != null 
				&& myglobal.chat_item != null
				&& myglobal.chat_item.isGroup == 0
				&& myglobal.chat_item.targetIdx == m_lIdx) {
			MyUtil.gotoHandler(502, 0, null,
							myglobal.chatWindow.handler);
		}
	}
	
	/**
	 * Empty override required by the base class; every click in this page is handled by the
	 * listeners set up in initView.
	 */
	@Override
    public void onClick(View v) {
	}
	
	// Closes this page when the matching user's pages are asked to close
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent or any other action is ignored. A close request finishes the page only
			// when its IT_KEY_IDX matches m_lIdx, and a missing extra reads as 0.
			if (intent == null)
				return;
			String action = intent.getAction();
			if ("com.elvorio.sqms.broadcast.yonghu_haoyou_page_close".equals(action)) {
				long lUserCloseIdx = intent.getLongExtra("IT_KEY_IDX", 0);
				if (m_lIdx == lUserCloseIdx) {
					finish();
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Undoes the delayed registration made in onCreate, so the receiver does not keep a
		// reference to this finished activity.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
