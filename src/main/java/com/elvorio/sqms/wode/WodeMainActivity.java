/*
 * Serves as the user's home tab, linking to the profile, QR code, friend circle, settings,
 * address, about and share pages, and switching the app language. On each onResume it repaints the
 * user summary and language label, shows the badge count stored locally, then starts
 * TaskGetNewCnt. That task fetches a new count from the server, stores it and repaints the badge,
 * or logs the user out on certain error codes. A language change updates the app's Resources
 * configuration, saves the choice and restarts MainActivity in a fresh task so all screens are
 * rebuilt.
 */
package com.elvorio.sqms.wode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MainActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.deliveryAddressActivity;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.pengyouqun.PengyouquanMainActivity;
import com.elvorio.sqms.webviewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;

public class WodeMainActivity extends MyBaseActivity2 {
    
	TextView tvCurLang, tvName, tvMobile, tvTag;
	ImageView ivPhoto;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_main);        
        
        initView();
    }
    
    void initView() {
    	// The back button is hidden, and onKeyDown also consumes the back key, so this screen is
    	// not closed by going back.
    	findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
    	
    	((TextView) findViewById(R.id.tvTitle)).setText(R.string.tab_wode);		
    	
    	tvName = (TextView) findViewById(R.id.tvName);
    	tvMobile = (TextView)findViewById(R.id.tvMobile);
    	tvTag = (TextView)findViewById(R.id.tvTag);    	
    	tvCurLang = (TextView)findViewById(R.id.tvCurLang);
    	ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
    	
    	findViewById(R.id.llUserInfo).setOnClickListener(this);
    	findViewById(R.id.llWodeQr).setOnClickListener(this);
    	findViewById(R.id.llSpMatter).setOnClickListener(this);
    	findViewById(R.id.llFriend).setOnClickListener(this);
    	findViewById(R.id.llSetting).setOnClickListener(this);
    	findViewById(R.id.llAddress).setOnClickListener(this);
    	findViewById(R.id.llSelLang).setOnClickListener(this);    	
    	findViewById(R.id.llFav).setOnClickListener(this);
    	findViewById(R.id.llShareFriend).setOnClickListener(this);    	
    }
    
    void initData() {
    	// The portrait is requested with true here, while the profile screen passes false for the
    	// same user.
    	showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), true), ivPhoto, optionsPortrait, 0);
    	tvName.setText(myglobal.user.getUserName());
    	String strPhoneNum;
    	if (myglobal.user.getSecurity() == 1)
    		strPhoneNum = MyUtil.getEncriptPhone(myglobal.user.getUserPhone());
    	else
    		strPhoneNum = myglobal.user.getUserPhone();
    	// Unlike the profile screen, the number is shown without the "+86 " prefix.
    	tvMobile.setText(strPhoneNum);
    	if (MyUtil.isValid(myglobal.user.getUserSign())) {
    		tvTag.setVisibility(View.VISIBLE);
    		tvTag.setText(myglobal.user.getUserSign());
    	}
    	else {
    		tvTag.setVisibility(View.INVISIBLE);
    	}
    }
    
	@Override
    protected void onResume() {
    	super.onResume();
    	initData();
    	setCurLanguage();
    	// The stored badge is shown immediately, so the count from the previous fetch is visible
    	// until the new request finishes.
    	setBadgeCntView();
    	
    	new TaskGetNewCnt().execute();
    }
	
    private void setCurLanguage() {
    	// Any stored value other than "zh" is labelled English.
    	if (UtilsMe.getLanguage(mContext).equals("zh"))
    		((TextView) findViewById(R.id.tvCurLang)).setText("简体中文");
    	else
    		((TextView) findViewById(R.id.tvCurLang)).setText("English");
    }
    
    @SuppressLint("NewApi")
	private void changeLanguage() {
		String[] _lst = { "简体中文", "English" };
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
		dlg.setTitle(getString(R.string.label_yuyin));
		dlg.setItems(_lst, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) // 中文
				{
					// Picking the language already in use does nothing, so the app is not
					// restarted needlessly.
					if (!UtilsMe.getLanguage(mContext).equals("zh")) {
						showLanguage("zh");
					}
				}
				else // 英文
				{
					if (!UtilsMe.getLanguage(mContext).equals("en")) {
						showLanguage("en");
					}
				}
			}
		});
		dlg.show();
	}
    
    private void showLanguage(String language)
	{
		Resources resources = getResources();// 获得res资源对象   
        Configuration config = resources.getConfiguration();// 获得设置对象   
        DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。   
        
		if (language.equals("zh"))
			config.locale = Locale.SIMPLIFIED_CHINESE;// 简体中文   
		else
			config.locale = Locale.ENGLISH;// 英文   
        // Changes the locale on the shared Resources configuration; already-created views keep
        // their text until they are rebuilt, hence freshView.
        resources.updateConfiguration(config, dm);   
        
        // The choice is saved so setCurLanguage and later launches read the same value.
        UtilsMe.setLanguage(mContext, language);
        setCurLanguage();
        freshView();
	}
    
    private void freshView() {
		Intent intent = new Intent(this, MainActivity.class);   
		// Clearing the task destroys every open activity, including this one, so all screens are
		// created again under the new locale.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK); //新任务,清除之前任务 
		intent.putExtra("IT_KEY_1", 3);
		startActivity(intent);
	}
    
    private void setBadgeCntView() {
    	int nCnt = UtilsMe.getPengyouquanBadge(mContext);
    	TextView tvPqBadge = (TextView)findViewById(R.id.tvPqBadge);
    	if (nCnt < 1)
    		tvPqBadge.setVisibility(View.GONE);
    	else {
    		tvPqBadge.setVisibility(View.VISIBLE);
    		// The count is capped for display, e.g. 150 shows as "99"; 0 or less hides the badge.
    		tvPqBadge.setText("" + (nCnt > 99 ? 99 : nCnt));
    	}
    }
    
	@Override
	public void onClick(View v) {
		Intent it = null;
		
		switch(v.getId()) {
		case R.id.llUserInfo:
			it = new Intent(this, WodeInfoActivity.class);
			startActivity(it);
			break;

		case R.id.llFriend:
			it = new Intent(this, PengyouquanMainActivity.class);
			startActivity(it);
			break;

		case R.id.llWodeQr:
			it = new Intent(this, WodeQrActivity.class);
			startActivity(it);
			break;
			
		case R.id.llSpMatter:
			it = new Intent(this, WodeSpListActivity.class);
			startActivity(it);
			break;
		
		case R.id.llSetting:
			it = new Intent(this, WodeSettingActivity.class);
			startActivity(it);
			break;

		case R.id.llAddress:
			startActivity(new Intent(this, deliveryAddressActivity.class));
			break;

		case R.id.llSelLang:
			changeLanguage();
			break;
			
		case R.id.llFav:
			it = new Intent(this, WodeAboutUsActivity.class);
			startActivity(it);
			break;

		case R.id.llShareFriend:
			it = new Intent(mContext, webviewActivity.class);
			// Opens the download page in the in-app web view, with customer_id added as a query
			// parameter.
			String strUrl = String.format("%s?customer_id=%s", "http://www.app-server.example:8080/YAChatManage/App/download", "41");
			it.putExtra("page_url", strUrl);
			it.putExtra("title", getString(R.string.label_weisanyun));
			it.putExtra("hideFunc", false);
			startActivity(it);
			break;
			
			}		
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back on key-down returns false without reaching super, so the default back handling does
    	// not run here.
    	if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
    		return false;
    	} else { 
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
    /**
	 * 类名称：TaskGetNewCnt<br>
	 * 类描述：获得朋友圈新数量线程
	 */
	private class TaskGetNewCnt extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		/**
		 * Reset in onPreExecute, so a failure from an earlier run does not carry over.
		 */
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the token and install id are read
			// from the current user state.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_bIsFailed = false;
		}

		@Override
    	protected Void doInBackground(Void... params) {
			try {
				// Any exception, including a network error, only sets the failure flag;
				// onPostExecute then does nothing.
				m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/getCommentCount", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
    		return null;
    	}

		@Override
    	protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			if (m_bIsFailed)
				return;
			
			try {
				// The reply's "result" field selects the branch; unknown values and parse errors
				// are caught and ignored.
				JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
				if (jsonParam.getString("result").equals("1")) {
					int nCnt = jsonParam.getIntValue("count");
					// The new count is saved first, so setBadgeCntView, which reads the stored
					// value, shows it.
					UtilsMe.setPengyouquanBadge(mContext, nCnt);
					setBadgeCntView();
				} else if (jsonParam.getString("result").equals("-1")) {
					// Need not process
				} else if (jsonParam.getString("result").equals("-103")) {
					shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
					// Error codes -103, -102 and -104 each show their own message and then log the
					// user out; -1 is ignored.
					MyUtil.processLogout(mContext);
				} else if (jsonParam.getString("result").equals("-102")) {
					shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
					MyUtil.processLogout(mContext);
				} else if (jsonParam.getString("result").equals("-104")) {
					shortToast(mContext, getResources().getString(R.string.result_error_other));
					MyUtil.processLogout(mContext);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
