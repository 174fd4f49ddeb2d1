/*
 * Startup screen that picks either a first-run welcome pager or a plain splash, then sends the
 * user to login or into the app. On a normal launch it seeds the app database from assets, starts
 * push, and, if a stored phone and password exist, posts a login whose reply reaches handler. An
 * online success or an offline local-database match both run TaskGetTabInfo, which stores menu
 * data and opens the notice screen or the main screen. Missing credentials or failures end in
 * gotoLogin, which reveals the login and register buttons. Meanwhile TaskGonggaoInfo refreshes a
 * cached notice image, and a local broadcast receiver closes this screen once login succeeds.
 */
package com.elvorio.sqms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.Macro;
import com.elvorio.sqms.items.UserItem;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.GalleryNavigator;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.db.DBUtil;

public class splashActivity extends MyBaseActivity implements View.OnClickListener {

	MyGlobal myglobal=null;
	GalleryNavigator navi = null;
		
	boolean flag = false;
	boolean isFinish = false;
	/**
	 * Result of MyUtil.isStartNewVersion; 0 means a normal launch, and any other value shows the
	 * welcome pager and makes copyDB overwrite the database.
	 */
	int isStartNewVersion = 0;

	Context mContext;
	boolean isClickedStart = false;
	
	ViewPager pagerWelcome;
	AdpWelcome adpWelcome;
	
	/**
	 * Four welcome pages: the third carries the start button, and swiping onto the fourth also
	 * counts as finishing the tour.
	 */
	final int[] welcome_ids = new int[] { 
			R.drawable.bg_welcome1, R.drawable.bg_welcome2,
			R.drawable.bg_welcome3, R.drawable.bg_welcome4
	};
		
	/**
	 * Read from the launching intent; 0 (also the default when absent) runs the full startup, and
	 * any other value goes straight to the login buttons.
	 */
	int call_type=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		myglobal = (MyGlobal) getApplicationContext();
		mContext = this;
		
		// Storage and screen size are stored first so later layout code and UtilsMe helpers can
		// read them.
		UtilsMe.initStorage();
		UtilsMe.setScreenW(mContext, Utils.getScreenWidth(this));
		UtilsMe.setScreenH(mContext, Utils.getScreenHeight(this));

		String lang = UtilsMe.getLanguage(this);
		setLanguage(lang);

		// Fills myglobal.user from saved login data; the credential check below depends on it.
		MyUtil.loadLoginInfo(this);
		
		call_type = getIntent().getIntExtra("call_type", 0);
					
		// Written only when no value is stored, so it keeps the time of the first launch.
		String installTime = MyUtil.getStringPreferences(mContext, "installTime");		
		if (MyUtil.isEmpty(installTime)) {			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			installTime = format.format(new Date());		    		
    		MyUtil.putStringPreferences(mContext, "installTime", installTime);    		
		}

		if (call_type == 0) {
			isStartNewVersion = MyUtil.isStartNewVersion(mContext);
			
			if (isStartNewVersion == 0) {
				adjustMark();
				
				findViewById(R.id.pagerWelcome).setVisibility(View.GONE);
				findViewById(R.id.navi).setVisibility(View.GONE);
				
				findViewById(R.id.llSplash).setVisibility(View.VISIBLE);			
			}
			else {
				pagerWelcome = (ViewPager) findViewById(R.id.pagerWelcome);	
				navi = (GalleryNavigator) findViewById(R.id.navi);
				
				adpWelcome = new AdpWelcome(mContext);			
				pagerWelcome.setAdapter(adpWelcome);
				pagerWelcome.setOnPageChangeListener(new pageListener());
				pagerWelcome.setVisibility(View.VISIBLE);						
				
				navi.setVisibility(View.VISIBLE);			
				// Only three dots are drawn, because reaching the fourth page leaves the pager for
				// the login buttons.
				navi.setSize(welcome_ids.length - 1);
				navi.setSPACING(MyUtil.convertDipToPixels(mContext, 10));
				navi.setRADIUS(MyUtil.convertDipToPixels(mContext, 6));			
			
				findViewById(R.id.llSplash).setVisibility(View.GONE);			
			}				
			
			// Must run after isStartNewVersion is set, since copyDB reads it to decide whether to
			// overwrite.
			copyDB();
				
			//getui init
			PushManager.getInstance().initialize(this.getApplicationContext());
					
			if (isStartNewVersion == 0) {
				
				// No stored credentials: show the login buttons after a 2 second splash.
				if (MyUtil.isEmpty(myglobal.user.getUserPhone()) || MyUtil.isEmpty(myglobal.user.getUserPassword())) {					
					new Handler().postDelayed(new Runnable() {
	    				public void run() {
	    					gotoLogin();
	    				}
	    			}, 2000);						
				}
				else {	
					if (MyUtil.canConnect(mContext, false)) {
						MyHttpConnection con = new MyHttpConnection();				
						RequestParams params = new RequestParams();				
						params.put("phone",		myglobal.user.getUserPhone());
						params.put("pass",		myglobal.user.getUserPassword());
						params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
						params.put("platformId", "41");
						// Request type 1 comes back as msg type 1 in handler, which branches on
						// it.
						con.post(this, 1, params, handler);
					}
					else {
						// Without a connection the stored credentials are checked against the
						// local database instead.
						gotoDBLogin();
					}							
				}
			}								
			
			// Started on every normal launch, whether the welcome pager or the splash is shown.
			this.startDaemonAlarmService();				
		}
		else {			
			adjustMark();
			
			gotoLogin();						
		}		    
		
		IntentFilter myIntentFilter = new IntentFilter();		
		myIntentFilter.addAction("com.elvorio.sqms.action.LoginSuccess");	
				
		// Registered in both branches and unregistered in onDestroy.
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
		
		// Runs on every launch so that a later visit can find the downloaded notice image.
		new TaskGonggaoInfo().execute();
	}
			
	MyBroadcastReceiver myReceiver;
			
	/**
	 * "zh" selects Simplified Chinese; any other code falls back to English.
	 */
	private void setLanguage(String language) {

		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		if (language.equals("zh"))
			config.locale = Locale.SIMPLIFIED_CHINESE;
		else
			config.locale = Locale.ENGLISH;
		resources.updateConfiguration(config, dm);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sizes the logo from the screen: with width 1080, width = 388 and height = 388*189/270 = 271
	 * (integer division keeps the 270:189 ratio), and with height 1920 the top margin is 384.
	 */
	void adjustMark() {
		ImageView ivMark = (ImageView) findViewById(R.id.ivMark);
		int width = (int) (myglobal.SCR_WIDTH * 0.36);
		int height = width * 189 / 270;
		int top = (int) (myglobal.SCR_HEIGHT * 0.2);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivMark.getLayoutParams();
		params.width = width;
		params.height = height;
		params.topMargin = top;
		ivMark.setLayoutParams(params);
	}
			
	/**
	 * A downloaded notice image on disk routes through GonggaoActivity first; either way finish()
	 * drops the splash from the back stack.
	 */
	void goMainActivity() {		
		File fGonggao = new File(UtilsMe.getGonggaoFilePath(false));
		if (fGonggao.exists()) {
			Intent it = new Intent(this, GonggaoActivity.class);
			startActivity(it);		
			finish();		
		}
		else {
			Intent it = new Intent(this, MainActivity.class);
			startActivity(it);		
			finish();		
		}
	}
	
			
	/**
	 * Switches the screen to its login state: hides the pager and dots, shows the splash, and
	 * wires the buttons, so it is safe to reach from any path. The bottom margin is 16% of screen
	 * width, e.g. 1080 gives 172.
	 */
	void gotoLogin() {
		findViewById(R.id.pagerWelcome).setVisibility(View.GONE);
		findViewById(R.id.navi).setVisibility(View.GONE);
		
		findViewById(R.id.llSplash).setVisibility(View.VISIBLE);
		
		LinearLayout llButtonGroup = (LinearLayout) findViewById(R.id.llButtonGroup);
		llButtonGroup.setVisibility(View.VISIBLE);
		
		int bottom = (int) (myglobal.SCR_WIDTH * 0.16);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llButtonGroup.getLayoutParams();
		params.bottomMargin = bottom;
		llButtonGroup.setLayoutParams(params);		
		
		findViewById(R.id.txAgreement).setOnClickListener(this);
		findViewById(R.id.btnRegister).setOnClickListener(this);
		findViewById(R.id.btnLogin).setOnClickListener(this);
	}
		
	
	/**
	 * Offline login: a local database row matching the stored phone and password replaces
	 * myglobal.user and is saved before the tab info fetch runs 1 second later; no match shows the
	 * login buttons after 1.5 seconds.
	 */
	void gotoDBLogin() {	
		
		UserItem userItem = DBUtil.getUserInfo(mContext, myglobal.user.getUserPhone(), myglobal.user.getUserPassword());
		
		if (userItem != null) {			
			myglobal.user = userItem;
			MyUtil.saveUserInfo(mContext);
			
			new Handler().postDelayed(new Runnable() {
				public void run() {	
					new TaskGetTabInfo().execute();
				}
			}, 1000);			
		}
		else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					gotoLogin();
				}
			}, 1500);
		}
	}
	
				
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			{
				Intent it = new Intent(mContext, loginActivity.class);
				startActivity(it);
			}
			break;
		case R.id.btnRegister:
			{
				// Register first shows the agreement page, with the "xieyi" flag set; the
				// agreement link below opens the same page without it.
				Intent it = new Intent(mContext, webviewActivity.class);
				String linkPath = "http://www.app-server.example:8080/YAChatManage/resources/app_agreement.html";
				it.putExtra("page_url", linkPath);
				it.putExtra("xieyi", true);		
				startActivity(it);
			}
			break;
		case R.id.txAgreement:
			{
				Intent it = new Intent(mContext, webviewActivity.class);
				String linkPath = "http://www.app-server.example:8080/YAChatManage/resources/app_agreement.html";
				it.putExtra("page_url", linkPath);
				startActivity(it);
			}
			break;
		case R.id.tvWelcomeStart:
		{
			// Records the current version before leaving the tour, the same step onPageSelected
			// takes on the last page.
			MyUtil.saveCurrentVersion(mContext);
			gotoLogin();
		}
			break;
		default:
			break;			
		}
	}
		
	public Handler handler = new Handler() {
	   
		// Receives connection results: state 1 is treated as a network failure, and any other
		// state is replaced by 0 when the content parses to a JSON object, or by 2 when it is null
		// or fails to parse.
		public void handleMessage(Message msg) {
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");			

			// Guards against a reply arriving once the context field is cleared.
			if (mContext==null) return;
			
			JSONObject jsContentObj= null;						
			if (state!=1) {
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null)			state= 0;
					else										state= 2;
				} catch (Exception e) {
					state= 2;
				}
			}
		
			switch (type) {
			case 1: // login
				
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();		
					gotoDBLogin();					
				}
				else if (state == 2) { // json message parse failed
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();	
					gotoLogin();
				}
				else if (state ==0) {
					// A "result" of "1" means login succeeded; any other value, including a
					// missing one, shows the server's "msg" and returns to the login buttons.
					String result = jsContentObj.getString("result");
					
					if (result!=null && result.equals("1")) {
						// The server's userInfo is copied into the shared user, then saved to
						// preferences and to the local database, so a later offline gotoDBLogin
						// can match it.
						myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
						
						MyUtil.saveUserInfo(mContext);
						DBUtil.updateUser(mContext, myglobal.user, true);						
						
						new Handler().postDelayed(new Runnable() {
							public void run() {	
								
								new TaskGetTabInfo().execute();							
							}
		    			}, 1000);							
					}				
					else {
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						gotoLogin();					
					}
				}
				break;
			
			default:
				break;
			}
		}
	};
		
	
	private class pageListener implements ViewPager.OnPageChangeListener {
				
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			
			// Landing on the last index (3) ends the tour; earlier pages only move the dot
			// indicator.
			if (position==welcome_ids.length-1) {
				MyUtil.saveCurrentVersion(mContext);	
				gotoLogin();				
			}			
			else {
				navi.setPosition(position);
				navi.invalidate();
			}
		}
	
	}
	
	/**
	 * Builds each welcome page from lyt_welcome on demand; the pager keeps the returned view as
	 * its key.
	 */
	public class AdpWelcome extends PagerAdapter {
		Context ctx;
				
		public AdpWelcome(Context context) {
			ctx = context;
		}
				
		@Override
		public int getCount() {
			
			return welcome_ids.length;
		}
						
		@Override
		public Object instantiateItem(ViewGroup container, int position) {		
			
			View welcomeView = LayoutInflater.from(ctx).inflate(R.layout.lyt_welcome, null);
						
			((ImageView) welcomeView.findViewById(R.id.ivMain)).setImageResource(welcome_ids[position]);		
			
			// With four images this is index 2, the only page that shows the start section and
			// routes its tap to onClick.
			if (position==welcome_ids.length-2) {
				welcomeView.findViewById(R.id.secStart).setVisibility(View.VISIBLE);
				welcomeView.findViewById(R.id.tvWelcomeStart).setOnClickListener(splashActivity.this);
			}
			else {
				welcomeView.findViewById(R.id.secStart).setVisibility(View.GONE);				
			}
						
			container.addView(welcomeView);
						
			return welcomeView;
		}
		
		@Override
		public void notifyDataSetChanged() {
	        super.notifyDataSetChanged();
	    }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity with the key is enough.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			
			// Pairs with the addView in instantiateItem so pages the pager discards leave the
			// container.
			container.removeView((View) view);
		}
	}
	
	// copy DB to Application DB
	public void copyDB() {		
		
		// Drops the last five characters, the "files" directory name, so the sibling databases
		// directory exists before the copy.
		String p = this.getFilesDir().getAbsolutePath();
		File dir1 = new File(p.substring(0, p.length() - 5) + "/databases/");
		if (!dir1.exists()) {
			dir1.mkdirs();
		}
		
		AssetManager assetManager = this.getResources().getAssets();
		File outfile = getDatabasePath(Macro.DB_NAME);
		
		// The bundled database is written when the app version is new or no database file exists
		// yet, so an unchanged install keeps its local data.
		if (isStartNewVersion != 0 || !outfile.exists()) {				
			try {
				InputStream is = assetManager.open(Macro.ASSETS_NAME, AssetManager.ACCESS_BUFFER);
				is.available();
				outfile.createNewFile();

				FileOutputStream fo = new FileOutputStream(outfile);
				byte[] tempdata = new byte[102400];
				int len = tempdata.length;
				// Copies in 100 KB chunks until read returns -1.
				while (true) {

					len = is.read(tempdata, 0, len);
					if (len == -1)
						break;
					fo.write(tempdata, 0, len);
				}
				is.close();
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
		
	
	/**
	 * Fetches the tab menu and then decides whether to enter the app or close the splash.
	 */
	private  class  TaskGetTabInfo extends AsyncTask<Void, Void, Void>	 
	{
	
		List<NameValuePair>	m_paramList;
				
		boolean m_bIsFailed = false;		
		String m_strRep =  "";
			
		@Override
		protected  void onPreExecute()
		{
			m_paramList = new ArrayList<NameValuePair>();				
			// Built in onPreExecute on the UI thread from the already logged-in user's token.
			m_paramList.add(new BasicNameValuePair("userToken",myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));		
			m_paramList.add(new BasicNameValuePair("platformId", "41"));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected  Void  doInBackground(Void... params)
		{
			try {				
				m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/getTabMenuInfo", m_paramList);
				Log.e("m_strRep",  m_strRep);
			} catch (Exception e) {
				e.printStackTrace();
				// The flag only picks which error message onPostExecute shows.
				m_bIsFailed = true;
			}			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			try
			{	
				JSONObject jsonParam = JSON.parseObject(m_strRep);
													
				if(jsonParam.getString("result").equals("1"))
				{					
					// Only result "1" stores menuInfo; the other listed codes leave any earlier
					// stored value untouched.
					JSONObject jObj = (JSONObject) jsonParam.get("menuInfo");
					
					UtilsMe.setTabInfoJObj(mContext2, jObj.toString());					
				}
				else if (jsonParam.getString("result").equals("-1")
						|| jsonParam.getString("result").equals("-103")
						|| jsonParam.getString("result").equals("-102"))
				{
				}				
				else if(jsonParam.getString("result").equals("-104") )
				{
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// Judged by the stored value rather than this reply, so menu data cached by an earlier
			// launch longer than 10 characters still lets the user in when this request fails.
			if (UtilsMe.getTabInfoJObj(mContext).length() > 10) {
				goMainActivity();
			}
			else {
				if (m_bIsFailed)			shortToast(mContext, getResources().getString(R.string.result_error_network));
				else						shortToast(mContext, getResources().getString(R.string.result_error_server));	
				
				// Without menu data the error is shown and the splash closes instead of falling
				// back to the login buttons.
				finish();
			}
		}
	}

	/**
	 * Refreshes the notice image entirely on the background thread; onPostExecute adds nothing.
	 */
	private  class  TaskGonggaoInfo extends AsyncTask<Void, Void, Void>	 
	{
	
		List<NameValuePair>	m_paramList;
				
		boolean m_bIsFailed = false;		
		String m_strRep =  "";
			
		@Override
		protected  void onPreExecute()
		{
			m_paramList = new ArrayList<NameValuePair>();				
			m_paramList.add(new BasicNameValuePair("platformId", "41"));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected  Void  doInBackground(Void... params)
		{
			try {				
				m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/getSplashInfo", m_paramList);
				
				
				JSONObject jsonParam = JSON.parseObject(m_strRep);
													
				if(jsonParam.getString("result").equals("1"))
				{
					JSONObject jObjInfo = jsonParam.getJSONObject("info");					
					
					String strImgUrl = UtilsMe.getImgUrl(jObjInfo.getString("filePath"));
					String strPreGonggaoImgUrl = UtilsMe.getGonggaoImgUrl(mContext);
					
					// The image is downloaded only when its URL differs from the one seen last
					// time.
					if (!strImgUrl.equals(strPreGonggaoImgUrl)) {
						String strDownFile = UtilsMe.getGonggaoFilePath(true);
						
						boolean bDownload = Utils.downloadImage_with_Get_Force(strImgUrl, strDownFile);
						if (bDownload) {
							
							// The download goes to a temporary path and is copied to the final
							// path only on success, so goMainActivity never sees a partial file.
							MyUtil.copy(strDownFile, UtilsMe.getGonggaoFilePath(false));
							
							UtilsMe.setGonggaoInfoJArr(mContext2, jObjInfo.toJSONString());
						}						
					}					
				}				
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
		}
	}
	
	/**
	 * Schedules a wake-up broadcast to AlarmReceiver every 10 seconds, first 10 seconds from now,
	 * measured in elapsed time since boot.
	 */
	void startDaemonAlarmService() {
		
		Intent it = new Intent(mContext, AlarmReceiver.class);
	    it.setAction("com.elvorio.sqms.alarm.action");
	    
	    // Same action and request code 0 each call, so the alarm manager replaces the earlier
	    // alarm instead of adding another.
	    PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, it, 0);
	    long firstime = SystemClock.elapsedRealtime();
	    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	    
	    final int PERIOD = 10*1000; // calling period
	    firstime += PERIOD;
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, PERIOD, sender);
    }
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (intent != null) {
	            String action = intent.getAction();
	            if (action != null) {

	            	if (action.equals("com.elvorio.sqms.action.LoginSuccess")) {
	            		
	            		finish();
	            	}
	            }
	        }
	    }
	}
	
	@Override
	protected void onDestroy() {
		if (myReceiver!=null) {
			if (myReceiver!=null) {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
			}
		}

		super.onDestroy();
	}
	
}
