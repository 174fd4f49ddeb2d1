/*
 * Hosts the main tab screen. It shows five fixed app tabs, then one tab per valid entry of the
 * server's "subMenu" JSON: entries with a nonzero menuIdx open WebviewTabPageActivity and the
 * others open BlankActivity. The activity publishes itself in myglobal.mainActivity for its
 * lifetime. One receiver handles the tab-bar, platform, logout and badge broadcasts, and handler
 * starts or cancels chat video uploads, whose progress and results go to myglobal.chatHandler. The
 * order of the addAppTab calls, arrBadge and APP_TABS must stay in step: badge i belongs to app
 * tab i, and menu tabs start at index APP_TABS.
 */
package com.elvorio.sqms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.haoyou.HaoyouShenqingListActivity;
import com.elvorio.sqms.wode.WodeMainActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.http.CustomMultiPartEntity;

public class MainActivity  extends MyBaseTabActivity  
{
	
	/**
	 * Set in InitView; every tab method relies on it being non-null.
	 */
	private TabHost tabHost; 
	
	
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	/**
	 * Default-icon placeholders for the menu tab icons; this must be built in onCreate before
	 * InitView reaches addTab.
	 */
	private DisplayImageOptions optionsPortrait = null;
	
	/**
	 * Index of the tab to open first, read from "IT_KEY_1". App tabs come first in the count, so 2
	 * is the platform tab and 5 is the first menu tab.
	 */
	private int m_nTabId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
			
		setContentView(R.layout.activity_main);
		
		Intent intent = getIntent();
		m_nTabId = intent.getIntExtra("IT_KEY_1", 0);
				 
		optionsPortrait = new DisplayImageOptions.Builder()
		  .showImageOnLoading(R.drawable.default_icon)
		  .showImageForEmptyUri(R.drawable.default_icon)
		  .showImageOnFail(R.drawable.default_icon)
		  .cacheInMemory(true)
		  .cacheOnDisc(true)
		  .considerExifParams(true)
		  .build();
		
		myglobal.mainActivity = this;
		InitView();
		initReceiver();
		
		// a notification tapped while the app was not running: open its target now that start-up is done
		if (myglobal.splash_force && myglobal.splash_item != null)
		{
			startActivity(new Intent(this, notifyActionActivity.class).putExtra("item", myglobal.splash_item));
			myglobal.splash_force = false;
			myglobal.splash_item = null;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		redrawBadges();
	}
	
	// unread chats, new friend requests, platform messages, moments notices: on the first four app tabs (the shop has none)
	void redrawBadges()
	{
		// There are five counts, one per app tab; the fifth is fixed at 0, so the shop badge is
		// always hidden. myglobal.user must already be loaded here.
		int[] counts = { DBUtil.getTotalUnreadCount(mContext, myglobal.user.getUserIdx()), UtilsMe.getXinpengyouBadge(mContext),
				myglobal.pingtaiNewCount, UtilsMe.getPengyouquanBadge(mContext), 0 };
		for (int i = 0; i < APP_TABS; i++)
		{
			// A count of 3 shows "3"; a count of 0 hides the badge instead of showing "0".
			arrBadge.get(i).setText(String.valueOf(counts[i]));
			arrBadge.get(i).setVisibility(counts[i] > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	 
	
	/**
	 * Holds only the entries that parsed; entry i is shown as tab APP_TABS + i.
	 */
	private ArrayList<TabInfo> arrTab = new ArrayList<TabInfo>();
	/**
	 * One server menu entry, filled from a "subMenu" JSON object.
	 */
	public class TabInfo
	{
		public String title = "";
		public String content = "";
		public int linkFlag;
		public String linkPath = "";
		
		
		/**
		 * 0 marks a blank tab, one with no web page.
		 */
		public long menuIdx ;
		public String extra = "";
		
		/**
		 * Cleared when any field read in the JSON constructor throws; InitView then drops the
		 * entry. Fields read before the failure keep their values.
		 */
		public boolean isOk = true;
		
		public TabInfo() {}
		
		public TabInfo(JSONObject jObj)
		{
			try
			{
				title =jObj.getString("title");
				content =jObj.getString("content");
				linkFlag =jObj.getIntValue("linkFlag");
				linkPath =jObj.getString("linkPath");
			 
				menuIdx =jObj.getLongValue("menuIdx");
				extra =jObj.getString("extra");
			 
			} catch(Exception e)
			{
				e.printStackTrace();				
				isOk = false;
			}
		}
	}
	
	/**
	 * The addAppTab calls fix tab indexes 0 to 4 and the matching arrBadge order. Menu tabs are
	 * appended after them in server order.
	 */
	private void InitView()
	{
				tabHost =getTabHost();			
				
				addAppTab(R.string.tab_xiaoxi, "Chats", NewsListActivity.class);
				addAppTab(R.string.tab_tongxunlu, "Contacts", HaoyouShenqingListActivity.class);
				addAppTab(R.string.label_weisanyun, "Platform", pingtaiActivity.class);
				addAppTab(R.string.tab_wode, "Me", WodeMainActivity.class);
				addAppTab(R.string.tab_shangcheng, "Shop", wodeActivity.class);
				
				try {
					// Any exception while reading or parsing the stored menu is caught. Entries
					// added before it stay, and a missing "subMenu" array gives no menu tabs.
					JSONArray jArr = JSON.parseObject(UtilsMe.getTabInfoJObj(mContext)).getJSONArray("subMenu");
					for (int i = 0; jArr != null && i < jArr.size(); i++) {
						TabInfo info = new TabInfo(jArr.getJSONObject(i));
						if (info.isOk)	arrTab.add(info);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				for (int i=0;i<arrTab.size();i++)
				{
					TabInfo info = arrTab.get(i);
					if (info.menuIdx!=0)
					{
						addTab(info, WebviewTabPageActivity.class);
					} else
					{
						addTab(info, BlankActivity.class);
					}
				}
			 
				
				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
				{
					
					@Override
					public void onTabChanged(String tabId)
					{
						getTabWidget().setVisibility(getTabHost().getCurrentTab() == 2 ? View.GONE : View.VISIBLE);	// the platform shows its own bar
						myglobal.pingtaiTab = getTabHost().getCurrentTab() == 2;	// PushIgtReceiver skips the platform notification then
						// Converts the tab index to a menu index. With three menu entries the menu
						// tabs are 5, 6 and 7; choosing tab 7 gives id 2 == size - 1, which
						// broadcasts ShowTabbar and jumps back to tab 0, so the last menu tab
						// never stays selected.
						int id = getTabHost().getCurrentTab() - APP_TABS;
						if (arrTab.size() > 0 && id==arrTab.size()-1)
						{ 
							Intent it = new Intent("com.elvorio.sqms.action.ShowTabbar"); 
							mContext.sendBroadcast(it);		

							tabHost.setCurrentTab(0); 
						}
					}
				});
								
				// An index out of range leaves the tab host on its first tab; with two menu
				// entries the valid values are 0 to 6.
				if (m_nTabId>=0 && m_nTabId<arrTab.size() + APP_TABS)
				{
					tabHost.setCurrentTab(m_nTabId); 
				}
 			
	}
	
	/**
	 * Must equal the number of addAppTab calls and must not exceed the five entries of counts in
	 * redrawBadges.
	 */
	static final int APP_TABS = 5;	// the app's own tabs, before the server's menu tabs
	/**
	 * Badge views in app-tab order, filled by addAppTab; redrawBadges indexes them by tab
	 * position.
	 */
	ArrayList<TextView> arrBadge = new ArrayList<TextView>();
	
	/**
	 * Every app tab uses the same icon. The tag string is the tab's id in the TabHost, and the
	 * badge view is collected before the tab is added.
	 */
	private void addAppTab(int titleId, String tag, Class<?> classId)
	{
		View tabIndicator = LayoutInflater.from(getBaseContext()).inflate(R.layout.tab_indicator_web, null);
		((ImageView) tabIndicator.findViewById(R.id.ivTabIcon)).setImageResource(R.drawable.tab_icon5_web);
		((TextView) tabIndicator.findViewById(R.id.ivTabTitle)).setText(titleId);
		arrBadge.add((TextView) tabIndicator.findViewById(R.id.tvTabBadge));
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tabIndicator).setContent(new Intent(this, classId)));
	}
	
	private void addTab(TabInfo info, Class<?> classId)
	{  
		Intent intent = new Intent(this, classId);						 
		// The language setting picks title or extra, and the same choice is used for the tab tag,
		// the "IT_KEY_1" extra and the label.
		TabHost.TabSpec spec = tabHost.newTabSpec(UtilsMe.getLanguage(mContext).equals("")? info.title : info.extra );				
		
		
		View tabIndicator = LayoutInflater.from(getBaseContext()).inflate(R.layout.tab_indicator_web, null	);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.ivTabIcon);			
		if ( info.menuIdx!=0 )
		{
			// The entry's content field is turned into the icon image URL.
			imageLoader.displayImage(UtilsMe.getImgUrl(info.content), icon, optionsPortrait, null);						
			intent.putExtra("IT_KEY_1", UtilsMe.getLanguage(mContext).equals("")? info.title : info.extra  );
			 
			
			String linkPath = info.linkPath;
			
//			customer_id, user_id, openid, fromuser, password (MD5)
			String para = "customer_id=" + MyUtil.passport_encrypt("".toString() )+ "&user_id=" + MyUtil.passport_encrypt( String.valueOf(myglobal.user.getThird_userIdx() )) 
					+ "&openid=" + myglobal.user.getThird_weixin_openid() + "&fromuser=" + myglobal.user.getThird_weixin_openid()+ "&password=" + MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			
			// Adds the account parameters with the correct separator: "a/b?x=1" becomes
			// "a/b?x=1&customer_id=…", while "a/b" becomes "a/b?customer_id=…".
			if (linkPath.contains("?"))
			{
				linkPath += "&" + para;
			} else
			{
				linkPath += "?" + para;
			}
			
			intent.putExtra("IT_KEY_2", linkPath	 );
			intent.putExtra("IT_KEY_3", false	 );
		}			
		else
		{
			// Blank tabs get the same fixed icon as the app tabs and no extras.
			icon.setImageResource(R.drawable.tab_icon5_web);
		}
		
		TextView title = (TextView) tabIndicator.findViewById(R.id.ivTabTitle);
		title.setText(UtilsMe.getLanguage(mContext).equals("")? info.title : info.extra );
						
		spec.setIndicator(tabIndicator);		 
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
	
	
	MainBroadcastReceiver mainReceiver;
	
	/**
	 * One receiver is registered twice. The global registration covers the five actions, and
	 * LocalBroadcastManager covers the friend-request broadcast, so onDestroy must unregister it
	 * from both.
	 */
	private void initReceiver()
	{
		mainReceiver = new MainBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvorio.sqms.action.ShowTabbar");
		filter.addAction("com.elvorio.sqms.action.ShowPingtai");
		filter.addAction("com.elvorio.sqms.action.ForceLogout");
		filter.addAction("com.elvorio.sqms.action.RedrawMessageCount");
		filter.addAction("com.elvorio.sqms.action.RedrawPingtaiMessageCount");
		registerReceiver(mainReceiver, filter);
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mainReceiver, new IntentFilter("com.elvorio.sqms.broadcast.xinpengyou_shenqing"));
	}
	
	public class MainBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every other action, meaning the two redraw actions and the local friend-request
			// broadcast, redraws the badges.
			String action = intent.getAction();
			if ("com.elvorio.sqms.action.ShowTabbar".equals(action))
			{
				// Restores the tab widget that onTabChanged hides while tab 2 is shown.
				getTabWidget().setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(0);
			}
			else if ("com.elvorio.sqms.action.ShowPingtai".equals(action))
			{
				tabHost.setCurrentTab(2);
			}
			else if ("com.elvorio.sqms.action.ForceLogout".equals(action))
			{
				MyUtil.processLogout(mContext);
			}
			else
			{
				redrawBadges();
			}
		}
	}
	
	// chat video uploads: 600 starts one, 602 cancels it; progress (601) and the result (14) go to myglobal.chatHandler
	DefaultHttpClient httpClient;
	
	/**
	 * Messages carry an int "type" plus, for 600, the video path, the file name and the isGroup
	 * string, which are passed to the task in that order. A 602 that arrives before any upload has
	 * started does nothing because httpClient is still null.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();
			int type = b.getInt("type");
			if (type == 600)
			{
				new VideoUploadTask().execute(b.getString("upload_video_path"), b.getString("upload_video_filename"), b.getString("upload_video_isGroup"));
			}
			else if (type == 602 && httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}
	};
	
	/**
	 * Posts one video as a multipart form. It runs the request in the background and reports to
	 * myglobal.chatHandler on the UI thread.
	 */
	private class VideoUploadTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Set from the finished entity before execute starts, so the progress callbacks always
		 * divide by the full length.
		 */
		long totalSize;
		
		@Override
		protected String doInBackground(String... args)
		{
			String rtn = null;
			// Each upload replaces the shared client, so a 602 shuts down only the latest one.
			httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(MyHttpConnection.getAbsoluteUrl(1, "uploadMsgFile"));
			try {
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Progress is scaled to 0–90, and 100 is sent only after a response
						// arrives; 5,000,000 of 10,000,000 bytes reports 45.
						publishProgress((int) (((float) num / (float) totalSize) * 90));
					}
				});
				multipartContent.addPart("file", new FileBody(new File(args[0])));
				multipartContent.addPart("fileName", new StringBody(args[1]));
				multipartContent.addPart("fileType", new StringBody("3"));
				multipartContent.addPart("isGroup", new StringBody(args[2]));
				multipartContent.addPart("actionIndex", new StringBody(String.valueOf(myglobal.user.getUserIdx())));
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost);
				publishProgress(100);
				// Any exception above leaves rtn null, which onPostExecute reports as a failure.
				rtn = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rtn;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			MyUtil.gotoHandler(601, progress[0], null, myglobal.chatHandler);
		}
		
		@Override
		protected void onPostExecute(String response)
		{
			// Arg 0 with the body is sent whenever a body was read, whatever the HTTP status; only
			// a null result sends arg 1 with "".
			if (response != null)	MyUtil.gotoHandler(14, 0, response, myglobal.chatHandler);
			else					MyUtil.gotoHandler(14, 1, "", myglobal.chatHandler);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// mainReceiver exists only once initReceiver has run, and it is removed from both
		// registrations.
		if (mainReceiver != null)
		{
			unregisterReceiver(mainReceiver);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mainReceiver);
		}
		// The global is cleared only if it still points at this instance, so a newer MainActivity
		// keeps its registration.
		if (myglobal.mainActivity == this) {
			myglobal.mainActivity = null;
			myglobal.pingtaiTab = false;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A back press never reaches super.onKeyDown; other keys keep their default handling.
		if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK ))
		{
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
}
