/*
 * Shows another user's profile, identified by the long extra "IT_KEY_IDX", and lets the current
 * user open that user's feed, start a one-to-one chat, file a report or toggle blocking.
 * TaskGetInfo loads the profile from the server and hands it to setDetailInfo, which fills the
 * avatar, name, sign, banner pager and block switch. TaskPingbi flips the block state and, on
 * success, updates the same switch. While the activity is resumed, a Handler runnable advances the
 * banner every 5 seconds. A local broadcast keeps at most one page per user open: each new page
 * broadcasts its id, and earlier pages with the same id finish.
 */
package com.elvorio.sqms.haoyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.chattingActivity;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.pengyouqun.PengyouquanGerenActivity;
import com.elvorio.sqms.reportActivity;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.LoopViewPager;
import org.selrivo.MyUtil;

// 团队用户
public class TuanduiYonghuZhiliaoActivity extends MyBaseActivity2 {
	
	/**
	 * Image paths taken from the "userImages" field. The list is replaced in setDetailInfo and
	 * shared by reference with the adapter. While it is empty, no adapter is set and flyBanner
	 * does nothing.
	 */
	private ArrayList<String> arrBanner = new ArrayList<String>();

	private BannerAdapter adpVpNotices;
	private CirclePageIndicator mIndicator;
	private LoopViewPager vpNotices;
	
	/**
	 * The profile user's id. It is sent as friendIdx in both requests and compared in the
	 * receiver. Zero means the extra was missing.
	 */
	private long m_lIdx = 0;
	/**
	 * Both strings stay empty until the profile loads, so tapping feed or chat before then passes
	 * empty values on.
	 */
	private String m_strUserName = "";
	private String m_strUserSign = "";
	private JSONObject jObjInfo = null;
	/**
	 * Mirrors the server's isBlock flag. TaskPingbi sends the opposite value and flips this field
	 * only when the server reports success.
	 */
	private boolean m_bPingbi = false;// 是否屏蔽
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuandui_yonghu_zhiliao);
		
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0); // 用户ID
		// Returning here skips view setup, the request, the broadcast and receiver registration.
		if(m_lIdx == 0){
			finish();
			return;
		}
		initView();
		setBannerView();
		// The content stays hidden (see initView) until this task's onPostExecute makes it
		// visible.
		new TaskGetInfo().execute();
		
		// 通知已打开的同一用户页面关闭，稍后再注册接收器，避免收到自己发出的广播
		Intent it = new Intent("com.elvorio.sqms.broadcast.yonghu_tuandui_page_close");
		it.putExtra("IT_KEY_IDX", m_lIdx);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
		// The receiver is registered from this delayed runnable one second after the close
		// broadcast was sent.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				IntentFilter itFilter = new IntentFilter();
				itFilter.addAction("com.elvorio.sqms.broadcast.yonghu_tuandui_page_close");
				LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);
			}
		}, 1000);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// One post is enough because the runnable reposts itself. onPause removes it, so each
		// resume starts exactly one chain.
		handler.postDelayed(runnable, 5000);
	}

	@Override
	protected void onPause() {
		try {
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	private void initView() {
		
		// It is made visible again in TaskGetInfo.onPostExecute, whatever the outcome.
		findViewById(R.id.scrView).setVisibility(View.GONE);
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// INVISIBLE hides the options block but keeps its layout space, unlike GONE.
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
		// 朋友圈
		findViewById(R.id.ivPengyouquan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_1", m_strUserName);
				it.putExtra("IT_KEY_2", m_strUserSign);
				startActivity(it);
			}
		});
		// 聊天
		findViewById(R.id.ivChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Describes a one-to-one conversation from the current user (userIdx) to this
				// profile (targetIdx). The message fields are left empty because no message exists
				// yet.
				NewsItem newsItem = new NewsItem();
				newsItem.isGroup = 0;
				newsItem.userIdx = myglobal.user.getUserIdx();
				newsItem.targetIdx = m_lIdx;
				newsItem.fileType = 0;
				newsItem.name = m_strUserName;
				newsItem.content = "";
				newsItem.extra = "";
				newsItem.msgDate = "";
				newsItem.chatType = 0;// 单聊
				
				Intent it = new Intent(mContext, chattingActivity.class);

				it.putExtra("sel_item", newsItem);
				startActivity(it);
			}
		});

		
		// 投诉
		findViewById(R.id.liTousu).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, reportActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});
		// 屏蔽
		findViewById(R.id.ivPingbi).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap starts a new task. The state it sends is read from m_bPingbi in
				// onPreExecute.
				new TaskPingbi().execute();
			}
		});

	}
	
	/**
	 * Only changes the icon. It is called after the profile loads and after a successful toggle.
	 */
	private void setPingbi(){
		if(m_bPingbi){
			((ImageView)findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_on);
		}
		else{
			((ImageView)findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_off);
		}
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View arg0) {
	}

	private void setBannerView(){
		vpNotices = (LoopViewPager)findViewById(R.id.vpNotices);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) vpNotices.getLayoutParams();
		// Height is a fixed fraction of screen width, so the banner keeps its proportions. For
		// example, a 1080 px wide screen gives 0.5466667 × 1080 = 590.4, which the int cast
		// truncates to 590 px.
		param.height = (int) (0.5466667f * UtilsMe.getScreenW(mContext));
		vpNotices.setLayoutParams(param);
	}
	
	private void setDetailInfo(JSONObject jObj){
		try {
			// The raw object is kept so isBlock can be read from it below.
			jObjInfo = jObj;
			
			// The avatar address is built from the user id alone, not from the response.
			showImageByLoader(UtilsMe.getUserImg(m_lIdx, false), (ImageView)findViewById(R.id.ivPhoto), optionsPortrait,0);
			// 设置横幅
			arrBanner = Utils.getStringArrayFromStr(jObj.getString("userImages"));
			if(arrBanner.size() > 0){
				setBannerAdapter();
			}
			
			m_strUserName = jObj.getString("userName");
			((TextView)findViewById(R.id.tvName)).setText(m_strUserName);
			
			m_strUserSign = jObj.getString("userSign");
			((TextView)findViewById(R.id.tvTag)).setText(m_strUserSign);
			
			// Any value other than 1 counts as not blocked, including a missing key, for which
			// getIntValue returns 0.
			m_bPingbi = jObjInfo.getIntValue("isBlock") == 1 ? true : false;
			setPingbi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setBannerAdapter() {
		// The adapter holds the same list reference as arrBanner.
		adpVpNotices = new BannerAdapter(TuanduiYonghuZhiliaoActivity.this, arrBanner);
		vpNotices.setAdapter(adpVpNotices);

		// The indicator is bound after the adapter is set, so it sees the page count.
		mIndicator.setViewPager(vpNotices);
	}
	
	/**
	 * Builds one ImageView per page on demand and loads its image through the shared ImageLoader
	 * singleton.
	 */
	public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private Context context;
		private ArrayList<String> arrImage;
		private DisplayImageOptions options;
		
		
		public BannerAdapter(Context c, ArrayList<String> arr) {
			context = c;
			arrImage = arr;
			// Pages are cached on disk and in memory and scaled exactly. The view is not reset
			// before loading.
			options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
					.resetViewBeforeLoading(false).build();
			// The disk cache limit is 100 × 1024 × 1024 = 104,857,600 bytes. The weak memory cache
			// lets bitmaps be collected under memory pressure.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).defaultDisplayImageOptions(options)
					.memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();
			imageLoader.init(config);
		}

		@Override
		public int getCount() {
			return arrImage.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView childView = new ImageView(context);

			// 不带 http:// 的路径按用户横幅图片地址处理，否则直接作为完整地址加载
			String strImgUrl = arrImage.get(position);
			if (strImgUrl.indexOf("http://") < 0) 
			{
				imageLoader.displayImage(UtilsMe.getUserBannerCrop(m_lIdx, strImgUrl), childView, options, null);
			} else {
				imageLoader.displayImage(strImgUrl, childView, options);
			}
			childView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			childView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));

			// The view itself is returned as the page key, and isViewFromObject matches it by
			// equality.
			container.addView(childView, 0);
			return childView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Removes the same view that instantiateItem returned for this page.
			container.removeView((View) view);
		}

		@Override
		public int getIconResId(int index) {
			// Every page reports 0, meaning no icon.
			return 0;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are dropped here without reaching the base class.
		if(resultCode == RESULT_OK){
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			flyBanner();
			// Rescheduling inside run keeps a fixed 5-second cycle until onPause removes the
			// callback.
			handler.postDelayed(this, 5000);
		}

	};
	
	private void flyBanner(){
		// While there are no images or no pager, each tick does nothing, but the timer keeps
		// running.
		if(arrBanner.size() >= 1 && vpNotices != null){
			vpNotices.setCurrentItem(vpNotices.getCurrentItem() + 1, true);
		}
	}
	
	/**
	 * onPreExecute builds the parameters on the UI thread, doInBackground posts them, and
	 * onPostExecute applies the result on the UI thread.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			showProgDlg(false);
			m_paramList = new ArrayList<NameValuePair>();

			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// 获取数据
				m_strRep = Utils.postHttpSSL(mContext, "http://www.api.example:8080/YAChatManage/clientAPI/getFriendInfo", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				// Only a thrown exception counts as a network failure. An empty or malformed reply
				// is handled during parsing.
				m_bIsFailed = true;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();
			// The content is shown before the result is checked, even on paths that then finish.
			findViewById(R.id.scrView).setVisibility(View.VISIBLE);
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				finish();
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// Only "1" keeps the page open, through the return. A null or unparseable
					// reply throws and shows the server-error toast. All codes, listed or not,
					// then reach finish below.
					if (jsonParam.getString("result").equals("1")) {// success
						// process data
						setDetailInfo(jsonParam.getJSONObject("info"));
						return;
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) {// 用户不存在
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						// Codes -103, -102 and -104 also log the user out, in addition to closing
						// the page.
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) {// 用户被冻结
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) {// 在其他设备登录
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}

				finish();
			}
		}
	}
	
	/**
	 * Same request flow as TaskGetInfo, but it asks for the opposite of the current state: "1"
	 * when not blocked, "0" when blocked. It never closes the page.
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
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));
			m_paramList.add(new BasicNameValuePair("state", m_bPingbi ? "0" : "1"));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// 获取数据
				m_strRep = Utils.postHttpSSL(mContext, "http://www.api.example:8080/YAChatManage/clientAPI/setBlockFriend", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {// success
						// process data
						m_bPingbi = !m_bPingbi;
						setPingbi();
						
						return;
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) {// 用户不存在
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) {// 用户被冻结
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) {// 在其他设备登录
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
	
	// 同一用户的新页面打开时，关闭本页面
	public BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
            	String action = intent.getAction();
            	if("com.elvorio.sqms.broadcast.yonghu_tuandui_page_close".equals(action)){
            		// The default of 0 never matches, because pages with id 0 finish in onCreate
            		// before registering.
            		long lUserCloseIdx = intent.getLongExtra("IT_KEY_IDX", 0);  
            		if(m_lIdx == lUserCloseIdx){
                		finish();
            		}
            	}
            }
        }
    };
}
