/*
 * Runs one customer-service chat screen: it shows stored messages from the local database, fetches
 * newer and older messages and a bottom menu from the server, and draws text, picture, voice,
 * video, location, rating, news-card and hint rows in one list. An outgoing media send is a chain:
 * a placeholder row is appended and its index kept in upload_pos, the file is uploaded (reply
 * codes 8, 14, 15), then the message itself is posted (code 37) and the placeholder is filled in
 * or removed. Network replies all arrive on one handler keyed by a type code, and the busy flag
 * from the base class keeps most sends and refreshes from overlapping. Broadcasts add pushed
 * messages or force a reload, the proximity sensor switches audio routing during voice playback,
 * and a nested listener drives MP3 voice recording from the input bar.
 */
package com.elvorio.sqms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.ActionItem;
import com.elvorio.sqms.items.PTMenuItem;
import com.elvorio.sqms.items.PlatformMsgItem;
import com.elvorio.sqms.items.PlatformNewsItem;
import com.handmark.pulltorefresh.library.ChatListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshChatListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.db.DBUtil;
import org.selrivo.http.CustomMultiPartEntity;
import org.selrivo.util.FileUtil;
import org.selrivo.util.JImageUtil;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.MyPopUpWindow;
import org.selrivo.widget.MyPopUpWindow.OnPopupLtn;
import org.selrivo.widget.PingtaiBar;
import org.selrivo.widget.PopUpItem;

import silicar.brady.libmp3lame.MP3Recorder;

/**
 * Implements SensorEventListener so the proximity reading can switch audio routing while voice
 * clips play; the listener is registered in onResume and removed in onPause, except when the
 * voiceMode preference is set.
 */
public class pingtaiActivity extends MyBaseActivity2 implements SensorEventListener  {
	/**
	 * Message kinds stored in PlatformMsgItem.fileType and sent as the type parameter; getView
	 * picks a row layout from these values, and any fileType above 100 is a local hint row rather
	 * than one of these kinds.
	 */
	public final static int MSG_TYPE_TEXT = 0;
	public final static int MSG_TYPE_PICTURE = 1;
	public final static int MSG_TYPE_VOICE = 2;
	public final static int MSG_TYPE_VIDEO = 3;
	public final static int MSG_TYPE_POSITION = 4;
	public final static int MSG_TYPE_PINGJIA = 5;
	public final static int MSG_TYPE_PICTEXT = 10;
	/**
	 * Value 11 matches the type string sent with the video thumbnail upload in sendChatVideoThumb.
	 */
	public final static int MSG_TYPE_THUMB = 11;
	
	public static final String TEMP_PICTURE_FILE_NAME = "";
	public static final String TEMP_PICTURE_FILE_EXT = ".jpg";
	/**
	 * Joined with video_count in getNewVideoDestFile; for example a count of 2 gives temp_path +
	 * chat_video2.mp4.
	 */
	public static final String TEMP_VIDEO_FILE_NAME = "chat_video";
	public static final String TEMP_VIDEO_FILE_EXT = ".mp4";
	public static final String TEMP_VIDEO_THUMB_FILE_EXT = ".jpg";
	
	 /**
	  * Used both as the what code of the recording-timer message and as its delay in milliseconds,
	  * so the timer ticks once a second.
	  */
	 private final static int REFRESH_TIME = 1000;
	 
	
	public static final int VAR_TARGETIDX = 0;
	public static final int VAR_ISGROUP = 2;
	
	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult; the two
	 * action sheets use 421 and 431 instead.
	 */
	public static final int REQUEST_CODE_GALLERY = 1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	public static final int REQUEST_VIDEO_GALLERY = 4;
	public static final int REQUEST_TAKE_VIDEO = 5;
	public static final int REQUEST_GET_LOCATION = 6;
	
	
	/**
	 * Input bar with the text, voice, emoji and attachment controls; its callbacks arrive in
	 * OnChattingFuncImpl.
	 */
	PingtaiBar pingtaiBar;
	
	/**
	 * Menu row shown in place of the input bar; the ivShowChatMenu click and OnShowMenu swap
	 * visibility between the two.
	 */
	LinearLayout secMenu;
	LinearLayout secMenuArea;
	ImageView iv_back;
	/**
	 * Shows the elapsed recording time that timer_handler writes as m:ss.
	 */
	TextView tvVoiceTime;
	MyBroadcastReceiver pingtaiReceiver;
	
	
	PullToRefreshChatListView lvList;
	ListView actualListView;
	
	MyListAdapter adapter=null;
	/**
	 * Backs the adapter in display order, oldest at the top: older pages are inserted at index 0,
	 * and new or sent messages are appended. The send methods lock on it while capturing
	 * upload_pos.
	 */
	ArrayList<PlatformMsgItem> arrListItem = new ArrayList<PlatformMsgItem>();
	/**
	 * Queue of news-card messages from the newest-message fetch or a menu tap; getNewsData fetches
	 * their article rows one card at a time, and cur_news_position is the card being fetched.
	 */
	ArrayList<PlatformMsgItem> arrNewsListItem = new ArrayList<PlatformMsgItem>();
	int cur_news_position = 0;
	/**
	 * The same kind of queue for news cards found in an older-message page, walked by getNewsData2
	 * and the code 56 reply.
	 */
	ArrayList<PlatformMsgItem> arrNewsListItem2 = new ArrayList<PlatformMsgItem>();
	int cur_news_position2 = 0;
	
	
	
	/**
	 * Row chosen by a tap or by a rating button; TaskPingjia reads it on success to mark that row
	 * as rated.
	 */
	int sel_position = 0;
	
	/**
	 * Filled by sendChatVideo and read later by HttpMultiPartPost and sendChatVideoThumb, so they
	 * hold the paths of the latest video send only.
	 */
	String upload_video_thumbpath;
	String upload_video_thumbname;
	String upload_video_path;
	String upload_video_filename;
	String upload_video_isGroup;
	/**
	 * Row that was long-pressed; set before type 501 is posted so the handler's dialog knows which
	 * content to copy or save.
	 */
	PlatformMsgItem action_item;
	
	/**
	 * Prefix and extension of recorded clips; OnVoiceRcdInitReuqest puts the current time in
	 * milliseconds between them so each take gets its own file.
	 */
	String VOICEFILE = "voice_record";
	String VOICEEXT = ".mp3";
	
	private MP3Recorder mp3Recorder;
	public final long TIMER_INTERVAL 			= 150L;
	public static final long RECORD_INTERVAL 	= 1000L;
    public final long CLOSE_DELAY 				= 1000L;
    public final int START_RECORD 				= 2000;
    public final int DRAW_AMP     				= 2001;
    public final int CANCEL_RECORD    			= 2002;
    public final int CLOSE_RECORD  			= 2003;
    
    /**
     * mSrcFile is the camera output file, created once by createNewSrcFile and reused for every
     * capture; mDestFile is a new numbered copy target for each gallery picture.
     */
    private File mSrcFile = null;
    private File mDestFile = null;
    /**
     * Counters that number temp files; each picker launch and each created file moves them on.
     */
    private int pic_count = 0;
    private int video_count = 0;
    
    Handler delayHandler = new Handler(); 
    /**
     * True from sendChatVideo until the video or thumbnail reply arrives; OnVideoSendRequest will
     * not start another capture while it is set.
     */
    boolean video_upload = false;
    /**
     * Set by the cancel icon before it shuts the HTTP client down, so handler type 14 can tell a
     * user cancel from a network failure and show the cancelled message instead.
     */
    public boolean cancel_upload = false;
    /**
     * Index in arrListItem of the placeholder row for the send in flight; each send method sets it
     * to the list size just before appending, and each reply handler uses it to fill in or remove
     * that row.
     */
    int upload_pos = 0;
    /**
     * Client of the running video upload, kept on the activity so the cancel icon can shut its
     * connection manager down from the UI thread.
     */
    public HttpClient httpClient;
    /**
     * Seconds counted by timer_handler; setting timeStop makes the next tick reset the display to
     * 0:00 and stop rescheduling.
     */
    int recordInterval;
    boolean timeStop = false;
    /**
     * True until the first admin-status check finishes, so only the first TaskZaixianState after
     * launch waits before querying.
     */
    boolean m_bCheckFirstZaixian = true;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_pingtai);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Views must exist before initListener attaches the adapter and before initReciever
		// registers the receiver, because received broadcasts touch the list and adapter.
		initView();
		initListener();
		initReciever();
		  
		
		// The menu is requested only when online, and its reply starts the new-message fetch;
		// offline launches show stored history only and stop server paging.
		if (MyUtil.canConnect(mContext, false)) {
			loadMenu();
		} else {
			isNewMore = false;
		}
		
		// Stored history is shown at once, without waiting for the network chain.
		getDBPlatformLastLog();
		adapter.notifyDataSetChanged();
		
		if (arrListItem.size()>0) {
			scrollMyListViewToBottom();
		}
		
		// Makes sure the camera output file is chosen before any capture intent needs it.
		createNewSrcFile();
		
		// The record-permission probe can throw; failures are only logged so the screen still
		// opens.
		try {
			MyUtil.verifyRecordAuth();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Binds the header, the waiting overlay, the input bar and the list. The screen starts with
	 * the menu row visible and the input bar hidden; the menu buttons are added later by the code
	 * 35 reply.
	 */
	void initView() {
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.label_weisanyun));
		
		tvVoiceTime = (TextView) findViewById(R.id.tvVoiceTime);
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// Brought to the front so the overlay covers the list when the base class shows it.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		pingtaiBar = (PingtaiBar)findViewById(R.id.secPingtaiBar);
		// The bar's send, record and attachment callbacks go to one OnChattingFuncImpl, which also
		// holds the recording state.
		pingtaiBar.setOnChatBarSendListener(new OnChattingFuncImpl(pingtaiActivity.this));
		pingtaiBar.setType(PingtaiBar.TYPE_CHATTING);
		pingtaiBar.setHint(getString(R.string.text_shuru_dian));
		pingtaiBar.initMyView();
		
		secMenu = (LinearLayout)findViewById(R.id.secMenu);
		secMenuArea = (LinearLayout)findViewById(R.id.secMenuArea);
		
		findViewById(R.id.ivShowChatMenu).setOnClickListener(this);
		
		pingtaiBar.setVisibility(View.GONE);
		secMenu.setVisibility(View.VISIBLE);
		// Emptied here; the menu buttons are inflated into it once the menu reply arrives.
		secMenuArea.removeAllViews();
		
		lvList = (PullToRefreshChatListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		// Lets the user keep scrolling while an older page is loading.
		lvList.setScrollingWhileRefreshingEnabled(true);
	}
	
	
	/**
	 * Creates the adapter over arrListItem and wires touch, tap and pull-to-refresh. Touching the
	 * list collapses the input bar's panels, and pulling loads older rows from the database first,
	 * then from the server.
	 */
	void initListener() {
		adapter = new MyListAdapter(this);
		actualListView.setAdapter(adapter);
		
		actualListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				pingtaiBar.dropChatView();	
				// Returning false lets the list still scroll and dispatch clicks after the bar is
				// collapsed.
				return false;
			}
		});
				
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
		          long arg3) {
		    	  // The code treats list positions as one higher than arrListItem indices, so the
		    	  // value is shifted and then bounds-checked; for example position 1 becomes index
		    	  // 0, and position 0 is ignored.
		    	  pos = pos - 1;
		    	  if (pos < arrListItem.size() && pos >= 0) {
		    		  sel_position = pos;
		    		  pingtaiBar.dropChatView();
		    	  }
		      }
		    });
		
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ChatListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ChatListView> refreshView) {
				// With the busy flag set another request is running, so the refresh indicator is
				// just closed. Otherwise stored pages are used while isMore says the database may
				// hold older rows, then server pages while isNewMore allows.
				if (!getThread_flag()) {
					if (isMore) {
						getDBChatMoreLog();
					} else {
						if (isNewMore) {
							getNewPlatformLogMore();
						} else {
							MyUtil.postRefreshComplete(lvList);
						}
					}
				} else {
					MyUtil.postRefreshComplete(lvList);
				}
			}
		});
	}
	
	/**
	 * Audio routing and the proximity sensor used by onSensorChanged; initReciever sets all three,
	 * and it must run before onResume registers the sensor.
	 */
	AudioManager audioManager;
	Sensor mSensor;
	SensorManager mSensorManager;
	/**
	 * Registers for pushed-message and reload broadcasts and looks up the audio and sensor
	 * services; onDestroy unregisters the receiver.
	 */
	void initReciever() {
		IntentFilter myIntentFilter = new IntentFilter();    
    	myIntentFilter.addAction("com.elvorio.sqms.action.NewPingtaiMessage");
    	myIntentFilter.addAction("com.elvorio.sqms.action.ReloadContacts");
    	
    	pingtaiReceiver = new MyBroadcastReceiver();
        
        registerReceiver(pingtaiReceiver, myIntentFilter);
        
        audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mSensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}
	
	/**
	 * isMore: the local database may hold rows older than the top of the list. isNewMore: the
	 * server may hold older messages; it turns false after a short page, a failure, or when no
	 * server message is shown to page from.
	 */
	boolean isMore = false;
	boolean isNewMore = true;
	ArrayList<PTMenuItem> arrPTMenu = new ArrayList<PTMenuItem>();
	/**
	 * Requests the bottom menu with request code 35. The reply builds the menu row and then calls
	 * getNewPlatformLog unless the error helper ends handling, so this call also starts the
	 * new-message fetch.
	 */
	void loadMenu() {
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("platformId", "41");
		
		con.post(mContext, 35, params, handler);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// With the voiceMode preference set, audio is routed once through OpenSpeaker and the
		// sensor is not used; otherwise the proximity sensor decides routing while the screen is
		// shown. onPause undoes the same branch.
		boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if(voiceMode){
			OpenSpeaker();
		}else{
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// Opening the screen clears the unread counter held in the global object and broadcasts so
		// other screens redraw their badge.
		myglobal.pingtaiNewCount = 0;
		Intent it = new Intent("com.elvorio.sqms.action.RedrawPingtaiMessageCount");
		mContext.sendBroadcast(it);
		
		// A nonzero stored admin index means a session with an agent is open, so its status is
		// checked; the first check after launch waits 4.5 seconds in the background.
		if (UtilsMe.getPingtaiAdminIdx(mContext) != 0) {
			new TaskZaixianState(m_bCheckFirstZaixian).execute();
		}
	}
	
	
	/**
	 * Asks the server (request code 34) for messages newer than the highest index stored in the
	 * database, sending the install time preference too. It sets the busy flag, which the code 34
	 * reply clears.
	 */
	void getNewPlatformLog() {
		int lastIdx = DBUtil.getLastPlatformMsgIdx(mContext,myglobal.user.getUserIdx());
		setThread_flag(true);
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("lastIdx", ""+lastIdx);
		params.put("platformId", "41");
		String installTime = MyUtil.getStringPreferences(mContext, "installTime");
		params.put("installTime", installTime);
		
		con.post(mContext, 34, params, handler);
	}
	
	/**
	 * Scans from the top and returns the first positive msgIdx, which is the oldest server message
	 * on screen; rows with zero or negative indices, such as menu-generated rows with -1, are
	 * skipped. Returns 0 when there is none.
	 */
	long getLastMsgIdx() {
		long idx = 0;
		for (int i=0;i<arrListItem.size();i++) {
			if (arrListItem.get(i).msgIdx>0) {
				idx = arrListItem.get(i).msgIdx;
				break;
			}
		}
		return idx;
	}
		
	/**
	 * Pages older messages from the server (request code 55) before the index from getLastMsgIdx.
	 * Without a server message in the list there is no anchor, so paging stops: isNewMore turns
	 * false and the refresh indicator closes.
	 */
	void getNewPlatformLogMore() {
		long lastIdx = getLastMsgIdx();
		if (lastIdx == 0) {
			isNewMore=false;
			MyUtil.postRefreshComplete(lvList);
		} else {
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("lastIdx", ""+lastIdx);
			params.put("platformId", "41");
			String installTime = MyUtil.getStringPreferences(mContext, "installTime");
			params.put("installTime", installTime);
			
			con.post(mContext, 55, params, handler);
		}
	}
	
	
	/**
	 * Loads the next page of stored rows older than the date of the top row and puts them at the
	 * front. When the database returns nothing, isMore turns false and paging moves on to the
	 * server if isNewMore allows.
	 */
	void getDBChatMoreLog() {
		setThread_flag(true);
		String lastDate = "";
		
		if (arrListItem.size()>0) {
			lastDate = arrListItem.get(0).msgDate;
		}
		
		ArrayList<PlatformMsgItem> array = DBUtil.readPlatformMessageList(mContext,myglobal.user.getUserIdx(), lastDate,"");
		if (array.size()>0) {
			for (int i=0;i<array.size();i++) {
				// Each row is inserted at index 0, so rows the helper returns later end up higher
				// in the list.
				arrListItem.add(0, array.get(i));
			}
			
			// A paged read (date given) counts as full at 20 rows, the first read at 6; for
			// example 20 older rows keep isMore true, 19 set it false.
			if (!MyUtil.isEmpty(lastDate)) {
				if (array.size()<20) {
					isMore = false;
				} else {
					isMore = true;
				}
			} else if (array.size()<6) {
				isMore = false;
			} else {
				isMore = true;
			}

			adapter.notifyDataSetChanged();
			MyUtil.postRefreshComplete(lvList);
			setThread_flag(false);
		} else {
			isMore = false;
			setThread_flag(false);
			if (isNewMore) {
				getNewPlatformLogMore();
			}
		}
	}
	
	/**
	 * Replaces the list with the most recent stored rows (null date) in display order; fewer than
	 * 6 rows means the database has no older page. Callers must notify the adapter afterwards.
	 */
	void getDBPlatformLastLog() {
		arrListItem.clear();
		ArrayList<PlatformMsgItem> array = DBUtil.readPlatformMessageList(mContext,myglobal.user.getUserIdx(), null,"");
		if (array.size()>0) {
			for (int i=0;i<array.size();i++) {
				arrListItem.add(0, array.get(i));
			}
			
			if (array.size()<6) {
				isMore = false;
			} else {
				isMore = true;
			}
			
		} else {
			isMore = false;
		}
		
	}

	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		return true;
	}
	
	@Override
	protected void onDestroy(){
		// Cleared under the same lock the send methods use when they append.
		synchronized(arrListItem) {
			arrListItem.clear();
		}
	
		// Pairs with the registerReceiver call in initReciever.
		if (pingtaiReceiver!=null) {
			unregisterReceiver(pingtaiReceiver);
		}
		if (pingtaiBar!=null) {
			pingtaiBar.onDestory();
		}
	  	
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		// Mirrors onResume: the same preference decides whether routing is reset or the sensor
		// listener is removed.
		boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if(voiceMode){
			CloseSpeaker();
		}else{
			mSensorManager.unregisterListener(this);
		}
		
		// Stops any voice clip and resets its icon so playback does not go on in the background.
		if (adapter!=null) {
			adapter.doFinish();
		}
		
		super.onPause();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * A reading equal to the sensor's maximum range calls CloseSpeaker, which sets normal mode
	 * with the speakerphone on; any smaller reading calls OpenSpeaker, which sets in-communication
	 * mode and turns the speakerphone off. Only the first value of the event is read.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float range = event.values[0];
		if (range == mSensor.getMaximumRange()) {
			CloseSpeaker();
		} else {
			OpenSpeaker();
		}

	}
	
	int currVolume = 0;
	int currVolume2 = 0;
	/**
	 * Puts the audio manager into communication mode, records the current call and music volumes,
	 * calls the hidden AudioSystem.setForceUse through reflection with arguments (1, 1), and turns
	 * the speakerphone off. Reflection failures are only logged, so the mode and speakerphone
	 * changes still apply where that method is missing.
	 */
	public void OpenSpeaker() {

			if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			currVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			//开启扬声器
			try {
				@SuppressWarnings("rawtypes")
				Class audioSystemClass = Class.forName("android.media.AudioSystem");
				@SuppressWarnings("unchecked")
				Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
				setForceUse.setAccessible(true);
				setForceUse.invoke(null,1,1);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
			}

	}
	
	/**
	 * Returns audio to normal mode with the speakerphone on; the guarded block repeats the same
	 * settings inside a try so that exceptions there are only logged.
	 */
	public void CloseSpeaker(){
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		
		try {
			if(audioManager!=null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				if(!audioManager.isSpeakerphoneOn()){
					audioManager.setSpeakerphoneOn(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * The header back button hides the keyboard and broadcasts ShowTabbar rather than finishing
	 * the activity; the menu-toggle icon hides the menu row and shows the input bar, the reverse
	 * of OnShowMenu.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (this.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			}
			
			Intent it = new Intent("com.elvorio.sqms.action.ShowTabbar");
			mContext.sendBroadcast(it);
			break;
		case R.id.ivShowChatMenu:
			secMenu.setVisibility(View.GONE);
			pingtaiBar.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Posting puts setSelection on the list's message queue, so it runs after the layout pass
	 * started by the preceding notifyDataSetChanged and lands on the newly added last row.
	 */
	private void scrollMyListViewToBottom() {
		actualListView.post(new Runnable() {
 
			@Override
 			public void run() {
 				actualListView.setSelection(adapter.getCount() - 1);
 			}
 		});
 	}
	
	
	/**
	 * Handles pushed messages and reload requests while the screen exists. A pushed message is
	 * appended and shown at the bottom; a rating-request message ends the agent session by moving
	 * the admin index to the old slot, which TaskPingjia later sends. News cards carry their
	 * articles in a separate extra.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent==null || intent.getAction() == null || mContext==null) return;
			
			if(intent.getAction().equals("com.elvorio.sqms.action.NewPingtaiMessage")) {
				PlatformMsgItem msgItem = (PlatformMsgItem)intent.getSerializableExtra("msgItem");
				if (msgItem!=null) {
					if (msgItem.fileType==MSG_TYPE_PINGJIA) {
						UtilsMe.setPingtaiOldAdminIdx(mContext, UtilsMe.getPingtaiAdminIdx(mContext));
						UtilsMe.setPingtaiAdminIdx(mContext, 0);
					}
					if (msgItem.fileType==MSG_TYPE_PICTEXT) {
						ArrayList<PlatformNewsItem> arrNews = (ArrayList<PlatformNewsItem>)intent.getSerializableExtra("arrNews");
						msgItem.arrNews = arrNews;
					}
					arrListItem.add(msgItem);
					adapter.notifyDataSetChanged();
					scrollMyListViewToBottom();
					
					boolean PTSetVibrate = MyUtil.getBooleanPreferences1(mContext, "PTSetVibrate");
					if(PTSetVibrate){
						Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE) ;
						// Android vibration patterns begin with a delay: wait 0 ms, vibrate 200
						// ms, pause 300 ms, vibrate 500 ms; the repeat index -1 plays the pattern
						// once.
						long [] pattern = {0,200,300,500};   // OFF/ON/OFF/ON...
				        vibe.vibrate(pattern,-1);
					}
				
				}
			} else if (intent.getAction().equals("com.elvorio.sqms.action.ReloadContacts")) {
				// A reload rebuilds the list from the database, then fetches newer messages when a
				// connection is available; the code 34 reply appends them.
				if (mContext==null) return;
				getDBPlatformLastLog();
				adapter.notifyDataSetChanged();
				if (arrListItem.size()>0) {
					scrollMyListViewToBottom();
				}
				if (MyUtil.canConnect(mContext, false)) {
					getNewPlatformLog();
				}
			} 
		}
	}
	
	
	/**
	 * Draws arrListItem rows and owns voice playback state: clickItem is the row playing or about
	 * to play, mPlayer its player, and upload_progress the progress bar of the uploading video row
	 * that HttpMultiPartPost updates.
	 */
	public class MyListAdapter extends BaseAdapter {
		private Context mContext;
		PlatformMsgItem clickItem;
		
		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return arrListItem.size();
		}

		public Object getItem(int position) {
			return arrListItem.get(position);
		}

		/**
		 * Positions double as IDs, so IDs shift when older rows are put at the front.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds one player at a time: stopPlaying releases it before another clip starts, and
		 * completion releases and clears it.
		 */
		private MediaPlayer mPlayer = null;
		/**
		 * Set by getView to the bar of the video row being uploaded; progress goes to whichever
		 * row last bound it.
		 */
		ProgressBar upload_progress = null;
		
		/**
		 * Inflates or reuses a row, then picks one of four shapes: a hint line for fileType above
		 * 100, a stack of news cards for MSG_TYPE_PICTEXT, the user's own bubble when sendType is
		 * 0, and the agent's bubble otherwise. Because rows are recycled, each branch sets the
		 * visibility of its sibling layouts explicitly. A time header is added above the first row
		 * and after gaps of three minutes or more.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (position >= arrListItem.size()) {
				return convertView;
			}
			
			View v = convertView;
		
			ViewHolder viewHolder;
		
	    	// New rows look up every child once and keep them in a ViewHolder tag; recycled rows
	    	// reuse that holder.
	    	if (v == null) {
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_pingtai, null);
	    		//new ViewHolder
	    		viewHolder = new ViewHolder();
		    	 
	    		viewHolder.tvItemTitle = (TextView)v.findViewById(R.id.tvItemTitle);
	    		viewHolder.otherLayout = (LinearLayout)v.findViewById(R.id.otherLayout);
	    		viewHolder.myLayout = (RelativeLayout)v.findViewById(R.id.myLayout);
	    		viewHolder.tvOtherYonghuming = (TextView)v.findViewById(R.id.tvOtherYonghuming);
	    		viewHolder.ivOtherPhoto = (ImageView)v.findViewById(R.id.ivOtherPhoto);
	    		viewHolder.tvOtherContent = (TextView)v.findViewById(R.id.tvOtherContent);
	    		viewHolder.ivMyPhoto = (ImageView)v.findViewById(R.id.ivMyPhoto);
	    		viewHolder.tvMyContent = (TextView)v.findViewById(R.id.tvMyContent);
	    		viewHolder.otherProgLayout = (LinearLayout)v.findViewById(R.id.otherProgLayout);
	    		viewHolder.myProgLayout = (LinearLayout)v.findViewById(R.id.myProgLayout);
	    		
	    		viewHolder.otherVoiceLayout = (LinearLayout)v.findViewById(R.id.otherVoiceLayout);
	    		viewHolder.ivOtherVoice = (ImageView)v.findViewById(R.id.ivOtherVoice);
	    		viewHolder.tvOtherVoiceLength = (TextView)v.findViewById(R.id.tvOtherVoiceLength);
	    		viewHolder.myVoiceLayout = (LinearLayout)v.findViewById(R.id.myVoiceLayout);
	    		viewHolder.ivMyVoice = (ImageView)v.findViewById(R.id.ivMyVoice);
	    		viewHolder.tvMyVoiceLength = (TextView)v.findViewById(R.id.tvMyVoiceLength);
	    		
	    		viewHolder.otherPicLayout = (LinearLayout)v.findViewById(R.id.otherPicLayout);
	    		viewHolder.ivOtherSendPhoto = (ImageView)v.findViewById(R.id.ivOtherSendPhoto);
	    		viewHolder.myPicLayout = (LinearLayout)v.findViewById(R.id.myPicLayout);
	    		viewHolder.ivMySendPhoto = (ImageView)v.findViewById(R.id.ivMySendPhoto);
	    		
	    		viewHolder.otherVideoLayout = (LinearLayout)v.findViewById(R.id.otherVideoLayout);
	    		viewHolder.ivOtherSendVideo = (ImageView)v.findViewById(R.id.ivOtherSendVideo);
	    		viewHolder.ivOtherVideoPlay = (ImageView)v.findViewById(R.id.ivOtherVideoPlay);
	    		
	    		viewHolder.myVideoProgressLayout = (LinearLayout)v.findViewById(R.id.myVideoProgressLayout);
	    		viewHolder.myVideoLayout = (LinearLayout)v.findViewById(R.id.myVideoLayout);
	    		viewHolder.ivMySendVideo = (ImageView)v.findViewById(R.id.ivMySendVideo);
	    		viewHolder.ivMyVideoPlay = (ImageView)v.findViewById(R.id.ivMyVideoPlay);
	    		viewHolder.upload_prog = (ProgressBar)v.findViewById(R.id.upload_prog);
	    		viewHolder.ivMyVideoCancel = (ImageView)v.findViewById(R.id.ivMyVideoCancel);
	    		
	    		viewHolder.otherPositionLayout = (LinearLayout)v.findViewById(R.id.otherPositionLayout);
	    		viewHolder.tvOtherPosition = (TextView)v.findViewById(R.id.tvOtherPosition);
	    		viewHolder.myPositionLayout = (LinearLayout)v.findViewById(R.id.myPositionLayout);
	    		viewHolder.tvMyPosition = (TextView)v.findViewById(R.id.tvMyPosition);
	    		viewHolder.otherPingjiaLayout = (LinearLayout)v.findViewById(R.id.otherPingjiaLayout);
	    		viewHolder.liOtherPingjiaButton = (LinearLayout)v.findViewById(R.id.liOtherPingjiaButton);
	    		viewHolder.tvOtherPingjiaTitle = (TextView)v.findViewById(R.id.tvOtherPingjiaTitle);
	    		viewHolder.tvOtherHaoping = (TextView)v.findViewById(R.id.tvOtherHaoping);
	    	    viewHolder.tvOtherZhongping= (TextView)v.findViewById(R.id.tvOtherZhongping);
	    	    viewHolder.tvOtherChaping = (TextView)v.findViewById(R.id.tvOtherChaping);
	    	    
	    	    viewHolder.tvItemHint = (TextView)v.findViewById(R.id.tvItemHint);
	    	    
	    	    viewHolder.pingtaiLayout = (LinearLayout)v.findViewById(R.id.pingtaiLayout);
	    	    
	    	    viewHolder.ivOtherReadCheck = (ImageView)v.findViewById(R.id.ivOtherReadCheck);
	    	    
	    	    v.setTag(viewHolder);
		    } else {
	    		viewHolder = (ViewHolder)v.getTag();
	    	}
	    	
	       	PlatformMsgItem item = arrListItem.get(position);
	       	if (item!=null) {
	       		// Shared long-press handler for text and picture bubbles: rows still uploading are
	       		// ignored, others are saved in action_item and posted to the activity handler as
	       		// type 501. Returning false does not consume the event.
	       		OnLongClickListener onLongClickListener = new OnLongClickListener() {
		       		public boolean onLongClick(View v) {
		       			PlatformMsgItem item = (PlatformMsgItem)v.getTag();
		       			if (item.beingUpload!=1) {
		       				action_item = item;
			      			MyUtil.gotoHandler(501, 0, "", ((pingtaiActivity)mContext).handler);
		       			}
		       			return false;
		       		}
		       	};
	       		
		      	// Locally created hint rows (types 101, 102, 103 and 111 in this code) use
		      	// fileType above 100 and show only their text.
		      	if (item.fileType>100) {
		      		viewHolder.tvItemHint.setVisibility(View.VISIBLE);
		      		viewHolder.otherLayout.setVisibility(View.GONE);
					viewHolder.myLayout.setVisibility(View.GONE);
					viewHolder.tvItemHint.setText(item.content);
					viewHolder.pingtaiLayout.setVisibility(View.GONE);
		      	} else if (item.fileType==MSG_TYPE_PICTEXT) {
		      		viewHolder.tvItemHint.setVisibility(View.GONE);
		      		viewHolder.otherLayout.setVisibility(View.GONE);
					viewHolder.myLayout.setVisibility(View.GONE);
					viewHolder.pingtaiLayout.setVisibility(View.VISIBLE);
					
					// Cards are rebuilt on every bind; removing the old children first keeps a
					// recycled row from showing another item's cards.
					if (item.arrNews!=null && item.arrNews.size()>0) {
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				       	viewHolder.pingtaiLayout.removeAllViews();
				       	
				       	// A large card is the screen width minus 40dp, at half that height; for
				       	// example a 1080px screen at 3x density gives 1080 - 120 = 960 by 480
				       	// pixels.
				       	int width = myglobal.SCR_WIDTH - MyUtil.convertDipToPixels(mContext, 40);
				       	int height = (int)(width/2);
				       	// 动态增加各种SUBITEM
				       	for (int i=0;i<item.arrNews.size();i++) {
				       		PlatformNewsItem pNewsItem = item.arrNews.get(i);
				       		LinearLayout subview = null;
				       		
				       		// mainFlag 1 picks the wide card with a full-size image; other entries
				       		// use the small layout with an image sized to the photoSize dimension.
				       		if (pNewsItem.mainFlag==1) {
				       			subview = (LinearLayout)vi.inflate(R.layout.pingtai_item_large, null);
				       			RelativeLayout llParent = (RelativeLayout)subview.findViewById(R.id.llParent);
				       			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)llParent.getLayoutParams();
				       			if (lp!=null) {
				       				lp.width = width;
				       				lp.height = height;
				       				llParent.setLayoutParams(lp);
				       			}
				       			ImageView ivItemIcon = (ImageView)subview.findViewById(R.id.ivItemIcon);
				       			showImageByLoader(MyHttpConnection.getPhotoURL(pNewsItem.imagePath, 0,0), ivItemIcon, optionsBanner, 1);
				       		} else {
				       			subview = (LinearLayout)vi.inflate(R.layout.pingtai_item_small, null);
				       			ImageView ivItemIcon = (ImageView)subview.findViewById(R.id.ivItemIcon);
				       			showImageByLoader(MyHttpConnection.getPhotoURL(pNewsItem.imagePath,(int)getResources().getDimension(R.dimen.photoSize),0), ivItemIcon, optionsIcon, 0);
				       		}
				       		
				       		TextView tvItemTitle = (TextView)subview.findViewById(R.id.tvItemTitle);
				       		tvItemTitle.setText(pNewsItem.title);
				       		
				       		// The tap target is kept in the card's tag and read by the click
				       		// listener. linkFlag 0 opens the server's detail page for this
				       		// sub-article; any other value opens the article's own link with the
				       		// user's identity parameters appended.
				       		if (pNewsItem.linkFlag==0) {
				       			subview.setTag("http://api.chatplatform.example:8080/YAChatManage/clientAPI/showNewsDetail?platformId=41&subNewsIdx="+pNewsItem.subIdx);
				       		} else {
				       			String linkPath = pNewsItem.linkPath;
				       			String para = "customer_id=" + MyUtil.passport_encrypt("".toString()) + "&user_id=" + MyUtil.passport_encrypt(String.valueOf(myglobal.user.getThird_userIdx())) + "&openid=" + myglobal.user.getThird_weixin_openid() + "&fromuser=" + myglobal.user.getThird_weixin_openid() ;
				       			Log.e("loginlink1", para);
				       			// The separator depends on whether the link already has a query: a
				       			// link containing ?a=1 gets &customer_id=..., a link with no ?
				       			// gets ?customer_id=....
				       			if (linkPath.contains("?")) {
				    				linkPath = linkPath + "&" + para;
				    			} else {
				    				linkPath = linkPath + "?" + para;
				    			}
				       			subview.setTag(linkPath);
				       		}
				       		subview.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
						    		Intent it = new Intent(mContext, webviewActivity.class);
						    		it.putExtra("page_url", (String)v.getTag());
						    		it.putExtra("title", getString(R.string.label_weisanyun));
						    		startActivity(it);
								}
							});
				       		viewHolder.pingtaiLayout.addView(subview);
				       	}
				    }
		      	} else if (item.sendType==0) {
		      		// This branch is the user's own message (sendType 0); processMenu builds rows
		      		// with sendType 1, so they appear on the agent's side.
		      		viewHolder.tvItemHint.setVisibility(View.GONE);
		      		// Videos show their own progress overlay, so the generic spinner is hidden for
		      		// them even while uploading.
		      		if (item.fileType==MSG_TYPE_VIDEO) {
		      			viewHolder.myProgLayout.setVisibility(View.GONE);
		      		} else if (item.beingUpload==1) {
		      			viewHolder.myProgLayout.setVisibility(View.VISIBLE);
		      		} else {
		      			viewHolder.myProgLayout.setVisibility(View.GONE);
		      		}
		      		
					viewHolder.otherLayout.setVisibility(View.GONE);
					viewHolder.myLayout.setVisibility(View.VISIBLE);
					viewHolder.pingtaiLayout.setVisibility(View.GONE);
					
					showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), viewHolder.ivMyPhoto, optionsRound200Portrait, 0);
					if (item.fileType==MSG_TYPE_TEXT) {
						viewHolder.tvMyContent.setVisibility(View.VISIBLE);
						viewHolder.myVoiceLayout.setVisibility(View.GONE);
						viewHolder.myPicLayout.setVisibility(View.GONE);
						viewHolder.myPositionLayout.setVisibility(View.GONE);
						viewHolder.myVideoLayout.setVisibility(View.GONE);
						viewHolder.tvMyContent.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvMyContent.getTextSize()),
							      BufferType.SPANNABLE);

						viewHolder.tvMyContent.setTag(item);
						
						viewHolder.tvMyContent.setOnLongClickListener(onLongClickListener);
						
					} else if (item.fileType==MSG_TYPE_PICTURE) {
						viewHolder.myPicLayout.setVisibility(View.VISIBLE);
						viewHolder.myVoiceLayout.setVisibility(View.GONE);
						viewHolder.tvMyContent.setVisibility(View.GONE);
						viewHolder.myPositionLayout.setVisibility(View.GONE);
						viewHolder.myVideoLayout.setVisibility(View.GONE);
						
						// Large emoji are stored as images/large/<name>.png and drawn from a
						// bundled drawable: the prefix and the last four characters are cut off to
						// get the resource name, so images/large/smile.png becomes smile. Click
						// handlers are cleared so a recycled row does not open the viewer.
						if (item.content.startsWith("images/large/")) {
							int width = MyUtil.convertDipToPixels(mContext, 70);
							LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(width, width);
							viewHolder.ivMySendPhoto.setLayoutParams(lp);
							int id = mContext.getResources().getIdentifier(item.content.substring("images/large/".length(),item.content.length()-4), "drawable", mContext.getPackageName());
							viewHolder.ivMySendPhoto.setImageResource(id);
							viewHolder.myPicLayout.setBackgroundResource(0);
							viewHolder.ivMySendPhoto.setOnClickListener(null);
							viewHolder.ivMySendPhoto.setOnLongClickListener(null);
						} else {
							viewHolder.myPicLayout.setBackgroundResource(R.drawable.selector_chatto);
							
							int width;
							// extra acts as a height factor: factors below 1 get a 150dp width,
							// others 100dp, and the height is the width times the factor; for
							// example 0.5 gives 150dp wide and half as tall, 1.5 gives 100dp wide
							// and 150dp tall.
							if (MyUtil.getDoubleFromString(item.extra)<1) {
								width = MyUtil.convertDipToPixels(mContext, 150);
							} else {
								width = MyUtil.convertDipToPixels(mContext, 100);
							}
							int height = (int)(width*MyUtil.getDoubleFromString(item.extra));
							LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(width, height);
							viewHolder.ivMySendPhoto.setLayoutParams(lp);
							// While uploading, content is still the local file path, so the image
							// loads from that file without caching; after upload, content is the
							// server path.
							if (item.beingUpload==1) {
								imageLoader.displayImage(Uri.fromFile(new File(item.content)).toString(), viewHolder.ivMySendPhoto, optionsNoCache);
							} else {
								showImageByLoader(MyHttpConnection.getPhotoURL(item.content,(int)getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivMySendPhoto, optionsBanner, 1);
							}
							
							viewHolder.ivMySendPhoto.setTag(item);
							viewHolder.ivMySendPhoto.setOnLongClickListener(onLongClickListener);
							
							viewHolder.ivMySendPhoto.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									PlatformMsgItem item = (PlatformMsgItem)v.getTag();
									// The viewer gets every non-emoji picture in list order, and
									// current is the index of the tapped one, matched by msgIdx;
									// with no match it opens at the first.
									if (item.beingUpload!=1) {
								  		int current = 0;
										ArrayList<String> array = new ArrayList<String>();
										for (int i = 0;i<arrListItem.size();i++) {
											PlatformMsgItem item2 = arrListItem.get(i);
											if (item2.fileType == MSG_TYPE_PICTURE && !item2.content.startsWith("images/large/")) {
												array.add(MyHttpConnection.getMediaURL(item2.content));
												if (item.msgIdx==item2.msgIdx) {
													current = array.size() - 1;
												}
											}
										}

										Intent it = new Intent(mContext,ImageViewActivity.class);
										it.putExtra("call_type", 1);
										it.putExtra("image_list", array);
										it.putExtra("current", current);
										mContext.startActivity(it);
									}
								}
							});
						}
					} else if (item.fileType==MSG_TYPE_VIDEO) {
						viewHolder.myVideoLayout.setVisibility(View.VISIBLE);
						viewHolder.myPicLayout.setVisibility(View.GONE);
						viewHolder.myVoiceLayout.setVisibility(View.GONE);
						viewHolder.tvMyContent.setVisibility(View.GONE);
						viewHolder.myPositionLayout.setVisibility(View.GONE);
						
						int width;
						if (MyUtil.getDoubleFromString(item.extra)<1) {
							width = MyUtil.convertDipToPixels(mContext, 150);
						} else {
							width = MyUtil.convertDipToPixels(mContext, 100);
						}
						int height = (int)(width*MyUtil.getDoubleFromString(item.extra));
						RelativeLayout.LayoutParams lp = new  RelativeLayout.LayoutParams(width, height);
						viewHolder.ivMySendVideo.setLayoutParams(lp);
						
						// An uploading video shows the progress overlay and registers its bar in
						// upload_progress; its thumbnail comes from the local file written by
						// sendChatVideo.
						if (item.beingUpload==1) {
							viewHolder.myVideoProgressLayout.setVisibility(View.VISIBLE);
							upload_progress = viewHolder.upload_prog;
							upload_progress.setIndeterminate(false);
							imageLoader.displayImage(Uri.fromFile(new File(MyHttpConnection.getLocalVideoThumbnail(item.content))).toString(), viewHolder.ivMySendVideo, optionsNoCache);
						} else {
							viewHolder.myVideoProgressLayout.setVisibility(View.GONE);
							showImageByLoader(MyHttpConnection.getVideoThumbnailURL(item.content,(int)getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivMySendVideo, optionsBanner, 1);
						}
						
						viewHolder.ivMyVideoCancel.setTag(item);
						// Shutting the client down makes the background request fail; handler type
						// 14 then sees cancel_upload and reports a cancellation.
						viewHolder.ivMyVideoCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								PlatformMsgItem item = (PlatformMsgItem)v.getTag();
								if (item.beingUpload!=0) {
									if (((pingtaiActivity)mContext).httpClient!=null) {
										((pingtaiActivity)mContext).cancel_upload = true;
										((pingtaiActivity)mContext).httpClient.getConnectionManager().shutdown();
										((pingtaiActivity)mContext).httpClient = null;
									}
								}
							}
						});
						viewHolder.ivMyVideoPlay.setTag(item);
						viewHolder.ivMyVideoPlay.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								PlatformMsgItem item = (PlatformMsgItem)v.getTag();
								if (item.beingUpload!=1) {
									Intent it = new Intent(mContext, shipinActivity.class);
									it.putExtra("url", MyHttpConnection.getMediaURL(item.content));
									mContext.startActivity(it);
								}
							}
						});
					} else if (item.fileType==MSG_TYPE_VOICE) {
						viewHolder.myVoiceLayout.setVisibility(View.VISIBLE);
						viewHolder.tvMyContent.setVisibility(View.GONE);
						viewHolder.myPicLayout.setVisibility(View.GONE);
						viewHolder.myPositionLayout.setVisibility(View.GONE);
						viewHolder.myVideoLayout.setVisibility(View.GONE);
						
						viewHolder.tvMyVoiceLength.setText(""+item.extra+"");
						// isPlaying lives on the item, so a row rebound while its clip plays still
						// shows the animation.
						if (item.isPlaying==1) {
							viewHolder.ivMyVoice.setImageResource(R.anim.voice_to_icon_anim);
							AnimationDrawable ani = (AnimationDrawable)viewHolder.ivMyVoice.getDrawable();
							ani.start();
						} else {
							viewHolder.ivMyVoice.setImageResource(R.drawable.chatto_voice_playing);
						}
						
						viewHolder.ivMyVoice.setTag(item);
						viewHolder.ivMyVoice.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								PlatformMsgItem item = (PlatformMsgItem)v.getTag();
								if (item.beingUpload!=1) {
									// Tapping the playing clip stops it. Tapping another clip
									// stops the current one, resets its icon, and starts this one
									// 500 ms later; clickItem is only assigned inside that delayed
									// runnable.
									if (item.isPlaying==1) {
										item.isPlaying = 0;
										stopPlaying();
										((ImageView)v).setImageResource(R.drawable.chatto_voice_playing);
										if (clickItem!=null && clickItem.msgIdx==item.msgIdx) {
											clickItem = null;
										}
									} else {
										if (clickItem != null) {
											clickItem.isPlaying = 0;
											if (clickItem.ivVoice!=null) {
												// ivVoice is the image view last bound to that item;
												// its sender decides between the outgoing and the
												// incoming idle icon.
												if (clickItem.senderIdx==myglobal.user.getUserIdx()) {
													clickItem.ivVoice.setImageResource(R.drawable.chatto_voice_playing);
												} else {
													clickItem.ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);
												}
											}
											stopPlaying();
										}
										item.ivVoice = (ImageView)v;
										item.isPlaying = 1;
										final PlatformMsgItem item2 = item;
									    new Handler().postDelayed(new Runnable(){
											public void run() {
												clickItem = item2;
												startPlaying(MyHttpConnection.getMediaURL(item2.content), clickItem, 0);
										    	clickItem.ivVoice.setImageResource(R.anim.voice_to_icon_anim);
										    	AnimationDrawable ani = (AnimationDrawable)clickItem.ivVoice.getDrawable();
												ani.start();
											}
									    }, 500);
									}
								}
							}
						});
					}  else if (item.fileType==MSG_TYPE_POSITION) {
						viewHolder.myPositionLayout.setVisibility(View.VISIBLE);
					  	viewHolder.myVoiceLayout.setVisibility(View.GONE);
						viewHolder.myPicLayout.setVisibility(View.GONE);
						viewHolder.tvMyContent.setVisibility(View.GONE);
						viewHolder.myVideoLayout.setVisibility(View.GONE);
						viewHolder.tvMyPosition.setText(item.content);
						
						viewHolder.tvMyPosition.setTag(item);
						viewHolder.tvMyPosition.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								PlatformMsgItem item = (PlatformMsgItem)v.getTag();
								if (item.beingUpload!=1) {
									String locationName = item.content;
									String longitude = "0";
									String latitude = "0";
									// extra holds latitude,longitude; when it is missing or has
									// fewer than two parts, both default to 0.
									if (MyUtil.isValid(item.extra)) {
										String [] loc = item.extra.split(",");
										if (loc.length>=2) {
											latitude = loc[0];
											longitude = loc[1];
										}
									}
									Intent it = new Intent(mContext, LocationActivity.class);
									it.putExtra("call_type", 0);
									it.putExtra("latitude", latitude);
									it.putExtra("longitude", longitude);
									it.putExtra("strAddress", locationName);
									mContext.startActivity(it);
								}
							}
						});
					} 
					
				}else {
			    	viewHolder.tvItemHint.setVisibility(View.GONE);
		      			viewHolder.otherLayout.setVisibility(View.VISIBLE);
						viewHolder.myLayout.setVisibility(View.GONE);
						viewHolder.pingtaiLayout.setVisibility(View.GONE);
			  	      	
			  	      	if (item.beingUpload==1) {
			  	      		viewHolder.otherProgLayout.setVisibility(View.VISIBLE);
			  	      	} else {
	    		      		viewHolder.otherProgLayout.setVisibility(View.GONE);
	    		      	}
			  	      	viewHolder.tvOtherYonghuming.setText(item.adminName);
		  	      		showImageByLoader(UtilsMe.getAdminImg(item.adminIdx, false), viewHolder.ivOtherPhoto, optionsRound200Portrait, 0);
						if (item.fileType==MSG_TYPE_TEXT) {
							viewHolder.tvOtherContent.setVisibility(View.VISIBLE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							viewHolder.otherPingjiaLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							viewHolder.tvOtherContent.setVisibility(View.VISIBLE);
							
							viewHolder.tvOtherContent.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvOtherContent.getTextSize()),
								      BufferType.SPANNABLE);

							viewHolder.tvOtherContent.setTag(item);
							
							viewHolder.tvOtherContent.setOnLongClickListener(onLongClickListener);
						} else if (item.fileType==MSG_TYPE_PICTURE) {
							viewHolder.otherPicLayout.setVisibility(View.VISIBLE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							viewHolder.otherPingjiaLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							
							if (item.content.startsWith("images/large/")) {
								int width = MyUtil.convertDipToPixels(mContext, 70);
								LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(width, width);
								viewHolder.ivOtherSendPhoto.setLayoutParams(lp);
								int id = mContext.getResources().getIdentifier(item.content.substring("images/large/".length(),item.content.length()-4), "drawable", mContext.getPackageName());
								viewHolder.ivOtherSendPhoto.setImageResource(id);
								viewHolder.otherPicLayout.setBackgroundResource(0);
								viewHolder.ivOtherSendPhoto.setOnClickListener(null);
								viewHolder.ivOtherSendPhoto.setOnLongClickListener(null);
							} else {
								viewHolder.otherPicLayout.setBackgroundResource(R.drawable.selector_chatfrom);
								int width;
								if (MyUtil.getDoubleFromString(item.extra)<1) {
									width = MyUtil.convertDipToPixels(mContext, 150);
								} else {
									width = MyUtil.convertDipToPixels(mContext, 100);
								}
								int height = (int)(width*MyUtil.getDoubleFromString(item.extra));
								LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(width, height);
								viewHolder.ivOtherSendPhoto.setLayoutParams(lp);
								showImageByLoader(MyHttpConnection.getPhotoURL(item.content,(int)getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivOtherSendPhoto, optionsBanner, 1);
								
								viewHolder.ivOtherSendPhoto.setTag(item);
								viewHolder.ivOtherSendPhoto.setOnLongClickListener(onLongClickListener);
								
								viewHolder.ivOtherSendPhoto.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										PlatformMsgItem item = (PlatformMsgItem)v.getTag();
								  		int current = 0;
										ArrayList<String> array = new ArrayList<String>();
										for (int i = 0;i<arrListItem.size();i++) {
											PlatformMsgItem item2 = arrListItem.get(i);
											if (item2.fileType == MSG_TYPE_PICTURE && !item2.content.startsWith("images/large/")) {
												array.add(MyHttpConnection.getMediaURL(item2.content));
												if (item.msgIdx==item2.msgIdx) {
													current = array.size() - 1;
												}
											}
										}
										
										Intent it = new Intent(mContext,ImageViewActivity.class);
										it.putExtra("call_type", 1);
										it.putExtra("image_list", array);
										it.putExtra("current", current);
										mContext.startActivity(it);
								  	}
								});
							}
						} else if (item.fileType==MSG_TYPE_VIDEO) {
							viewHolder.otherVideoLayout.setVisibility(View.VISIBLE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherPingjiaLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							
							int width;
							if (MyUtil.getDoubleFromString(item.extra)<1) {
								width = MyUtil.convertDipToPixels(mContext, 150);
							} else {
								width = MyUtil.convertDipToPixels(mContext, 100);
							}
							int height = (int)(width*MyUtil.getDoubleFromString(item.extra));
							RelativeLayout.LayoutParams lp = new  RelativeLayout.LayoutParams(width, height);
							viewHolder.ivOtherSendVideo.setLayoutParams(lp);
							showImageByLoader(MyHttpConnection.getVideoThumbnailURL(item.content,(int)getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivOtherSendVideo, optionsBanner, 1);
							viewHolder.ivOtherVideoPlay.setTag(item);
							viewHolder.ivOtherVideoPlay.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									PlatformMsgItem item = (PlatformMsgItem)v.getTag();
									Intent it = new Intent(mContext, shipinActivity.class);
									it.putExtra("url", MyHttpConnection.getMediaURL(item.content));
									mContext.startActivity(it);
								}
							});
						} else if (item.fileType==MSG_TYPE_VOICE) {
							viewHolder.otherVoiceLayout.setVisibility(View.VISIBLE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherPingjiaLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							
							// An unplayed incoming clip shows a marker; the marker view is also
							// saved on the item so the click handler can hide it.
							if (item.played==1) {
								viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							} else {
								viewHolder.ivOtherReadCheck.setVisibility(View.VISIBLE);
							}
							
							viewHolder.tvOtherVoiceLength.setText(""+item.extra+"");
							if (item.isPlaying==1) {
								viewHolder.ivOtherVoice.setImageResource(R.anim.voice_from_icon_anim);
								AnimationDrawable ani = (AnimationDrawable)viewHolder.ivOtherVoice.getDrawable();
								ani.start();
							} else {
								viewHolder.ivOtherVoice.setImageResource(R.drawable.chatfrom_voice_playing);
							}
							item.ivOtherReadCheck = viewHolder.ivOtherReadCheck;
							
							viewHolder.ivOtherVoice.setTag(item);
							viewHolder.ivOtherVoice.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									PlatformMsgItem item = (PlatformMsgItem)v.getTag();

									if (item.isPlaying==1) {
										item.isPlaying = 0;
										stopPlaying();
										((ImageView)v).setImageResource(R.drawable.chatfrom_voice_playing);
										if (clickItem!=null && clickItem.msgIdx==item.msgIdx) {
											clickItem = null;
										}
									} else {
										if (clickItem != null) {
											clickItem.isPlaying = 0;
											if (clickItem.ivVoice!=null) {
												if (clickItem.senderIdx==myglobal.user.getUserIdx()) {
													clickItem.ivVoice.setImageResource(R.drawable.chatto_voice_playing);
												} else {
													clickItem.ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);
												}
											}
											stopPlaying();
										}
										
										// First playback marks the row as played in memory and in
										// the database and hides the marker at once, before the
										// clip starts.
										if (item.played==0) {
											item.played = 1;
											DBUtil.setMsgRead(myglobal, myglobal.user.getUserIdx() , item.msgIdx,2);
											if (item.ivOtherReadCheck!=null) {
												item.ivOtherReadCheck.setVisibility(View.GONE);
											}
										}
										
										item.ivVoice = (ImageView)v;
										item.isPlaying = 1;
										final PlatformMsgItem item2 = item;
									    new Handler().postDelayed(new Runnable(){
											public void run() {
												clickItem = item2;
												startPlaying(MyHttpConnection.getMediaURL(item2.content), clickItem, 1);
										    	clickItem.ivVoice.setImageResource(R.anim.voice_from_icon_anim);
										    	AnimationDrawable ani = (AnimationDrawable)clickItem.ivVoice.getDrawable();
										    	ani.start();
											}
									    }, 500);
									}
								}
							});
						} else if (item.fileType==MSG_TYPE_POSITION) {
							viewHolder.otherPositionLayout.setVisibility(View.VISIBLE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							viewHolder.otherPingjiaLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							viewHolder.tvOtherPosition.setText(item.content);
							viewHolder.tvOtherPosition.setTag(item);
							viewHolder.tvOtherPosition.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									PlatformMsgItem item = (PlatformMsgItem)v.getTag();
									String locationName = item.content;
									String longitude = "0";
									String latitude = "0";
									if (MyUtil.isValid(item.extra)) {
										String [] loc = item.extra.split(",");
										if (loc.length>=2) {
											latitude = loc[0];
											longitude = loc[1];
										}
									}
									Intent it = new Intent(mContext, LocationActivity.class);
									it.putExtra("call_type", 0);
									it.putExtra("latitude", latitude);
									it.putExtra("longitude", longitude);
									it.putExtra("strAddress", locationName);
									mContext.startActivity(it);
								}
							});
						}  else if (item.fileType == 5) {
							viewHolder.otherPingjiaLayout.setVisibility(View.VISIBLE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							// For rating rows, played also means rated: 0 shows the three buttons,
							// 1 (set by TaskPingjia on success) shows the closing title. Each
							// button keeps its row position as a string tag and copies it into
							// sel_position before starting TaskPingjia with type 0, 1 or 2.
							if (item.played==0) {
								viewHolder.tvOtherPingjiaTitle.setText("请您对我的服务做出评价！");
								viewHolder.liOtherPingjiaButton.setVisibility(View.VISIBLE);
								viewHolder.tvOtherHaoping.setTag(""+position);
								viewHolder.tvOtherHaoping.setOnClickListener(new OnClickListener() {
					    			public void onClick(View v) {
					    				try {
					    					int nPos = Integer.parseInt((String)v.getTag());
					    					sel_position = nPos;
					    					new TaskPingjia(TaskPingjia.TYPE_HAOPING).execute();
					    				} catch (Exception e) {
					    					e.printStackTrace();
					    				}
					    			}
					    		});
								viewHolder.tvOtherZhongping.setTag(""+position);
								viewHolder.tvOtherZhongping.setOnClickListener(new OnClickListener() {
					    			public void onClick(View v) {
					    				try {
					    					int nPos = Integer.parseInt((String)v.getTag());
					    					sel_position = nPos;
					    					new TaskPingjia(TaskPingjia.TYPE_ZHONGPING).execute();
					    				} catch (Exception e) {
					    					e.printStackTrace();
					    				}
					    			}
					    		});
								viewHolder.tvOtherChaping.setTag(""+position);
								viewHolder.tvOtherChaping.setOnClickListener(new OnClickListener() {
					    			public void onClick(View v) {
					    				try {
					    					int nPos = Integer.parseInt((String)v.getTag());
					    					sel_position = nPos;
					    					new TaskPingjia(TaskPingjia.TYPE_CHAPING).execute();
					    				} catch (Exception e) {
					    					e.printStackTrace();
					    				}
					    			}
					    		});
							} else {
								viewHolder.tvOtherPingjiaTitle.setText("谢谢");
								viewHolder.liOtherPingjiaButton.setVisibility(View.GONE);
							}
						}
			  	}
		      	
		      	// The header shows for the first row, or when this row is at least 180000 ms
		      	// (three minutes) after the previous one; rows two minutes apart share a header,
		      	// rows three minutes apart get a new one. An unreadable date on either row hides
		      	// it.
		      	Date date = MyUtil.TimeStamp2Date(item.msgDate);
		      	Date date1=null;
		      	if (position>0) {
		      		date1 = MyUtil.TimeStamp2Date(arrListItem.get(position-1).msgDate);
		      	}
		      	if (date!=null && (position<=0 || (date1!=null && date.getTime()-date1.getTime()>=3*60*1000))) {
		      		viewHolder.tvItemTitle.setVisibility(View.VISIBLE);
		      		viewHolder.tvItemTitle.setText(MyUtil.getChatDateTime(mContext, date));
		      	} else {
		      		viewHolder.tvItemTitle.setVisibility(View.GONE);
		      	}
		    }
	       	
	      	return v;
	  	}
	  
	  
	  /**
	   * Creates a player for the URL and prepares it synchronously on the calling thread, so the
	   * caller waits while the stream is prepared. Error and completion both reset isPlaying and
	   * refresh the list so the idle icon returns; completion also releases the player. Setup
	   * exceptions reset the item the same way.
	   */
	  private void startPlaying(String url, final PlatformMsgItem item, final int isFrom) {
		  mPlayer = new MediaPlayer();
		  try {
			  mPlayer.setDataSource(url);
			  mPlayer.prepare();
		      mPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
				    mp.start();
				}
			});
			mPlayer.setOnErrorListener(new OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (item!=null) {
						item.isPlaying = 0;
						MyListAdapter.this.notifyDataSetChanged();
			    	}
					return false;
				}
			});
		  	mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (item!=null) {
						item.isPlaying = 0;
						MyListAdapter.this.notifyDataSetChanged();
			    	}
					mp.release();
					mPlayer=null;
				}
			});
		  } catch (IllegalArgumentException e) {
			  if (item!=null) {
				  item.isPlaying = 0;
				  notifyDataSetChanged();
				}
		  } catch (IllegalStateException e) {
			  if (item!=null) {
				  item.isPlaying = 0;
				  notifyDataSetChanged();
				}
		  } catch (IOException e) {
			  if (item!=null) {
				  item.isPlaying = 0;
				  notifyDataSetChanged();
				}
		  }
	  }
	  
	  /**
	   * Releases and forgets the current player; release errors are swallowed.
	   */
	  private void stopPlaying() {
		try {
	    	if (mPlayer!=null) {
	    		mPlayer.release();
	    		mPlayer=null;
	    	}
		} catch (Exception e) {
	    	
	     }
	  }
	  
	  /**
	   * Called from onPause: resets the playing row's state and icon and stops playback, while
	   * clickItem itself is kept.
	   */
	  public void doFinish() {
 		    if (clickItem!=null) {
				clickItem.isPlaying = 0;
				if (clickItem.ivVoice!=null) {
					if (clickItem.senderIdx==myglobal.user.getUserIdx()) {
						clickItem.ivVoice.setImageResource(R.drawable.chatto_voice_playing);
					} else {
						clickItem.ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);
					}
				}
				stopPlaying();
			}
	  }
	}
	
	/**
	 * Opens the action sheet with ids 1000 (camera) and 1001 (gallery); case 421 in
	 * onActivityResult maps the chosen id to takePicture or openGallery.
	 */
	public void getPhotoFromCameraOrAlbum() {
		pic_count ++;
		Intent it = new Intent(this,ActionSheetActivity.class);
		
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000,getString(R.string.label_paizhao),0));
		actionList.add(new ActionItem(1001,getString(R.string.label_congshouji_xiangce_xuanze),1));
		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);
		startActivityForResult(it,421);
	}
	
	/**
	 * Same action sheet for video with ids 1005 (record) and 1006 (gallery), handled by case 431.
	 */
	public void getVideoFromCameraOrAlbum() {
		video_count ++;
		Intent it = new Intent(this,ActionSheetActivity.class);
		
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1005,getString(R.string.label_paishe_shipin),0));
		actionList.add(new ActionItem(1006,getString(R.string.label_congshouji_xiangce_xuanze),1));
		
		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);
		startActivityForResult(it,431);
	}
  	
  	/**
  	 * Chooses the camera target once: wsy_temp.jpg in the storage root when external storage is
  	 * mounted, otherwise the same name in the app files directory. Later calls keep the first
  	 * choice even if storage state changes.
  	 */
  	public void createNewSrcFile() {
  		if (mSrcFile==null) {
  			String state = Environment.getExternalStorageState();
  			if (Environment.MEDIA_MOUNTED.equals(state)) {
  				mSrcFile = new File(Environment.getExternalStorageDirectory(),"wsy_temp.jpg");
  	  		} else {
  	  			mSrcFile = new File(getFilesDir(),"wsy_temp.jpg");
  	  		}
  		}
  	}
  	
  	/**
  	 * Numbers gallery copies from pic_count; for example pic_count 3 gives 3.jpg in temp_path and
  	 * moves the counter to 4, so earlier copies are not overwritten.
  	 */
  	public void createNewPictureDestFile() {
  		mDestFile = new File(MyGlobal.temp_path,""+pic_count+".jpg");
  		pic_count ++;
  	}
  	
  	/**
  	 * Each call returns a new name and moves the counter on; for example video_count 0 gives
  	 * chat_video0.mp4.
  	 */
  	public String getNewVideoDestFile() {
  		String destPath = MyGlobal.temp_path + TEMP_VIDEO_FILE_NAME + video_count + TEMP_VIDEO_FILE_EXT;
  		video_count ++;
  		return destPath;
  	}
  	
  	
  	/**
  	 * With external storage mounted the camera writes straight to mSrcFile; otherwise it writes
  	 * through the internal content provider. A missing camera app is silently ignored. The result
  	 * arrives as REQUEST_CODE_TAKE_PICTURE and is read back from mSrcFile.
  	 */
  	private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
        	Uri mImageCaptureUri;
        	createNewSrcFile();
        	String state = Environment.getExternalStorageState();
        	if (Environment.MEDIA_MOUNTED.equals(state)) {
        		mImageCaptureUri = Uri.fromFile(mSrcFile);
        	} else {
        		mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
        	}
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);

            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
        }
    }
  	  	
  	/**
  	 * Records with the in-app capture screen into a new numbered path; that screen returns the
  	 * path in its path extra.
  	 */
  	private void takeVideo() {
  		Intent it = new Intent(mContext, videoCaptureActivity.class);
		it.putExtra("save_path", getNewVideoDestFile());
		
		startActivityForResult(it, REQUEST_TAKE_VIDEO);
    }
  	
  	private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }
  	
  	private void openVideoGallery() {
  		Intent pickMedia = new Intent(Intent.ACTION_GET_CONTENT);
        pickMedia.setType("video/*");
        startActivityForResult(pickMedia, REQUEST_VIDEO_GALLERY);
  	}
  	
  	/**
  	 * Opens the crop screen with a square 1:1 aspect writing to destFile; the result path comes
  	 * back in the image-path extra.
  	 */
  	private void startCropImage(String srcFile, String destFile) {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", srcFile);
        intent.putExtra("scale", true);
        intent.putExtra("dest-path",destFile);

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("originalEnabled",true);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }
  	
  	/**
  	 * Routes results from pickers, camera, crop, location and the two action sheets; each path
  	 * ends in one of the send methods or in another picker.
  	 */
  	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK is dropped, so a cancelled picker sends nothing.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                try {
                	// Gallery pictures are copied into a new temp file first, so rotation and
                	// compression never touch the original.
                	createNewPictureDestFile();
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    
                    FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
                    ImageUtil.copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    
                    // When JImageUtil reports a nonzero rotation, a rotated bitmap is compressed
                    // over the copy; otherwise the copy is compressed in place.
                    int degree = JImageUtil.getBitmapDegree(mDestFile.getPath());
                    if (degree!=0) {
                    	Bitmap mBitmap = JImageUtil.rotateBitmap(mDestFile.getPath());
                        MyUtil.compressImage(mBitmap,mDestFile);
					} else {
						MyUtil.compressImage(mDestFile);
					}
                    
                    sendChatPicture(mDestFile.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case REQUEST_CODE_TAKE_PICTURE:
            	try {
            		// The camera wrote to mSrcFile, so that file is turned upright and compressed
            		// in place and uploaded from the same path; the next capture overwrites it.
            		int degree = JImageUtil.getBitmapDegree(mSrcFile.getPath());
                    if (degree!=0) {
                    	Bitmap mBitmap = JImageUtil.rotateBitmap(mSrcFile.getPath());
                        MyUtil.compressImage(mBitmap,mSrcFile);
					} else {
						MyUtil.compressImage(mSrcFile);
					}
                    
                    sendChatPicture(mSrcFile.getPath());
                } catch (Exception e) {
                	e.printStackTrace();
                }
                break;

            case REQUEST_CODE_CROP_IMAGE:
                String path = data.getStringExtra("image-path");
                if (path == null) {
                    return;
                }
                sendChatPicture(path);
                break;
                
            case REQUEST_VIDEO_GALLERY:
            	Uri uri = data.getData();
                
            	String gallery_path = FileUtil.getPath(mContext, uri);
            	File myFile = new File(gallery_path);
            	// Videos larger than 25,000,000 bytes are refused with a toast instead of being
            	// uploaded.
            	if (myFile!=null && myFile.length()<=25000000) {
            		sendChatVideo(myFile.getAbsolutePath());
            	} else {
            		Toast.makeText(mContext, "视频文件过大！", Toast.LENGTH_LONG).show();
            	}
                break;
                
            case REQUEST_TAKE_VIDEO: 
            	String video_path = data.getStringExtra("path");
            	if (video_path != null) {
            		sendChatVideo(video_path);
                }
            	break;
            case REQUEST_GET_LOCATION:
            	String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");
                String address = data.getStringExtra("address");
                
                // The location screen returns coordinates as strings, which go unchanged into the
                // message extra.
                sendChatPosition(address,latitude,longitude);
            	break;
            // Result of the picture action sheet: the selected id decides camera or gallery; a
            // missing id reads as 0 and does nothing.
            case 421:
            	int selected = data.getIntExtra("selected", 0);
            	if (selected == 1000) {
            		takePicture();
            	} else if (selected == 1001) {
            		openGallery();
            	}
            	break;
            case 431:
            	int selected2 = data.getIntExtra("selected", 0);
            	if (selected2 == 1005) {
            		takeVideo();
            	} else if (selected2 == 1006) {
            		openVideoGallery();
            	}
            	break;
            default:
        }
    }
  	
  	
  	/**
  	 * Receives input-bar events and drives text and emoji sends, attachment pickers and voice
  	 * recording. Recording goes init, then stop or cancel: init creates the MP3 file and starts
  	 * the recorder, the amplitude loop and the seconds timer; stop or cancel halts them and, on a
  	 * later loop turn, checks the clip length and sends it unless cancelled. mRecordState is
  	 * guarded by mLock.
  	 */
  	private class OnChattingFuncImpl implements PingtaiBar.OnChattingFuncListener {
		/**
		 * Clips whose rounded length is below 1000 ms are rejected as too short.
		 */
		private static final int MIX_TIME = 1000;
		pingtaiActivity mActivity;
		protected String mVoicePathName = "";
		public static final int RECORD_IDLE 			= 0;
		public static final int RECORD_ING 				= 1;
		public int mRecordState = RECORD_IDLE;
		
		Object mLock = new Object();
		
		public OnChattingFuncImpl(pingtaiActivity activity1) {
			mContext = activity1;
		}
		
	    /**
	     * The amplitude loop and the recorder are stopped first, even when no recording is active,
	     * and the length check is queued after; timeStop makes the timer's next tick reset the
	     * display.
	     */
	    private void handleMotionEventActionUp(boolean doCancle) {
	    	Log.w("voice", "handleMotionEventActionUp");
			final boolean cancleVoice = doCancle;
			voiceAmpHandler.removeCallbacks(voiceAmpRunnable);
			mp3Recorder.stop();

			if ( getRecordState() == RECORD_ING ) {
				doVoiceRecordAction(cancleVoice);
	    	}
			
			timeStop = true;
	    }
	    
	    public int getRecordState() {
	    	synchronized (mLock) {
	    		return mRecordState;
	    	}
	    }
	    
	    public void setRecordState(int nState) {
	    	synchronized (mLock) {
	    		mRecordState = nState;
	    	}
	    }
	    
	    private void doVoiceRecordAction(boolean doCancle) {
	    	Log.w("voice", "doVoiceRecordAction");
	    	final boolean cancelVoice = doCancle;
	    	// Posted rather than run inline, so the check runs on a later turn of the message
	    	// loop, after the current input event has been handled.
	    	new Handler().post(new Runnable() {
				@Override
				public void run() {
					doProcesOperationRecordOver(cancelVoice);
				}
			});
	    }
		
		protected void doProcesOperationRecordOver(boolean doCancel) {
			Log.w("voice", "doProcesOperationRecordOver");
			// A second stop while idle does nothing, so a clip is sent at most once.
			if ( getRecordState() != RECORD_ING )
				return;
			
			boolean isVoiceToShort = false;
			File voicePathFile = new File(mVoicePathName);
			long seconds = 0;
			
			if ( voicePathFile.exists() ) {
				try {
					MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
					metaRetriever.setDataSource(mVoicePathName);
					String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					long dur = Long.parseLong( duration );
					// The duration is rounded up to whole seconds: 1 to 1000 ms gives 1, 1001 ms
					// gives 2. Only a zero duration, an unreadable file or a missing file counts
					// as too short, because any positive duration yields at least 1000 ms.
					seconds = ( dur + 999 ) / 1000;
				}
				catch ( Exception e) {
					
				}
				
				long mTime = 1000L * seconds ;
				if ( mTime < MIX_TIME )
					isVoiceToShort = true;
			} 
			else
				isVoiceToShort = true;
		
			// The state returns to idle before the popup choice, so a too-short clip still frees
			// the recorder for the next try. A too-short stop keeps the popup showing its warning;
			// a cancel simply dismisses it.
			setRecordState(RECORD_IDLE);
			if (pingtaiBar!=null) {
				if ( isVoiceToShort && !doCancel ) {
					pingtaiBar.tooShortPopuWindow();
					return;
				}
				else
					pingtaiBar.dismissPopuWindow();
			}
			
			// The length in seconds travels as the message extra and is shown beside the voice
			// icon.
			timeStop = true;
			if (!doCancel) {
				try {
					sendChatVoice(mVoicePathName, seconds);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * A 50 ms vibration marks the start of recording.
		 */
		protected void readyOperation() {
			Vibrator mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			if (mVibrator!=null) {
				mVibrator.vibrate(50);
			}
		}

		@Override
		public void onTextSendRequest(String content) {
			// The busy flag drops taps while another send or fetch runs; the code 37 reply clears
			// it.
			if (!getThread_flag()) {
				setThread_flag(true);
				sendChatMessage(content);
			}
		}

		@Override
		public void OnVoiceRcdInitReuqest() {
			Log.w("voice", "");
			// A new file per take in temp_path, named by the current time in milliseconds; quality
			// 3 is handed to the LAME encoder.
			mVoicePathName = MyGlobal.temp_path + VOICEFILE + "_" + String.valueOf(System.currentTimeMillis()) + VOICEEXT;
			mp3Recorder = new MP3Recorder(new File(mVoicePathName));
			mp3Recorder.setDefaultLameMp3Quality(3);
			
			try {
				// A repeated init while recording skips starting a second recorder, but the timer
				// is still reset and restarted.
				if ( getRecordState() != RECORD_ING ) {
					setRecordState(RECORD_ING);
					mp3Recorder.start();
					readyOperation();
					// The record window's offset is the chat area's height minus the bar's height.
					pingtaiBar.showVoiceRecordWindow(findViewById(R.id.secChattingMain).getHeight() - pingtaiBar.getHeight());
					voiceAmpHandler.postDelayed(voiceAmpRunnable, 200);
				}
				
				recordInterval = 0;
				timeStop = false;
				Message message = Message.obtain();
				message.what = 1000;
				timer_handler.sendMessage(message);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void OnVoiceRcdStartRequest() {
			
		}

		@Override
		public void OnVoiceRcdCancelRequest() {
			handleMotionEventActionUp(true);
		}

		@Override
		public void OnVoiceRcdStopRequest() {
			handleMotionEventActionUp(false);
		}
		
		@Override
		public void OnVideoSendRequest() {
			// Video capture is blocked while a send is busy or a video is still uploading, since
			// the video upload keeps its paths in single activity fields.
			if (!getThread_flag() && !video_upload) {
				takeVideo();
			}
		}
		
		@Override
		public void OnLocationSendRequest() {
			// Location picker in selection mode (call_type 1); its result comes back as
			// REQUEST_GET_LOCATION.
			Intent it = new Intent(mContext, LocationActivity.class);
			it.putExtra("call_type", 1);
			startActivityForResult(it, REQUEST_GET_LOCATION);
		}
		
		@Override
		public void OnAlbumSendRequest() {
			if (!getThread_flag()) {
				openGallery();
			}
		}
		
		@Override
		public void OnCameraSendRequest() {
			if (!getThread_flag()) {
				takePicture();
			}
		}
		
		@Override
		public void OnFileSendRequest() {
			
		}

		@Override
		public void OnShowMenu() {
			secMenu.setVisibility(View.VISIBLE);
			pingtaiBar.setVisibility(View.GONE);
		}
		
		
		/**
		 * Amplitude loop: the first run is 200 ms after recording starts, then every 50 ms until
		 * handleMotionEventActionUp removes the callback. The recorder's volume is divided by 10
		 * before display.
		 */
		final Handler voiceAmpHandler = new Handler();
		final Runnable voiceAmpRunnable = new Runnable() {
			@Override
			public void run() {
				Log.w("voice", "showVoiceRecording");
				pingtaiBar.showVoiceRecording();
				pingtaiBar.displayAmplitude(mp3Recorder.getVolume()/10);
				voiceAmpHandler.postDelayed(voiceAmpRunnable, 50);
			}
		};

		@Override
		public void onLargeEmojiRequest(String emoji) {
			if (!getThread_flag()) {
				setThread_flag(true);
				sendLargeEmoji(emoji);
			}
		}
	}
  	
    /**
     * Single dispatch point for network replies and the long-press request, keyed by the type
     * value in the message bundle. State 1 from the sender means the request failed; any other
     * state is worked out again by parsing content: a JSON object gives 0, a null result or parse
     * failure gives 2. Handling ends quietly once mContext is gone.
     */
    public Handler handler = new Handler() {
  		@Override
		public void handleMessage(final Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			
			String response = msg.getData().getString("content");
			if (mContext == null) return;
			
			// 501: long-press menu on a message
			if (type==501) {
				// Only text and picture rows get a dialog: text offers copy, pictures offer save;
				// other types return without showing anything.
				if (action_item==null) return;
				
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
				builderSingle.setTitle(getString(R.string.label_weisanyun));
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item);
				if (action_item.fileType==MSG_TYPE_TEXT) {
					arrayAdapter.add(getString(R.string.label_fuzhi_xiaoxi));
				} else if (action_item.fileType==MSG_TYPE_PICTURE) {
					arrayAdapter.add(getString(R.string.label_baocun_daobendi));
				} else {
					return;
				}
				
				builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strName = arrayAdapter.getItem(which);
						if (strName.equals(getString(R.string.label_fuzhi_xiaoxi))) {
							if (action_item!=null && action_item.fileType==MSG_TYPE_TEXT) {
								MyUtil.copyToClipboard(mContext, action_item.content);
							}
						} else if (strName.equals(getString(R.string.label_baocun_daobendi)) && action_item!=null && action_item.fileType==MSG_TYPE_PICTURE) {
							// Saving loads the full image through the image loader, copies its
							// disc-cache file into the user's month folder under a name built from
							// the current time, and asks the media scanner to index that folder. A
							// missing cache file is reported as a network error.
							final String url = MyHttpConnection.getPhotoURL(action_item.content, 0, 0);
							imageLoader.loadImage(url, optionsBanner, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view, failReason);
									Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view, loadedImage);
									File file = imageLoader.getDiscCache().get(url);
									if (!file.exists()) {
										Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
									} else {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
										String picname = "chat_" + sdf.format(new Date()) + ".jpg";
										String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 2, 0L);
										String path = dir + picname;
										try {
											MyUtil.copy(file.getAbsolutePath(), path);
											Toast.makeText(mContext, getString(R.string.msg_tupian_yibaocundao) + path + "", Toast.LENGTH_LONG).show();
											String[] save_path = {dir};
											MediaScannerConnection.scanFile(mContext, save_path, null, null);
										} catch (IOException e) {
											e.printStackTrace();
											Toast.makeText(mContext, getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						}
					}
				});
				builderSingle.show();
				return;
			}
			
			JSONObject jsContentObj = null;
			// State 2 is the default here, so a null result from parseObject or a thrown parse
			// error both leave it as unreadable content.
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj!=null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) {
					
				}
			}
			
			// 55: older platform messages
			if(type==55) {
				// Older-page reply: the busy flag and the refresh indicator are cleared first, so
				// a failure still leaves the list usable. Any failure also stops further server
				// paging.
				setThread_flag(false);
				lvList.onRefreshComplete();
				
				boolean haveNewData = false;
				
				if (state == 1) {
					isNewMore = false;
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					isNewMore = false;
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					if (result!=null && result.equals("1")) {
						JSONArray jsMyItemArray=(JSONArray)jsContentObj.get("msgList");
						if (jsMyItemArray!=null) {
							arrNewsListItem2.clear();
							for (int i=0;i<jsMyItemArray.size();i++) {
								JSONObject jsMyItemObj=(JSONObject)jsMyItemArray.get(i);
								
								PlatformMsgItem item = new PlatformMsgItem();
								item.setPropertys(jsMyItemObj,myglobal.user.getUserIdx());
								
								// Only messages the database helper reports as added are put at
								// the top of the list.
								if (DBUtil.addPlatformMessage(mContext, item)){
									arrListItem.add(0,item);
									
									haveNewData = true;
									// News cards are queued with their database Idx, read back
									// from the last stored message, which becomes parentIdx of
									// their article rows.
									if (item.fileType==MSG_TYPE_PICTEXT) {
										PlatformMsgItem lastItem = DBUtil.getLastPlatformMessage(mContext,myglobal.user.getUserIdx());
										if (lastItem!=null) {
											item.Idx = lastItem.Idx;
										}
										arrNewsListItem2.add(item);
									}
								}
							}
							
							// A full page of 20 means older messages may remain; 20 keeps paging,
							// 12 stops it.
							if (jsMyItemArray.size()<20) {
								isNewMore = false;
							} else {
								isNewMore = true;
							}
							
							// With cards queued, the article chain (code 56) takes over and
							// finishes the refresh, including the adapter update.
							if (arrNewsListItem2.size()>0) {
								cur_news_position2 = 0;
								getNewsData2();
								return;
							}
						} else {
							isNewMore = false;
						}
					}else {
						isNewMore = false;
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				if (haveNewData) {
					adapter.notifyDataSetChanged();
				}
			// 8: picture / voice file uploaded
			} else if(type==8) {
				// Upload reply for pictures and voice: on success the local file is deleted and
				// the placeholder's content becomes the server filePath, then the message itself
				// is posted (code 37), whose reply clears the busy flag. Other outcomes drop the
				// placeholder if it is still marked uploading.
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					if (result!=null && result.equals("1")) {
						String filePath = jsContentObj.getString("filePath");
						if (upload_pos<arrListItem.size()) {
							// The local file is deleted before the message is confirmed; from here
							// on the row is drawn from the server path.
							MyUtil.DeleteFile(arrListItem.get(upload_pos).content);
							arrListItem.get(upload_pos).content = filePath;
							
							sendChatMessageAfterUpload(arrListItem.get(upload_pos).fileType);
							return;
						} else {
							Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				setThread_flag(false);
				if (upload_pos<arrListItem.size() && arrListItem.get(upload_pos).beingUpload==1) {
					arrListItem.remove(upload_pos);
				}
				adapter.notifyDataSetChanged();
			// 15: video thumbnail uploaded
			} else if(type==15) {
				// Thumbnail reply, the last upload step of a video: success deletes the local
				// thumbnail and posts the video message (code 37). video_upload is cleared in
				// every case.
				video_upload = false;
				
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					if (result!=null && result.equals("1")) {
						jsContentObj.getString("filePath");
						if (upload_pos<arrListItem.size()) {
							MyUtil.DeleteFile(upload_video_thumbpath);
							
							sendChatMessageAfterUpload(MSG_TYPE_VIDEO);
							return;
						} else {
							Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				setThread_flag(false);
				if (upload_pos<arrListItem.size() && arrListItem.get(upload_pos).beingUpload==1) {
					arrListItem.remove(upload_pos);
				}
				adapter.notifyDataSetChanged();
			// 37: message sent
			} else if(type==37) {
				// Message-post reply for all kinds: success stamps the placeholder with the server
				// index and date, clears beingUpload and stores it. A hint row may follow,
				// depending on the agent the server reports.
				setThread_flag(false);
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.msg_bunengfasong_xiaoxi, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					
					if (result!=null && result.equals("1")) {
						String msgIdx = jsContentObj.getString("msgIdx");
						String msgDate = MyUtil.getStrFromObj(jsContentObj.get("msgDate"));
						long lMsgDate = MyUtil.getLongFromObj(jsContentObj.get("msgDate"));
						
						PlatformMsgItem pHintItem = null;
						
						long lAdminIdx = MyUtil.getLongFromObj(jsContentObj.get("adminIdx"));
						String strAdminName = MyUtil.getStrFromObj(jsContentObj.get("adminName"));
						
						
						// No agent: a positive noContact count adds hint 102 showing that count.
						// Agent given: hint 101 with the agent's name is added only when no agent
						// was stored before.
						if (lAdminIdx<1) {
							int nNoContact = MyUtil.getIntFromObj(jsContentObj.get("noContact"));
							if (nNoContact>0) {
								pHintItem = new PlatformMsgItem();

								pHintItem.userIdx = myglobal.user.getUserIdx();
								pHintItem.fileType = 102;
								String strHitContent = getString(R.string.text_pingtai_kefu_102);
								strHitContent = String.format(strHitContent, new StringBuilder().append(nNoContact).toString());
								pHintItem.content = strHitContent;
								// Hint dates are the server date plus 1 so they sort just after
								// the message they explain; for example 1000 becomes 1001.
								pHintItem.msgDate = String.valueOf(lMsgDate + 1);
							}
						} else {
							if (UtilsMe.getPingtaiAdminIdx(mContext)==0) {
								pHintItem = new PlatformMsgItem();

								pHintItem.userIdx = myglobal.user.getUserIdx();
								pHintItem.fileType = 101;
								String strHitContent = getString(R.string.text_pingtai_kefu_101);
								strHitContent = String.format(strHitContent, new StringBuilder().append(strAdminName).toString());
								pHintItem.content = strHitContent;
								pHintItem.msgDate = String.valueOf(lMsgDate + 1);
							}
							// The reported agent index is stored, so later sends and status checks
							// go to this agent.
							UtilsMe.setPingtaiAdminIdx(mContext, lAdminIdx);
						}
						
						// When the placeholder index is no longer valid, only the hint row is
						// added.
						if (upload_pos<arrListItem.size()) {
							PlatformMsgItem uploadItem = arrListItem.get(upload_pos);
							uploadItem.msgIdx = MyUtil.getIntFromString(msgIdx);
							uploadItem.msgDate = msgDate;
							uploadItem.beingUpload = 0;
							
							DBUtil.addPlatformMessage(mContext, uploadItem);
							
							if (pHintItem!=null) {
								arrListItem.add(pHintItem);
								
								DBUtil.addPlatformMessage(mContext, pHintItem);
							}
							adapter.notifyDataSetChanged();
							return;
						} else {
							if (pHintItem!=null) {
								arrListItem.add(pHintItem);
								adapter.notifyDataSetChanged();
								
								DBUtil.addPlatformMessage(mContext, pHintItem);
								return;
							}
						}
					} else if (result!=null && result.equals("-4")) {
						// Result -4 keeps the sent row with msgIdx -1 and adds hint 103 after it,
						// then scrolls so the hint is visible.
						String msgDate = MyUtil.getStrFromObj(jsContentObj.get("msgDate"));
						long lMsgDate = MyUtil.getLongFromObj(jsContentObj.get("msgDate"));
						
						PlatformMsgItem pHintItem = null;
						pHintItem = new PlatformMsgItem();
						pHintItem.userIdx = myglobal.user.getUserIdx();
						pHintItem.fileType = 103;
						pHintItem.content = getString(R.string.text_pingtai_kefu_103);
						pHintItem.msgDate = String.valueOf(lMsgDate + 1);
						
						if (upload_pos<arrListItem.size()) {
							PlatformMsgItem uploadItem = arrListItem.get(upload_pos);
							uploadItem.msgIdx = -1;
							uploadItem.msgDate = msgDate;
							uploadItem.beingUpload = 0;
							
							DBUtil.addPlatformMessage(mContext, uploadItem);
							
							if (pHintItem!=null) {
								arrListItem.add(pHintItem);
								
								DBUtil.addPlatformMessage(mContext, pHintItem);
							}
							adapter.notifyDataSetChanged();
							scrollMyListViewToBottom();
							return;
						} else {
							if (pHintItem!=null) {
								arrListItem.add(pHintItem);
								adapter.notifyDataSetChanged();
								scrollMyListViewToBottom();
								
								DBUtil.addPlatformMessage(mContext, pHintItem);
								return;
							}
						}
					} 
					else {
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				// Failures fall through to here: the placeholder is removed only while still
				// marked uploading, so a row already confirmed stays.
				if (upload_pos<arrListItem.size() && arrListItem.get(upload_pos).beingUpload==1) {
					arrListItem.remove(upload_pos);
				}
				adapter.notifyDataSetChanged();
			// 14: video file uploaded or upload cancelled
			} else if (type==14) {
				// Video-file upload reply from HttpMultiPartPost: success swaps in the server path
				// and uploads the thumbnail (code 15); failure or cancellation removes the
				// placeholder and clears both busy flags.
				if (state == 1) {
					// A shut-down client shows up as state 1; cancel_upload separates that from a
					// real network error and is reset once reported.
					if (cancel_upload) {
						Toast.makeText(mContext, R.string.msg_fasong_yiquxiao, Toast.LENGTH_SHORT).show();
						cancel_upload = false;
					} else {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					if (result!=null && result.equals("1")) {
						String filePath = jsContentObj.getString("filePath");
						if (upload_pos<arrListItem.size()) {
							MyUtil.DeleteFile(arrListItem.get(upload_pos).content);
							arrListItem.get(upload_pos).content = filePath;
							
							sendChatVideoThumb();
							return;
						} else {
							Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				setThread_flag(false);
				video_upload = false;
				if (upload_pos<arrListItem.size() && arrListItem.get(upload_pos).beingUpload==1) {
					arrListItem.remove(upload_pos);
				}
				adapter.notifyDataSetChanged();
			// 34: new platform messages
			} else if(type==34) {
				// New-message reply: accepted messages are appended at the bottom; news cards
				// among them start the article chain (code 36), which then refreshes and scrolls.
				// Without cards the list refreshes and scrolls only when something was added.
				boolean haveNewData = false;
				setThread_flag(false);
				lvList.onRefreshComplete();
				
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					if (result!=null && result.equals("1")) {
						JSONArray jsMyItemArray=(JSONArray)jsContentObj.get("msgList");
						if (jsMyItemArray!=null) {
							arrNewsListItem.clear();
							for (int i=0;i<jsMyItemArray.size();i++) {
								JSONObject jsMyItemObj=(JSONObject)jsMyItemArray.get(i);
								
								PlatformMsgItem item = new PlatformMsgItem();
								item.setPropertys(jsMyItemObj,myglobal.user.getUserIdx());
								
								if (DBUtil.addPlatformMessage(mContext, item)){
									arrListItem.add(item);
									
									haveNewData = true;
									if (item.fileType==MSG_TYPE_PICTEXT) {
										PlatformMsgItem lastItem = DBUtil.getLastPlatformMessage(mContext,myglobal.user.getUserIdx());
										if (lastItem!=null) {
											item.Idx = lastItem.Idx;
										}
										arrNewsListItem.add(item);
									}
								} 
							}
							
							if (arrNewsListItem.size()>0) {
								cur_news_position = 0;
								getNewsData();
								return;
							}
						}
					} else {
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				if (haveNewData) {
					adapter.notifyDataSetChanged();
					if (arrListItem.size()>0) {
						scrollMyListViewToBottom();
					}
				}
			// 35: platform menu
			} else if(type==35) {
				// Menu reply: builds one button per top-level entry, with a marker when it has
				// sub-entries. Whatever the result, the new-message fetch follows unless the error
				// helper ended handling.
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					if (result!=null && result.equals("1")) {
						JSONArray jsMyItemArray=(JSONArray)jsContentObj.get("menuList");
						if (jsMyItemArray!=null) {
							arrPTMenu.clear();
							for (int i=0;i<jsMyItemArray.size();i++) {
								JSONObject jsMyItemObj=(JSONObject)jsMyItemArray.get(i);
								PTMenuItem item = new PTMenuItem();
								item.setPropertys(jsMyItemObj);
								
								JSONArray arrSubMenu = (JSONArray)jsMyItemObj.get("subMenu");
								if (arrSubMenu!=null) {
									item.subMenu = new ArrayList<PTMenuItem>();
									
									for (int j=0;j<arrSubMenu.size();j++) {
										JSONObject subItemObj = (JSONObject)arrSubMenu.get(j);
										PTMenuItem item2 = new PTMenuItem();
										item2.setPropertys(subItemObj);
										item.subMenu.add(item2);
									}
								}
								
								arrPTMenu.add(item);
							}
							if (arrPTMenu.size()>0) {
								// Buttons share the screen width minus 46dp equally; a 1080px
								// screen at 3x density with 3 entries gives (1080 - 138) / 3 =
								// 314px each, 44dp tall.
								int width = myglobal.SCR_WIDTH - MyUtil.convertDipToPixels(mContext, 46);
								width = width/arrPTMenu.size();
								int height = MyUtil.convertDipToPixels(mContext, 44);
								
								LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								secMenuArea.removeAllViews();
								for (int i=0;i<arrPTMenu.size();i++) {
									final PTMenuItem item = arrPTMenu.get(i);
									LinearLayout subview = (LinearLayout)vi.inflate(R.layout.pingtai_item_menu, null);
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,height);
									
									TextView tvItemTitle = (TextView)subview.findViewById(R.id.tvItemTitle);
									ImageView ivItemMore = (ImageView)subview.findViewById(R.id.ivItemMore);
									
									tvItemTitle.setText(item.title);
									
									if (item.subMenu!=null && item.subMenu.size()>0) {
										ivItemMore.setVisibility(View.VISIBLE);
									} else {
										ivItemMore.setVisibility(View.GONE);
									}
									
									// The index goes into the tag and is read back on click, then
									// checked against arrPTMenu in case the menu was rebuilt in
									// between.
									subview.setTag(""+i);
									subview.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											final int pos = MyUtil.getIntFromObj(v.getTag());
											if (pos<arrPTMenu.size()) {
												final PTMenuItem item = arrPTMenu.get(pos);
												if (item.subMenu!=null && item.subMenu.size() > 0) {
													// Popup width estimate: the widest sub-entry title
													// at 16dp plus 30dp of padding, used to center the
													// popup under its button.
													float maxWidth = 0;
													final ArrayList<PopUpItem> arrSubMenuItems = new ArrayList<PopUpItem>();
													for (int i=0;i<item.subMenu.size();i++) {
														PTMenuItem sub_item = item.subMenu.get(i);
														// Each popup item's tag is parent-child, for example
														// 1-0 for the first sub-entry of the second button;
														// onSelPopItem splits it back and checks both
														// indices before processMenu.
														arrSubMenuItems.add(new PopUpItem(sub_item.title,0,new StringBuilder(String.valueOf(pos)).append("-").append(i).toString()));
														maxWidth = Math.max(maxWidth, MyUtil.getCharacterWidth(sub_item.title, MyUtil.convertDipToPixels(mContext, 16)));
													}
													
													maxWidth += MyUtil.convertDipToPixels(mContext, 30);
													
													View llBottom = findViewById(R.id.llBottom);
													// The popup opens above llBottom: y is minus
													// (entries × 42 + 46) dp, so 2 entries give 130dp
													// up; x is 46dp plus the button's left edge plus
													// half the spare width.
													int y = MyUtil.convertDipToPixels(mContext, item.subMenu.size()*42 + 46);
													
													int x = MyUtil.convertDipToPixels(mContext, 46);
													
													int width = myglobal.SCR_WIDTH - MyUtil.convertDipToPixels(mContext, 46);
													width = width/arrPTMenu.size();
													x = (int)(x + width * pos + (width - maxWidth)/2);
													new MyPopUpWindow(mContext,LayoutInflater.from(mContext).inflate(R.layout.lyt_popup_main, null), (byte)0,arrSubMenuItems,new OnPopupLtn() {
												   	 	@Override
														public void onSelPopItem(String tag,byte popUpType) {
												   	 		if (MyUtil.isValid(tag)) {
													   	  		String [] ids = tag.split("-");
													   	  		
													   	  		if (ids!=null && ids.length == 2) {
													   	  			int pIdx = MyUtil.getIntFromString(ids[0]);
													   	  			int sIdx = MyUtil.getIntFromString(ids[1]);
													   	  			
													   	  			if (pIdx<arrPTMenu.size() && sIdx<arrPTMenu.get(pIdx).subMenu.size()) {
													   	  				PTMenuItem sub_item = arrPTMenu.get(pIdx).subMenu.get(sIdx);
													   	  				processMenu(sub_item);
													   	  			}
													   	  		}
												   	 		}
												   	 	}
												   	}).showAsDropDown(llBottom, x, y*-1, true);	
												} else {
													processMenu(item);
												}
											}
									 	}
									});
									
									secMenuArea.addView(subview, lp);
								}
							}
						}
					} else {
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				getNewPlatformLog();
			// 36: news details for new messages
			} else if(type==36) {
				// Article reply for the card at cur_news_position: each article is tagged with the
				// card's Idx, stored and attached to the card; then the next card is requested, or
				// after the last one the queue is reset and the list refreshed.
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					
					if (result!=null && result.equals("1")) {
						ArrayList<PlatformNewsItem> arrNews = new ArrayList<PlatformNewsItem>();
						JSONArray jsMyItemArray=(JSONArray)jsContentObj.get("newsInfo");
						if (jsMyItemArray!=null) {
							long parentIdx = 0;
							if (cur_news_position<arrNewsListItem.size()) {
								parentIdx = arrNewsListItem.get(cur_news_position).Idx;
							}
							for (int i=0;i<jsMyItemArray.size();i++) {
								JSONObject jsMyItemObj=(JSONObject)jsMyItemArray.get(i);
								PlatformNewsItem item = new PlatformNewsItem();
								item.setPropertys(jsMyItemObj,myglobal.user.getUserIdx());
								item.parentIdx = parentIdx;
								
								arrNews.add(item);
								DBUtil.addPlatformNewsMessage(mContext, item);
							}
						}
						
						if (cur_news_position<arrNewsListItem.size()) {
							arrNewsListItem.get(cur_news_position).arrNews = arrNews;
						}
						
						if (cur_news_position+1<arrNewsListItem.size()) {
							cur_news_position++;
							getNewsData();
							return;
						} else {
							arrNewsListItem.clear();
							cur_news_position = 0;
						}
					} else {
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				setThread_flag(false);
				lvList.onRefreshComplete();
				adapter.notifyDataSetChanged();
				if (arrListItem.size()>0) {
					scrollMyListViewToBottom();
				}
			// 56: news details for older messages
			} else if(type==56) {
				// Same chain for cards from an older page, using the second queue and counter; it
				// does not scroll, because those cards sit above the current view.
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) {
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					
					if (MyUtil.processErrorResult(mContext,result,msg1)) {
						return;
					}
					
					if (result!=null && result.equals("1")) {
						ArrayList<PlatformNewsItem> arrNews = new ArrayList<PlatformNewsItem>();
						JSONArray jsMyItemArray=(JSONArray)jsContentObj.get("newsInfo");
						if (jsMyItemArray!=null) {
							long parentIdx = 0;
							if (cur_news_position2<arrNewsListItem2.size()) {
								parentIdx = arrNewsListItem2.get(cur_news_position2).Idx;
							}
							for (int i=0;i<jsMyItemArray.size();i++) {
								JSONObject jsMyItemObj=(JSONObject)jsMyItemArray.get(i);
								PlatformNewsItem item = new PlatformNewsItem();
								item.setPropertys(jsMyItemObj,myglobal.user.getUserIdx());
								item.parentIdx = parentIdx;
								
								arrNews.add(item);
								DBUtil.addPlatformNewsMessage(mContext, item);
							}
						}
						
						if (cur_news_position2<arrNewsListItem2.size()) {
							arrNewsListItem2.get(cur_news_position2).arrNews = arrNews;
						}
						
						if (cur_news_position2+1<arrNewsListItem2.size()) {
							cur_news_position2++;
							getNewsData2();
							return;
						} else {
							arrNewsListItem2.clear();
							cur_news_position2 = 0;
						}
					} else {
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
					}
				}
				
				setThread_flag(false);
				lvList.onRefreshComplete();
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Posts the rating in the background, sending the previous agent's index (the rating message
	 * moved it there) and logType 0, 1 or 2 for the three buttons. On result 1 the row at
	 * sel_position is marked played in memory and in the database, which switches it to the
	 * closing text; results -103, -102 and -104 also log the user out.
	 */
	private class TaskPingjia extends AsyncTask<Void, Void, Void> 
	{
		public static final int TYPE_HAOPING = 0;
		public static final int TYPE_ZHONGPING = 1;
		public static final int TYPE_CHAPING = 2;
		
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";
		int m_nType = 0;
		
		public TaskPingjia(int nType) {
			m_nType = nType;
		}
		@Override
		protected void onPreExecute()
		{
			showWaitingView();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));
			m_paramList.add(new BasicNameValuePair("adminIdx", ""+UtilsMe.getPingtaiOldAdminIdx(mContext)));
			m_paramList.add(new BasicNameValuePair("logType", ""+m_nType));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://api.chatplatform.example:8080/YAChatManage/clientAPI/setPlatformZan", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			hideWaitingView();
			
			if(m_bIsFailed)
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				JSONObject jsonParam;
				try {
					jsonParam = (JSONObject)JSONObject.parse(m_strRep);
					// A parse failure or a missing result lands in the catch and shows the
					// server-error toast.
					if(jsonParam.getString("result").equals("1"))
					{
						PlatformMsgItem item = arrListItem.get(sel_position);
						DBUtil.setMsgRead(myglobal, myglobal.user.getUserIdx(), item.msgIdx,2);
						item.played = 1;
						adapter.notifyDataSetChanged();
					}
					else if(jsonParam.getString("result").equals("-2"))
					{
						shortToast(mContext, getResources().getString(R.string.msg_pingjia_shibai));
					}
					else if (jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if (jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					}
					else if (jsonParam.getString("result").equals("-102"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					}
					else if (jsonParam.getString("result").equals("-104"))
					{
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
	
	
	/**
	 * Checks whether the current agent session is still active. Result -2 appends hint 111 with
	 * the server's date, only when the list is not empty, and moves the agent index to the old
	 * slot; -3 moves it without a hint; 1 changes nothing. m_bCheckFirstZaixian is cleared after
	 * any outcome, so later resumes query without delay.
	 */
	private class TaskZaixianState extends AsyncTask<Void, Void, Void> 
	{
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bFirst = false;
		String m_strRep = "";
		
		public TaskZaixianState(boolean bFirst) {
			m_bFirst = bFirst;
		}
		
		@Override
		protected void onPreExecute()
		{
			showWaitingView();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));
			m_paramList.add(new BasicNameValuePair("adminIdx", ""+UtilsMe.getPingtaiAdminIdx(mContext)));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_bFirst) {
					// The first check waits 4.5 seconds on the background thread before querying.
					Thread.sleep(4500);
				}
				m_strRep = Utils.postHttpSSL(mContext, "http://api.chatplatform.example:8080/YAChatManage/clientAPI/checkAdminKehuTime", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			hideWaitingView();
			m_bCheckFirstZaixian = false;
			if(m_bIsFailed)
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				JSONObject jsonParam;
				try {
					jsonParam = (JSONObject)JSONObject.parse(m_strRep);
					if(jsonParam.getString("result").equals("1"))
					{
					}
					else if (jsonParam.getString("result").equals("-2"))
					{
						String msgDate = MyUtil.getStrFromObj(jsonParam.get("msgDate"));
						if (arrListItem.size() >= 1) {
							PlatformMsgItem pHintItem = null;

							pHintItem = new PlatformMsgItem();
							pHintItem.userIdx = myglobal.user.getUserIdx();
							pHintItem.fileType = 111;
							pHintItem.content = getString(R.string.text_pingtai_kefu_111);
							pHintItem.msgDate = msgDate;
							arrListItem.add(pHintItem);
							
							adapter.notifyDataSetChanged();
							scrollMyListViewToBottom();
							DBUtil.addPlatformMessage(mContext, pHintItem);
							
							UtilsMe.setPingtaiOldAdminIdx(mContext, UtilsMe.getPingtaiAdminIdx(mContext));
							UtilsMe.setPingtaiAdminIdx(mContext,0);
						}
					}
					else if (jsonParam.getString("result").equals("-3"))
					{
						UtilsMe.setPingtaiOldAdminIdx(mContext, UtilsMe.getPingtaiAdminIdx(mContext));
						UtilsMe.setPingtaiAdminIdx(mContext,0);
					}
					else if (jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if (jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					}
					else if (jsonParam.getString("result").equals("-102"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					}
					else if (jsonParam.getString("result").equals("-104"))
					{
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
	
	
	/**
	 * Requests articles for the queued card at cur_news_position (code 36); the card's content
	 * holds its news index. A position past the end does nothing, which ends the chain.
	 */
	void getNewsData() {
		if (cur_news_position<arrNewsListItem.size()) {
			PlatformMsgItem item = arrNewsListItem.get(cur_news_position);
			
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("newsIdx", item.content);
			 
			con.post(mContext, 36, params, handler);
		}
	}
	
	/**
	 * Same request for the older-page queue, answered as code 56.
	 */
	void getNewsData2() {
		if (cur_news_position2<arrNewsListItem2.size()) {
			PlatformMsgItem item = arrNewsListItem2.get(cur_news_position2);
			
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("newsIdx", item.content);
			 
			con.post(mContext, 56, params, handler);
		}
	}
	
	
	
	/**
	 * Acts on a chosen menu entry. linkFlag 1 or 2 opens the link in the web view with identity
	 * parameters appended; any other entry becomes a local message on the agent's side, stored
	 * first so its database Idx can be read back. A news entry then fetches its articles, and an
	 * entry with empty content is dropped before anything is stored.
	 */
	void processMenu(PTMenuItem item) {
		if (item!=null) {
			if(item.linkFlag==1 || item.linkFlag==2) {
    			Intent it = new Intent(mContext, webviewActivity.class);
	    		String linkPath = item.linkPath;
	    		String para = "customer_id=" + MyUtil.passport_encrypt("".toString()) + "&user_id=" + MyUtil.passport_encrypt(String.valueOf(myglobal.user.getThird_userIdx())) + "&openid=" + myglobal.user.getThird_weixin_openid() + "&fromuser=" + myglobal.user.getThird_weixin_openid() + "&password=" + MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase() ;
    			if (linkPath.contains("?")) {
    				linkPath = linkPath + "&" + para;
    			} else {
    				linkPath = linkPath + "?" + para;
    			}
    			
	    		it.putExtra("page_url", linkPath);
	    		startActivity(it);
	    	} else {
	    		PlatformMsgItem msgItem = new PlatformMsgItem();
				
				msgItem.userIdx = myglobal.user.getUserIdx();
				msgItem.msgIdx = -1;
				msgItem.fileType = item.menuKind;
				msgItem.senderIdx = -1;
				msgItem.extra = item.extra;
				msgItem.msgDate = new StringBuilder(String.valueOf(MyUtil.getNowTimestamp())).toString();
				msgItem.sendType = 1;
				// News entries carry their news index as content, which getNewsData sends as
				// newsIdx.
				if (item.menuKind==MSG_TYPE_PICTEXT) {
					msgItem.content = new StringBuilder(String.valueOf(item.newsIdx)).toString();
				} else {
					msgItem.content = item.content;
					if (MyUtil.isEmpty(msgItem.content)) {
						return;
					}
				}
				
				DBUtil.addPlatformMessage(mContext, msgItem);
				PlatformMsgItem lastItem = DBUtil.getLastPlatformMessage(mContext,myglobal.user.getUserIdx());
				if (lastItem!=null) {
					msgItem.Idx = lastItem.Idx;
				}
				
				arrListItem.add(msgItem);
				
				if (msgItem.fileType==MSG_TYPE_PICTEXT) {
					// Resetting the counter restarts the article chain at the first queued card.
					cur_news_position = 0;
					arrNewsListItem.add(msgItem);
					getNewsData();
				} else {
					adapter.notifyDataSetChanged();
					scrollMyListViewToBottom();
				}
	    	}
		}
	}
	
	
	/**
	 * Posts a text message (code 37, type 0) and appends a placeholder marked uploading;
	 * upload_pos is captured under the list lock just before the append so it points at that
	 * placeholder. The busy flag is set by the caller.
	 */
	private void sendChatMessage(String message) {
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("content", message);
		params.put("type", "0");
		params.put("extra", "");
		params.put("platformId", "41");
		params.put("adminIdx", ""+UtilsMe.getPingtaiAdminIdx(mContext));
		 
		con.post(mContext, 37, params, handler);
		
		PlatformMsgItem item = new PlatformMsgItem();
		
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 0;
		item.senderIdx = myglobal.user.getUserIdx();
		item.content = message;
		item.extra = "";
		item.beingUpload = 1;
		
		synchronized(arrListItem) {
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	/**
	 * First step of a picture send: uploads the file (code 8) under a name made of the current
	 * time and the user index, such as <yyyyMMddHHmmss>_42.jpg, then shows the local image as an
	 * uploading placeholder. extra holds the image ratio used for sizing.
	 */
	private void sendChatPicture(String path) {
		setThread_flag(true);
		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateText = dateFormat.format(new Date());
		
		long iname = myglobal.user.getUserIdx();
		String filename = dateText + "_" +iname + ".jpg";
		
		MyHttpConnection con = new MyHttpConnection();
		 
		con.param1 = path;
		con.param2 = filename;
		con.param3 = "1";
		con.param4 = "2";

		con.post(this, 8, null, handler);
		
		PlatformMsgItem item = new PlatformMsgItem();
		
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 1;
		item.senderIdx = myglobal.user.getUserIdx();
		item.content = path;
		item.extra = ""+MyUtil.getImageRate(path);
		item.beingUpload = 1;
		
		synchronized(arrListItem) {
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	/**
	 * Emoji need no upload: the bundled path images/large/<name>.png is posted directly as a
	 * picture message (type 1) with extra 1, so getView draws it from resources.
	 */
	private void sendLargeEmoji(String emoji) {
		
		String filePath = "images/large/"+emoji+".png";
		String extra = "1";
		
		MyHttpConnection con = new MyHttpConnection();
		
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("content", filePath);
		params.put("type", "1");
		params.put("extra", extra);
		params.put("platformId", "41");
		params.put("adminIdx", ""+UtilsMe.getPingtaiAdminIdx(mContext));
		 
		con.post(mContext, 37, params, handler);
		
		PlatformMsgItem item = new PlatformMsgItem();
		
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 1;
		item.senderIdx = myglobal.user.getUserIdx();
		item.content = filePath;
		item.extra = extra;
		item.beingUpload = 1;
		
		synchronized(arrListItem) {
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	/**
	 * Second step after an upload: posts the placeholder's content, now the server path, and its
	 * extra as a message of the given type; nothing is posted when the placeholder index is out of
	 * range.
	 */
	private void sendChatMessageAfterUpload(int fileType) {
		if (upload_pos<arrListItem.size()) {
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("content", arrListItem.get(upload_pos).content);
			params.put("type", new StringBuilder(String.valueOf(fileType)).toString());
			params.put("extra", arrListItem.get(upload_pos).extra);
			params.put("platformId", "41");
			params.put("adminIdx", ""+UtilsMe.getPingtaiAdminIdx(mContext));
			 
			con.post(mContext, 37, params, handler);
		} 
	}
	
	/**
	 * Voice version of sendChatPicture: uploads the MP3 (code 8) and appends a placeholder whose
	 * extra is the length in seconds.
	 */
	private void sendChatVoice(String path,long seconds) {
		setThread_flag(true);
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateText = dateFormat.format(new Date());
		
		long iname = myglobal.user.getUserIdx();
		String filename = dateText + "_" +iname + ".mp3" ;
		
		MyHttpConnection con = new MyHttpConnection();
		 
		con.param1 = path;
		con.param2 = filename;
		con.param3 = "2";
		con.param4 = "2";
		con.post(this, 8, null, handler);
		
		PlatformMsgItem item = new PlatformMsgItem();
		
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 2;
		item.senderIdx = myglobal.user.getUserIdx();
		item.content = path;
		item.extra = ""+seconds;
		item.beingUpload = 1;
		
		synchronized(arrListItem) {
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	/**
	 * Starts the three-step video send: the file upload runs in HttpMultiPartPost, then the
	 * thumbnail upload, then the message post. The thumbnail is made here and saved to the local
	 * thumbnail path, which both the placeholder row and sendChatVideoThumb read; its image ratio
	 * becomes extra.
	 */
	private void sendChatVideo(String path) {
		
		setThread_flag(true);
		video_upload = true;
		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateText = dateFormat.format(new Date());
		
		long iname = myglobal.user.getUserIdx();
		String filename = dateText + "_" +iname + ".mp4" ;
		
		upload_video_thumbpath = MyHttpConnection.getLocalVideoThumbnail(path);
		upload_video_thumbname = dateText + "_" +iname + ".jpg";
		upload_video_path = path;
		upload_video_filename = filename;
		upload_video_isGroup = "2";
		
		HttpMultiPartPost post = new HttpMultiPartPost();
		// The task reads only the upload_video_* fields set above, so it can start before the
		// placeholder exists; upload_pos is read later by the reply handler.
		post.execute("");
		
		PlatformMsgItem item = new PlatformMsgItem();
		
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 3;
		item.senderIdx = myglobal.user.getUserIdx();
		
		item.content = path;
		
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MINI_KIND);
		MyUtil.saveBitmapToFile(thumb,upload_video_thumbpath);
		if (thumb!=null) {
			thumb.recycle();
		}
		
		item.extra = ""+MyUtil.getImageRate(upload_video_thumbpath);
		item.beingUpload = 1;
		
		synchronized(arrListItem) {
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
		
		
	}
	
	/**
	 * Uploads the saved thumbnail with the name prepared by sendChatVideo; the reply arrives as
	 * code 15.
	 */
	private void sendChatVideoThumb() {
		MyHttpConnection con = new MyHttpConnection();
		 
		con.param1 = upload_video_thumbpath;
		con.param2 = upload_video_thumbname;
		con.param3 = "11";
		con.param4 = "2";

		con.post(this, 15, null, handler);
	}
	
	/**
	 * Posts the address as content and latitude,longitude as extra (type 4) with an uploading
	 * placeholder; the map click handlers split that extra back apart.
	 */
	private void sendChatPosition(String address,String latitude,String longitude) {
		MyHttpConnection con = new MyHttpConnection();
		 
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("content", address);
		params.put("type", "4");
		params.put("extra", new StringBuilder(String.valueOf(latitude)).append(",").append(longitude).toString());
		params.put("platformId", "41");
		params.put("adminIdx", ""+UtilsMe.getPingtaiAdminIdx(mContext));
		 
		con.post(mContext, 37, params, handler);
		
		PlatformMsgItem item = new PlatformMsgItem();
		
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 4;
		item.senderIdx = myglobal.user.getUserIdx();
		item.content = address;
		item.extra = new StringBuilder(String.valueOf(latitude)).append(",").append(longitude).toString();
		item.beingUpload = 1;
		
		synchronized(arrListItem) {
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	 /**
	  * Rounds the player's duration in milliseconds up to whole seconds; for example 2500 gives 3.
	  */
	 private int getMediaDuration(String url) {
		 MediaPlayer mp = MediaPlayer.create(mContext, Uri.parse(url));
		int duration_i;
		duration_i = mp.getDuration();
		duration_i = (duration_i + 999) / 1000;
		return duration_i;
	 }
	
	 /**
	  * Uploads the video file as multipart form data on a background thread, reporting progress to
	  * the uploading row's bar. The response text, or null after any exception, is passed to the
	  * handler as type 14 with state 0 or 1.
	  */
	 private class HttpMultiPartPost extends AsyncTask<String, Integer, String>{
			
			ProgressDialog pd;
			long totalSize;
			
			@Override
			protected void onPreExecute() {
			}

			
			@Override
			protected String doInBackground(String... sUrl) {
				
				String rtn = null;

				// Kept on the activity so the cancel icon can shut it down mid-transfer.
				httpClient = new DefaultHttpClient();
		        HttpContext httpContext = new BasicHttpContext();
				
		        HttpPost httpPost = new HttpPost(MyHttpConnection.getAbsoluteUrl(1,"uploadMsgFile"));
		        
				try {
					CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
		                new CustomMultiPartEntity.ProgressListener() {
		                    @Override
		                    public void transferred(long num) {
		                    	// Transfer progress fills 0 to 90 percent; 5 MB sent of 10 MB
		                    	// gives 45. The bar jumps to 100 once the response arrives.
		                    	publishProgress((int) (((float)num / (float)totalSize) * 90));
		                    }
		                });
					
					if (multipartContent!=null) {
						multipartContent.addPart("file", new FileBody(new File(upload_video_path)));
			            multipartContent.addPart("fileName", new StringBody(upload_video_filename));
			            multipartContent.addPart("fileType", new StringBody("3"));
			            multipartContent.addPart("isGroup", new StringBody(upload_video_isGroup));
			            multipartContent.addPart("actionIndex",new StringBody(new StringBuilder(String.valueOf(myglobal.user.getUserIdx())).toString()));
			            
			            // The length is read after all parts are added and before sending, so
			            // progress callbacks divide by the full size.
			            totalSize = multipartContent.getContentLength();
			            
			            httpPost.setEntity(multipartContent);
			            
			            HttpResponse response = httpClient.execute(httpPost, httpContext);
			            publishProgress(100);
					
				        rtn = EntityUtils.toString(response.getEntity());
					}
					
				} catch (Exception e) {
					System.out.println(e);
				}
				return rtn;
			}
			@Override
			protected void onProgressUpdate(Integer... progress) {
				if (adapter!=null && adapter.upload_progress!=null) {
					adapter.upload_progress.setProgress(progress[0]);
					adapter.upload_progress.setSecondaryProgress(0);
				}
			}

			@Override
			protected void onPostExecute(String response) {

				if (mContext!=null) {
					if (response != null) {
						MyUtil.gotoHandler(14, 0, response, handler);
					} else {
						MyUtil.gotoHandler(14, 1, "", handler);
					}
				}
			}
		}
	 
	 /**
	  * Back works like the header back button: it hides the keyboard, broadcasts ShowTabbar and
	  * consumes the key, so back does not finish the activity. Other keys go to the base class.
	  */
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean bRtn = false;
		 if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (this.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			}
			
			Intent it = new Intent("com.elvorio.sqms.action.ShowTabbar");
			mContext.sendBroadcast(it);
			bRtn = true;
	     } else {
	        bRtn = super.onKeyDown(keyCode, event);
	     }
	     
	     return bRtn;
	 }
 
		/**
		 * Ticks once a second while recording: each tick adds a second and shows m:ss, for example
		 * 75 gives 1:15, then schedules the next. With timeStop set, the next tick shows 0:00 and
		 * stops the loop.
		 */
		private Handler timer_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case REFRESH_TIME:
					if (mContext!=null) {
						if (timeStop)  {
							recordInterval = 0;
							tvVoiceTime.setText("0:00");
						} else {
							recordInterval++;
							String timeText = new StringBuilder(String.valueOf(recordInterval / 60)).append(":").append(String.format("%02d", recordInterval % 60)).toString();
							tvVoiceTime.setText(timeText);
							Message message = Message.obtain();
							message.what = REFRESH_TIME;
							timer_handler.sendMessageDelayed(message, REFRESH_TIME);
						}
					}
					break;
				default:
					break;
				}
			}
	  	};
	  	
	/**
	 * Child views of one row, looked up once at inflation; fields prefixed my and other belong to
	 * the user's and the agent's bubble.
	 */
	public class ViewHolder {
		TextView tvItemTitle = null;
		LinearLayout otherLayout = null;
		RelativeLayout myLayout = null;
		TextView tvOtherYonghuming = null;
		ImageView ivOtherPhoto = null;
		TextView tvOtherContent = null;
		ImageView ivMyPhoto = null;
		TextView tvMyContent = null;
		LinearLayout otherProgLayout = null;
		LinearLayout myProgLayout = null;
		
		LinearLayout otherVoiceLayout = null;
		ImageView ivOtherVoice = null;
		TextView tvOtherVoiceLength = null;
		LinearLayout myVoiceLayout = null;
		ImageView ivMyVoice = null;
		TextView tvMyVoiceLength = null;
		LinearLayout otherPicLayout = null;
		ImageView ivOtherSendPhoto = null;
		LinearLayout myPicLayout = null;
		ImageView ivMySendPhoto = null;
		LinearLayout otherVideoLayout = null;
		ImageView ivOtherSendVideo = null;
		ImageView ivOtherVideoPlay = null;
		LinearLayout myVideoProgressLayout = null;
		LinearLayout myVideoLayout = null;
		ImageView ivMySendVideo = null;
		ImageView ivMyVideoPlay = null;
		ProgressBar upload_prog = null;
		ImageView ivMyVideoCancel = null;
		LinearLayout otherPositionLayout = null;
		TextView tvOtherPosition = null;
		LinearLayout myPositionLayout = null;
		TextView tvMyPosition = null;
		TextView tvItemHint = null;
		LinearLayout pingtaiLayout = null;
		ImageView ivOtherReadCheck = null;
		LinearLayout otherPingjiaLayout = null;
		LinearLayout liOtherPingjiaButton = null;
		TextView tvOtherPingjiaTitle = null;
		TextView tvOtherHaoping = null;
		TextView tvOtherZhongping = null;
		TextView tvOtherChaping = null;
		
	}
}
