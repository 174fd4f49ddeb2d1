/*
 * Shows the profile page for the user whose index arrives in the IT_KEY_IDX extra, filled in from
 * a getUserInfo server reply. onCreate starts TaskGetInfo and broadcasts a close message so any
 * other open page for the same index finishes; its own receiver is registered a second later. On
 * success, setDetailInfo stores the JSON in jObjInfo and sets the friend flag, banner list and
 * text fields that the click handlers read later. While the page is resumed, a runnable moves the
 * banner pager forward every five seconds. Beizhu edits come back from InputTextActivity and are
 * saved by TaskSetBeizhu before the screen is updated.
 */
package com.elvorio.sqms.haoyou;

import android.annotation.SuppressLint;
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
import com.elvorio.sqms.ImageViewActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.chattingActivity;
import com.elvorio.sqms.input.InputTextActivity;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.pengyouqun.PengyouquanGerenActivity;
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

public class YonghuZhiliaoActivity extends MyBaseActivity2 {
	
	/**
	 * Request codes that onActivityResult uses to tell the returning screens apart.
	 */
	private final int REQ_GENGDUO = 1;
	private final int REQ_BEIZHU = 2;
	
	private ArrayList<String> arrBanner = new ArrayList<String>();
	/**
	 * Rebuilt from scratch on every call to allImageView, with empty entries left out.
	 */
	private ArrayList<String> arrBannerUrl = new ArrayList<String>();
	
	private LoopViewPager vpNotices;
	private BannerAdapter adpVpNotices;
	private CirclePageIndicator mIndicator;
	
	private long m_lIdx = 0;	//인물의 Idx
	private String m_strUserName = "";
	private String m_strUserSign = "";
	/**
	 * Set by setDetailInfo, and replaced by the JSON returned from the REQ_GENGDUO screen.
	 */
	private JSONObject jObjInfo = null;
	/**
	 * True only when isMsgFriend is 1. It decides whether ivChat opens the chat or the friend-add
	 * page, and which visibility flag the moments button passes on.
	 */
	private boolean m_bFriend = false;
	private String m_strBeizhu = "";
	
	/**
	 * Taken from isShowAction and meShowTa. The ivPengyouquan handler sends one of them as
	 * IT_KEY_3.
	 */
	private boolean m_bShowAction;
	boolean m_bBurangKanPengyouquan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yonghu_zhiliao);
		
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		
		// Zero is the default of getLongExtra, so a missing extra ends the activity before any
		// view or task is set up.
		if(m_lIdx==0) {
			finish();
		}
		else {
			initView();
			setBannerView();
			new TaskGetInfo().execute();
			
			//같은 인물의 이미 열린 페이지를 닫는다.
			{
				// Sent while this page has no receiver registered yet, so only other pages for the
				// same index react to it.
				Intent it = new Intent("com.elvorio.sqms.broadcast.yonghu_haoyou_page_close");
				it.putExtra("IT_KEY_IDX", m_lIdx);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
			}
			//리시버를 등록해야하는데 1초후에 등록한다.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Registering after the delay keeps this page from closing itself on its own
					// broadcast. A page opened later for the same index will still reach it and
					// close it.
					IntentFilter itFilter = new IntentFilter();
					itFilter.addAction("com.elvorio.sqms.broadcast.yonghu_haoyou_page_close");
					LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);
				}
			}, 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the banner cycle. onPause removes the runnable, so each resume begins exactly one
		// repost chain.
		handler.postDelayed(runnable, 5000);
	}

	@Override
	protected void onPause() {
		try {
			// Without this, the chain would keep running while paused, and the next onResume would
			// add a second chain.
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	private void initView() {
		
		// The content stays hidden until TaskGetInfo's onPostExecute shows it, whatever the
		// outcome.
		findViewById(R.id.scrView).setVisibility(View.GONE);
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.loOption).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, YonghuZhiliaoGengduoActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				// The profile goes to the next screen as JSON text. A result of type 1 can send
				// back an updated copy.
				it.putExtra("IT_KEY_1", jObjInfo.toJSONString());
				startActivityForResult(it, REQ_GENGDUO);
			}
		});
		
		findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				portraitImageView();
			}
		});
		
		findViewById(R.id.ivPengyouquan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				{
					// For a friend, IT_KEY_3 carries the meShowTa flag. For anyone else it carries
					// the isShowAction flag.
					boolean bBukan = true;
					if(m_bFriend) {
						bBukan = m_bBurangKanPengyouquan;
					}
					else {
						bBukan = m_bShowAction;
					}
					Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
					it.putExtra("IT_KEY_IDX", m_lIdx);
					it.putExtra("IT_KEY_1", m_strUserName);
					it.putExtra("IT_KEY_2", m_strUserSign);
					it.putExtra("IT_KEY_3", bBukan);
					startActivity(it);
				}
			}
		});
		
		findViewById(R.id.ivChat).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if(!m_bFriend) {	//친구가 아니면 친구추가 화면을 연다.
					Intent it = new Intent(YonghuZhiliaoActivity.this, HaoyouTianjiaActivity.class);
					it.putExtra("IT_KEY_IDX", m_lIdx);
					startActivity(it);
				}
				else {	//친구일때 채팅에 입장한다.
					startToChat();
				}
			}
		});
		
		findViewById(R.id.btnJiaHaoyou).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, HaoyouTianjiaActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});
		
		findViewById(R.id.liBeizhu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, InputTextActivity.class);
				// Page type 0, with label_beizhu as both the first and second strings and the
				// current text prefilled. The edited text returns under REQ_BEIZHU.
				it.putExtra("IT_KEY_PAGE_TYPE", 0);
				it.putExtra("IT_KEY_1", getString(R.string.label_beizhu));
				it.putExtra("IT_KEY_2", getString(R.string.label_beizhu));
				it.putExtra("IT_KEY_3", m_strBeizhu);
				startActivityForResult(it, REQ_BEIZHU);
			}
		});
	}
	
	/**
	 * 인물이 친구가 아닐때 화면을 변경해야 하는데 그 변경될 내용을 처리한다.
	 */
	private void setFeihaoyou() {
		
		// Hides the beizhu row, the phone row and btnJiaHaoyou, and swaps the chat icon. This
		// matches ivChat, which opens the friend-add page when m_bFriend is false.
		findViewById(R.id.tvRight).setVisibility(View.INVISIBLE);
		((ImageView)findViewById(R.id.ivChat)).setImageResource(R.drawable.icon_no_friend);
		
		findViewById(R.id.liBeizhu).setVisibility(View.GONE);
		findViewById(R.id.liPhone).setVisibility(View.GONE);
		
		findViewById(R.id.btnJiaHaoyou).setVisibility(View.GONE);
	}
	
	private void setBannerView() {
		vpNotices = (LoopViewPager) findViewById(R.id.vpNotices);
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) vpNotices.getLayoutParams();
		// Height is the screen width times 0.5466667, truncated. For example, 1080 px wide gives
		// 590.4, which becomes 590.
		param.height = (int)((float)UtilsMe.getScreenW(mContext) * 0.5466667f);
		vpNotices.setLayoutParams(param);
	}
	
	private void setDetailInfo(JSONObject jObj) {
		try {
			// Stored first. If a later step throws, the fields already applied stay as they are,
			// the rest keep their defaults, and the exception is only printed.
			jObjInfo = jObj;
			
			//isMsgFriend값이 1이 아니면 친구가 아닌 화면으로 변경한다.
			m_bFriend = (jObj.getIntValue("isMsgFriend") == 1);
			if(!m_bFriend)
				setFeihaoyou();
			
			//포토
			showImageByLoader(UtilsMe.getUserImg(m_lIdx, false), (ImageView)findViewById(R.id.ivPhoto), optionsPortrait, 0);
			
			//배너
			arrBanner = Utils.getStringArrayFromStr(jObj.getString("userImages"));
			// With no images the pager never gets an adapter, and the banner area stays empty.
			if(arrBanner.size()>0) {
				setBannerAdapter();
			}
			
			//이름
			m_strUserName = jObj.getString("userName");
			((TextView)findViewById(R.id.tvName)).setText(m_strUserName);
			
			//사용자 싸인
			m_strUserSign = jObj.getString("userSign");
			((TextView)findViewById(R.id.tvTag)).setText(m_strUserSign);
			
			setBeizhu(jObj.getString("friendComment"));	//베이지
			int nSecerity = jObj.getIntValue("security");
			String strPhone = jObj.getString("userPhone");
			TextView tvMobile = (TextView)findViewById(R.id.tvMobile);
			//전화번호
			if(nSecerity==1) {	//별표가공
				// When security is 1, the number is passed through MyUtil.getEncriptPhone before
				// it is shown. Any other value shows it exactly as received.
				strPhone = MyUtil.getEncriptPhone(strPhone);
			}
			tvMobile.setText(strPhone);
			((TextView)findViewById(R.id.tvAge)).setText("" + Utils.getAgeFromMili(jObj.getLongValue("userBirthday")));
			((TextView)findViewById(R.id.tvFriendPronounce)).setText(jObj.getString("sendSay"));
			((TextView)findViewById(R.id.tvMarryState)).setText(UtilsMe.getMarryState(mContext, jObj.getIntValue("marryState")));
			((TextView)findViewById(R.id.tvFrom)).setText(jObj.getString("comefrom"));
			// These are read last, so an exception earlier in the method leaves both flags false.
			m_bShowAction = (jObj.getIntValue("isShowAction") == 1);
			m_bBurangKanPengyouquan = (jObj.getIntValue("meShowTa") == 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setBeizhu(String strBeizhu) {
		// Keeps the field and the label in step. The profile load, the return from REQ_GENGDUO and
		// a successful save all go through here.
		m_strBeizhu = strBeizhu;
		((TextView)findViewById(R.id.tvBeizhu)).setText(strBeizhu);
	}
	
	@Override
	public void onClick(View v) {
	}
	
	private void startToChat() {
		// Runs first so that an open one-to-one chat window for this same user gets message 502 on
		// its handler before a new chattingActivity starts.
		closeChatWindow();
		
		NewsItem newsItem = new NewsItem();
		// Describes a one-to-one conversation from the signed-in user to m_lIdx, with empty
		// content, extra and date.
		newsItem.isGroup = 0;
		newsItem.userIdx = myglobal.user.getUserIdx ();
		newsItem.targetIdx = m_lIdx;
		newsItem.fileType = 0;
		newsItem.name = m_strUserName;
		newsItem.content = "";
		newsItem.extra = "";
		newsItem.msgDate = "";
		newsItem.chatType = 1;
		
		Intent it = new Intent(mContext, chattingActivity.class);
		it.putExtra("sel_item", newsItem);
		startActivity(it);
	}

	void closeChatWindow(){
		// Both globals must be set, and only a non-group chat whose target is this index matches.
		if(myglobal.chatWindow != null && myglobal.chat_item != null){
			if(myglobal.chat_item.isGroup == 0
					&& myglobal.chat_item.targetIdx == m_lIdx)
				MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
		}
	}
	
	private void setBannerAdapter() {
		// The adapter keeps the same list object as arrBanner.
		adpVpNotices = new BannerAdapter(this, arrBanner);
		vpNotices.setAdapter(adpVpNotices);
		mIndicator.setViewPager(vpNotices);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored completely, and super is not called for them.
		if(resultCode == RESULT_OK) {	//액티비티가 정상적으로 실행되였을때
			if(requestCode == REQ_GENGDUO) {	//더보기창을 열었다가 돌아오는 액티비티결과처리
				if(data == null)
					return ;
				
				int nType = data.getIntExtra("IT_KEY_RETURN_RESULT_TYPE", 0);
				// Type 10 closes this page and type 1 carries refreshed profile JSON. Any other
				// type changes nothing.
				if(nType == 10) {
					finish();
				}
				else if(nType == 1) {
					//이때 JSONObject의 정보를 JSONObject형태로 추출해서 내부 데이터를 변경해준다.
					try {
						String strJsonInfo = data.getStringExtra("IT_KEY_1");
						if(strJsonInfo == null || strJsonInfo.equals(""))
							return ;
						
						jObjInfo = JSONObject.parseObject(strJsonInfo);
						// Only friendComment is applied from the new JSON. The other on-screen
						// fields stay as first loaded.
						setBeizhu(jObjInfo.getString("friendComment"));	//베이지(이 함수안에 현재의 페이지에서 m_strBeizhu변수값 갱신까지 다 처리된다.
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if(requestCode == REQ_BEIZHU) {	//베이지를 수정하고 돌아왔을때
				if(data == null)
					return ;
				
				// The new text is held in m_strBeizhu for TaskSetBeizhu to send. The label and
				// jObjInfo change only when the server answers "1".
				m_strBeizhu = data.getStringExtra("IT_KEY_1");
				new TaskSetBeizhu().execute();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		 
        @Override
        public void run() {
           
            // Reposts itself after each step, so the banner advances every 5000 ms until onPause
            // removes the callback.
            flyBanner();
 
            handler.postDelayed(this, 5000);
        }
    };
    
    public BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				String action = intent.getAction();
				
				// A page for a different index ignores the message.
				if("com.elvorio.sqms.broadcast.yonghu_haoyou_page_close".equals(action)) {
					long lUserCloseIdx = intent.getLongExtra("IT_KEY_IDX", 0);
					if(m_lIdx == lUserCloseIdx)
						finish();
				}
				
			}
		}
	};	
    
    private void flyBanner() {
    	if(arrBanner.size()<1 || vpNotices==null)
    		return ;
    	
    	// Asks the pager to move one item forward with smooth scrolling.
    	vpNotices.setCurrentItem(vpNotices.getCurrentItem() + 1, true);
    }
    
    /**
     * Builds a full-size URL for each non-empty banner entry and opens ImageViewActivity in list
     * mode (call_type 1), with current set to pos. The tapped page's tag supplies pos.
     */
    private void allImageView(int pos) {
    	if(arrBanner.size()<1)
    		return ;
    	
    	arrBannerUrl.clear();
    	for(int i=0; i<arrBanner.size(); i++) {
    		if(arrBanner.get(i).equals(""))	
    			continue;
    		if(arrBanner.get(i).indexOf("http://")<0) {
    			arrBannerUrl.add(UtilsMe.getUserBannerURL(m_lIdx, arrBanner.get(i)));
    		}
    		else {
    			arrBannerUrl.add(arrBanner.get(i));
    		}
    	}
    	if(arrBannerUrl.size()<1)
    		return ;
    	
    	Intent it = new Intent(mContext, ImageViewActivity.class);
    	it.putExtra("call_type", 1);
    	it.putExtra("current", pos);
    	it.putExtra("image_list", arrBannerUrl);
    	startActivity(it);
    }
    
    /**
     * A portrait tap opens only the first banner entry, in single-image mode (call_type 2). It
     * does nothing when the list is empty or the first entry is empty.
     */
    private void portraitImageView() {
    	if(arrBanner.size()<1)
    		return ;
    	
    	if(arrBanner.get(0).equals(""))
    		return ;
    	
    	String strPortUrl;
		if(arrBanner.get(0).indexOf("http://")<0) {
			strPortUrl = UtilsMe.getUserBannerURL(m_lIdx, arrBanner.get(0));
		}
		else {
			strPortUrl = arrBanner.get(0);
		}
    	
    	Intent it = new Intent(mContext, ImageViewActivity.class);
    	it.putExtra("call_type", 2);
    	it.putExtra("image_url", strPortUrl);
    	startActivity(it);
    }
	
	public class BannerAdapter extends PagerAdapter implements IconPagerAdapter{
		
		private Context context;
		private DisplayImageOptions options;
		private ImageLoader imageLoader;
		private ArrayList<String> arrImage = new ArrayList<String>();
		
		public BannerAdapter(Context ctx, ArrayList<String> images) {
			// ImageLoader is a shared instance, and init is called with this configuration every
			// time an adapter is built.
			imageLoader = ImageLoader.getInstance();
			context = ctx;
			arrImage = images;
			
			options = new DisplayImageOptions.Builder()  
	        .cacheOnDisc( true )  
	        .cacheInMemory( true )  
	        .imageScaleType( ImageScaleType. EXACTLY )  
	        .resetViewBeforeLoading(false)
	        .build(); 
			
			ImageLoaderConfiguration config = 
					new ImageLoaderConfiguration.Builder(context.getApplicationContext())
		    .defaultDisplayImageOptions(options)
			.memoryCache(new WeakMemoryCache())
			.discCacheSize(100 * 1024 * 1024)
			.build();
		
			imageLoader.init(config);
		}

		@Override
		public int getCount() {
			return arrImage.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ImageView childView = new ImageView(context);
			String strImgUrl = arrImage.get(position);
			// Pages load bare names through getUserBannerCrop, while a tap opens the
			// getUserBannerURL form through allImageView.
			if(strImgUrl.indexOf("http://")<0) {
				imageLoader.displayImage(UtilsMe.getUserBannerCrop(m_lIdx, strImgUrl), childView, options, 
						null);
			}
			else {
				imageLoader.displayImage(strImgUrl, childView, options);
			}
			childView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			childView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			// The position is stored in the tag, so the click handler can read back which page was
			// tapped.
			childView.setTag(position);
			childView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					allImageView(MyUtil.getIntFromString(v.getTag().toString()));		
				}
			});
			
			// destroyItem removes the same view object, and isViewFromObject matches pages by
			// equals on that view.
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
			container.removeView((View) view);
		}

		@Override
		public int getIconResId(int index) {
			// No icon is supplied for any page.
			return 0;
		}
	}
	
	/**
	 * 변경된 베이지를 서버에 변경한다.
	 */
	private class TaskSetBeizhu extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Built on the UI thread in onPreExecute, filled in the background, and read back in
		 * onPostExecute.
		 */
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
			m_paramList.add(new BasicNameValuePair("comment", m_strBeizhu));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception sets m_bIsFailed, and onPostExecute then shows the network error
				// instead of parsing.
				m_strRep = Utils.postHttpSSL(mContext, "http://api.example:8080/YAChatManage/clientAPI/setMsgFriendComment", m_paramList);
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
			if(m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else {
				try{
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					// On "1" the new text goes into jObjInfo and the label. "-1" shows a parameter
					// error, and "-103", "-102" and "-104" also log out. Any other code does
					// nothing, and a reply that cannot be parsed shows the server error.
					if(jsonParam.getString("result").equals("1")){
						jObjInfo.put("friendComment", m_strBeizhu);
						setBeizhu(m_strBeizhu);
					} 
					else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103")){
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					}
					else if(jsonParam.getString("result").equals("-102")){
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					}
					else if(jsonParam.getString("result").equals("-104")){
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				}
				catch(Exception e){
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	 }
	
	/**
	 * 인물정보를 서버에서 추출한다.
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
			// The only field that differs from TaskSetBeizhu's request is targetIdx. Both send the
			// token and the installId read from secure prefs.
			m_paramList.add(new BasicNameValuePair("targetIdx", "" + m_lIdx));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://api.example:8080/YAChatManage/clientAPI/getUserInfo", m_paramList);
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
			// The content is shown before the outcome is checked, so it is visible even on paths
			// that then close the page.
			findViewById(R.id.scrView).setVisibility(View.VISIBLE);
			if(m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				// If the request itself failed, the page closes after the toast.
				finish();
			}
			else {
				try{
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					if(jsonParam.getString("result").equals("1")){
						setDetailInfo(jsonParam.getJSONObject("info"));
						// This return skips the finish below. Every other result code, including
						// unknown ones and a parse error, closes the page.
						return ;
					} 
					else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103")){
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					}
					else if(jsonParam.getString("result").equals("-102")){
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					}
					else if(jsonParam.getString("result").equals("-104")){
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				}
				catch(Exception e){
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				finish();
			}
		}
	 }
	
	@Override
	protected void onDestroy() {
		// Paired with the delayed registerReceiver in onCreate.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
