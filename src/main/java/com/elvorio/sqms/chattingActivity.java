/*
 * Runs one chat conversation, either one-to-one or group, chosen by the NewsItem passed in the
 * "sel_item" extra. The list is first filled from the local database. Newer messages are then
 * fetched over the network, and pulling the list down loads older pages, from the database first
 * and from the network after that. Text, large emoji and locations are posted at once. Pictures,
 * voice clips and videos are uploaded first and sent as a message once the upload reply arrives.
 * Every network reply, and several internal events, come back through the numbered "type" values
 * handled by the public handler field. That handler shares arrListItem, upload_pos and the base
 * class's thread flag with the send methods, so only one outgoing item is tracked at a time. A
 * broadcast receiver appends or reloads messages, and a proximity sensor switches voice playback
 * between earpiece and loudspeaker.
 */
package com.elvorio.sqms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.items.ActionItem;
import com.elvorio.sqms.items.MessageItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.qun.QunZhiliaoActivity;
import com.elvorio.sqms.wode.WodeInfoActivity;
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

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.db.DBUtil;
import org.selrivo.util.FileUtil;
import org.selrivo.util.JImageUtil;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.Chatbar;

import silicar.brady.libmp3lame.MP3Recorder;

/**
 * Acts as the click listener for the header buttons and as the proximity sensor listener. While it
 * is alive, it also registers itself in myglobal.chatWindow together with the open conversation.
 */
@SuppressLint("NewApi")
public class chattingActivity extends MyBaseActivity implements View.OnClickListener ,SensorEventListener
{
	/**
	 * Message kinds, sent to the server as "type" and stored in MessageItem.fileType.
	 * MSG_TYPE_THUMB is used only as the upload kind for a video's thumbnail image.
	 */
	public static final int MSG_TYPE_TEXT = 0;
	public static final int MSG_TYPE_PICTURE = 1;
	public static final int MSG_TYPE_VOICE = 2;
	public static final int MSG_TYPE_VIDEO = 3;
	public static final int MSG_TYPE_POSITION = 4;
	public static final int MSG_TYPE_THUMB = 11;
	/**
	 * This is the Message.what code for the recording timer's tick, not a duration. The tick delay
	 * comes from RECORD_INTERVAL.
	 */
	private static final int REFRESH_TIME = 1000;
	PullToRefreshChatListView lvList;
	ListView actualListView;
	MyListAdapter adapter = null;
	/**
	 * Holds the messages shown by the adapter, oldest first. Older pages are inserted at index 0
	 * and new or outgoing messages are appended at the end.
	 */
	ArrayList<MessageItem> arrListItem = new ArrayList<MessageItem>();
	
	ImageView iv_back;
	TextView tvTitle;
	
	MyBroadcastReceiver chatReceiver;
	
	Chatbar chatBar;
	
	/**
	 * The open conversation. isGroup 0 means one-to-one and anything else means a group; targetIdx
	 * is the peer's or the group's id, and chatType selects the kind of chat in every request.
	 */
	NewsItem sel_item;
	/**
	 * Set when a message row is tapped. No other code in this class reads it.
	 */
	int sel_position = 0;
	
	// voice recording values
	String VOICEFILE = "voice_record"; 
	String VOICEEXT = ".mp3";
	/**
	 * A new recorder is created for every recording, writing to its own timestamped file.
	 */
	private MP3Recorder mp3Recorder;
	public static final long RECORD_INTERVAL = 1000;
	public final long TIMER_INTERVAL = 150;//定时器间隔
	public final long CLOSE_DELAY = 1000;
	public final int START_RECORD 			= 2000;
	public final int DRAW_AMP 				= 2001;
	public final int CANCEL_RECORD 			= 2002;
	public final int CLOSE_RECORD 			= 2003;
	TextView tvVoiceTime;
	// 长按选中的消息，用于复制到剪贴板或者保存图片
	MessageItem action_item;

	// 语音播放时的听筒/扬声器切换
	AudioManager audioManager;
	SensorManager mSensorManager;
	Sensor mSensor;

	// camera values
	public static final int REQUEST_CODE_GALLERY = 1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	public static final int REQUEST_VIDEO_GALLERY = 4;
	public static final int REQUEST_TAKE_VIDEO = 5;
	public static final int REQUEST_GET_LOCATION = 6;
	public static final String TEMP_PICTURE_FILE_NAME="chat_pic";
	public static final String TEMP_PICTURE_FILE_EXT=".jpg";
	public static final String TEMP_VIDEO_FILE_NAME="chat_video";
	public static final String TEMP_VIDEO_FILE_EXT=".mp4";
	public static final String TEMP_VIDEO_THUMB_FILE_EXT=".jpg";
	/**
	 * The camera writes its output here. The file is created once and reused, so each capture
	 * overwrites the previous one.
	 */
	private File mSrcFile = null;
	private File mDestFile = null;
	/**
	 * Counters that keep temporary picture and video file names distinct within one session.
	 */
	private int pic_count = 0;
	private int video_count = 0;
	
	Handler delayHandler = new Handler();
	
	/**
	 * Details of the video being uploaded, kept so the thumbnail upload can follow once the video
	 * upload reply arrives.
	 */
	String upload_video_filename;
	String upload_video_isGroup;
	String upload_video_path;
	String upload_video_thumbname;
	String upload_video_thumbpath;
	
	/**
	 * True from sendChatVideo until the thumbnail reply or a failed video reply arrives. While it
	 * is true, OnVideoSendRequest ignores further video requests.
	 */
	boolean video_upload = false;
	/**
	 * Set by a row's cancel button. When the video upload then fails with a network state, the
	 * handler shows a "cancelled" toast instead of a network error, and resets this flag.
	 */
	public boolean cancel_upload = false;
	/**
	 * Index in arrListItem of the single outgoing placeholder waiting for a reply. Each send
	 * method overwrites it, and the upload and send replies use it to find the item to update or
	 * remove.
	 */
	int upload_pos = 0;
	/**
	 * isMore means the local database may still hold older messages. isNewMore means the server
	 * may still hold older messages. Pull-to-refresh tries the database first and the server
	 * second.
	 */
	boolean isMore = false;
	boolean isNewMore = true;
	
    /**
     * recordInterval counts whole seconds since recording began. timeStop tells the next timer
     * tick to reset the display and stop rescheduling.
     */
    int recordInterval = 0;
    boolean timeStop = false;

    /**
     * Stream volumes captured each time OpenSpeaker runs.
     */
    int currVolume=0;
    int currVolume2=0;
    
	/**
	 * The order of steps matters here. sel_item must be read before initView, which sets the title
	 * from it. The database page must be loaded before getNewChatLog, because that request asks
	 * only for messages after the newest local msgIdx.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chatting);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Everything below dereferences sel_item, so the activity expects this extra to be
		// present.
		sel_item = (NewsItem)getIntent().getParcelableExtra("sel_item");
		
		// Publishes this screen and its conversation globally while the chat is open; onDestroy
		// clears both references.
		myglobal.chatWindow = this;
		myglobal.chat_item = sel_item;
		
		initView();
		initListener();
		initReciever();
		createNewSrcFile();
		try
		{
			// If the recording permission check fails, the stack trace is printed and startup
			// continues.
			MyUtil.verifyRecordAuth();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		getDBChatLastLog();
		// With a connection, the network reply handled as type 7 or 12 refreshes the list and
		// scrolls it. Without one, the list is refreshed locally below.
		if(MyUtil.canConnect(mContext, false))
			getNewChatLog();
		else
		{
			// With no connection, pull-to-refresh may only page through the database, never the
			// server.
			isNewMore=false;
			// The 500 ms delay lets the layout finish first. Then the DB page is drawn and
			// scrolled to the end, and the conversation summary is rewritten from the newest
			// message.
			new Handler().postDelayed(new Runnable(){
				
				@Override
				public void run()
				{
					adapter.notifyDataSetChanged();
					if(arrListItem.size()>0)
					{
						scrollMyListViewToBottom();
						MessageItem lastItem = arrListItem.get(arrListItem.size()-1);
						updateNewsItem(lastItem);
					}
					
				}
			}, 500);
			
		}
	}
	
	/**
	 * Binds the header, the waiting overlay, the chat input bar and the pull-to-refresh list.
	 */
	void initView()
	{
		showRightButton();
		RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(sel_item.name);
		
		tvVoiceTime = (TextView)findViewById(R.id.tvVoiceTime);		
        // waitingBox is raised above its siblings so that, when it is made visible, it covers the
        // list. It starts hidden.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		chatBar = (Chatbar) findViewById(R.id.secChatBar);
		// Every send, record and attach action from the input bar arrives in OnChattingFuncImpl.
		chatBar.setOnChatBarSendListener(new OnChattingFuncImpl(this));
		// chatbar的功能类型
		chatBar.setType(Chatbar.TYPE_CHATTING);
		chatBar.setHint(getString(R.string.text_shuru_dian));
		chatBar.initMyView();
		
		lvList = (PullToRefreshChatListView) findViewById(R.id.lvList);
		// The adapter and the row listeners are attached to this inner ListView, not to the
		// pull-to-refresh wrapper.
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		
	}
	
	/**
	 * Wires the adapter and the list gestures. Pulling down is how older history is loaded.
	 */
	void initListener()
	{
		adapter = new MyListAdapter(this);
		actualListView.setAdapter(adapter);
		
		// Any touch on the list collapses the chat bar's extra panels. Returning false still lets
		// the list scroll and receive clicks.
		actualListView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				chatBar.dropChatView();
				return false;
			}
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				// The click position is offset by one from arrListItem, so the first row is
				// treated as not being a message and the bounds check drops it.
				pos--;
				
				if(pos<arrListItem.size()&&pos>=0)
				{
					sel_position = pos;
					chatBar.dropChatView();
				}
			}
			
		});
		
		// Pulling loads older messages only when no request is in flight. It reads the database
		// page while isMore is set, then the server page while isNewMore is set; otherwise it just
		// ends the refresh so the spinner stops.
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ChatListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ChatListView> refreshView)
			{
				if(getThread_flag()==false)
				{
					if(isMore)
					{
						getDBChatMoreLog();
					}
					else if(isNewMore)
					{
						getNewChatLogMore();
					}
					else
					{
						MyUtil.postRefreshComplete(lvList);
					}
				}
				else
				{
					MyUtil.postRefreshComplete(lvList);
				}
			}
		});
	}
	
	/**
	 * Subscribes to four app broadcasts that concern the open chat, and fetches the audio manager
	 * and proximity sensor that onResume and onPause register and unregister.
	 */
	void initReciever()
	{
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.sqms.action.NewChatMessage");
		myIntentFilter.addAction("com.elvorio.sqms.action.RedrawChatMessage");
		myIntentFilter.addAction("com.elvorio.sqms.action.ReadMoreChatMessage");
		myIntentFilter.addAction("com.elvorio.sqms.action.ChangeGroupInfo");
		
		chatReceiver = new MyBroadcastReceiver();
		registerReceiver(chatReceiver, myIntentFilter);
		
		//音频管理
		audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		//接近传感器
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device that has no proximity sensor.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
	}
	
	//实现传感器回调方法
	@Override
	public void onSensorChanged(SensorEvent event){
	  float range=event.values[0];
	  if(range==mSensor.getMaximumRange()) {
		  CloseSpeaker();
	  }
	  else
	  {
		  OpenSpeaker();
	  }
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {  }
		
	/**
	 * Puts audio into communication mode and turns the speakerphone off. It also calls the hidden
	 * AudioSystem.setForceUse through reflection with arguments 1 and 1; any reflection failure is
	 * only logged.
	 */
	public void OpenSpeaker()
	{
		if(audioManager.getMode()!=AudioManager.MODE_IN_COMMUNICATION)
		{
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		// These volume readings are stored in fields and read nowhere else in this class.
		currVolume=audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL); 
		currVolume2=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		try {
			Class<?> claszz = Class.forName("android.media.AudioSystem");
			Method method = claszz.getMethod("setForceUse", int.class,int.class);
			method.setAccessible(true);
			method.invoke(null,1,1);
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		if(audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
		}
	}
	
	/**
	 * Returns audio to normal mode with the speakerphone on. The guarded block repeats the same
	 * settings whichever branch it takes.
	 */
	public void CloseSpeaker()
	{
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		try {
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setMode(AudioManager.MODE_NORMAL);

				} else {
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setSpeakerphoneOn(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When the "voiceMode" preference is on, playback is forced to the earpiece and the sensor is
	 * not used. Otherwise the sensor is registered so routing follows the phone's distance from
	 * the ear.
	 */
	@Override
	protected void onResume()
	{
		boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if(voiceMode)
		{
			OpenSpeaker();
		}
		else
		{
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		super.onResume();
	}
	
	/**
	 * Undoes exactly what onResume set up for the same preference value. It then stops any voice
	 * clip that is playing, so audio does not continue off-screen.
	 */
	@Override
	protected void onPause()
	{
		boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if(voiceMode)
		{
			CloseSpeaker();
		}
		else
		{
			mSensorManager.unregisterListener(this);
		}
		
		if(adapter!=null)
			adapter.doFinish();
		super.onPause();
	}

	/**
	 * Requests messages newer than the last item in the list, or everything from 0 if the list is
	 * empty. Request 7 carries senderIdx for one-to-one chats and 12 carries groupIdx for groups.
	 * The thread flag blocks refresh and sends until the handler's type 7 or 12 reply clears it.
	 */
	void getNewChatLog()
	{
		setThread_flag(true);
		
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		
    	params.put("userToken", myglobal.user.getUserToken());
    	params.put("installId",MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		String installTime = MyUtil.getStringPreferences(mContext, "installTime");
    	params.put("installTime", installTime);
		params.put("chatType", String.valueOf(sel_item.chatType));
		
		// For example, if the last message has msgIdx 120, only messages after 120 are requested.
		if(arrListItem.size()>0)
		{
			params.put("lastIdx", String.valueOf(arrListItem.get(arrListItem.size()-1).msgIdx));
		}
		else
			params.put("lastIdx", "0");
		
		if(sel_item.isGroup==0)
		{
			params.put("senderIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext, 7, params, handler);
		}
		else
		{
			params.put("groupIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext, 12, params, handler);
		}
	}
	
	/**
	 * Requests the page older than the first item, using request 53 for one-to-one and 54 for
	 * groups. An empty list has no first item to page from, so the server is marked exhausted and
	 * the refresh ends.
	 */
	void getNewChatLogMore()
	{
		if(arrListItem.size()==0)
		{
			isNewMore=false;
			MyUtil.postRefreshComplete(lvList);
			return;
		}
		
		setThread_flag(true);
		
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		
    	params.put("userToken", myglobal.user.getUserToken());
    	params.put("installId",MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		String installTime = MyUtil.getStringPreferences(mContext, "installTime");
    	params.put("installTime", installTime);
		// arrListItem.get(0) is the oldest message shown, so it is the anchor for the older page.
		params.put("lastIdx", String.valueOf(arrListItem.get(0).msgIdx));
		params.put("chatType", String.valueOf(sel_item.chatType));
		
		if(sel_item.isGroup==0)
		{
			params.put("senderIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext, 53, params, handler);
		}
		else
		{
			params.put("groupIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext, 54, params, handler);
		}
	}
	
	/**
	 * Reads the database page older than the first item shown. When it is empty, this hands over
	 * to the server page. Unlike the network calls, it runs synchronously and clears the thread
	 * flag itself.
	 */
	void getDBChatMoreLog()
	{
		setThread_flag(true);
		
		long lastIdx = 0;
		if(arrListItem.size()>0)
		{
			// With an empty list, lastIdx stays 0, which the database read treats the same way as
			// the initial load.
			lastIdx = arrListItem.get(0).msgIdx;
		}
		
		ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myglobal.user.getUserIdx(), 
				sel_item.isGroup,sel_item.targetIdx, lastIdx,"",sel_item.chatType);
		
		if(array.size()>0)
		{
			for(int i=0;i<array.size();i++)
			{
				// Each row goes to index 0, so the page lands above the current first message in
				// the reverse of the order the database returned it.
				arrListItem.add(0,array.get(i));
			}
			// A paged read that returns fewer than 20 rows means the database is exhausted; for
			// the initial read the cut-off is 6. For example, a paged read of 12 rows sets isMore
			// to false.
			if(lastIdx>0)
			{
				if(array.size()<20)
					isMore=false;
				else
					isMore=true;
			}
			else
			{
				if(array.size()<6)
					isMore=false;
				else
					isMore=true;
			}
			adapter.notifyDataSetChanged();
			MyUtil.postRefreshComplete(lvList);
			setThread_flag(false);
		}
		else
		{
			// The database has nothing older, so the server is tried next. The flag is cleared
			// first; getNewChatLogMore sets it again if it sends a request.
			isMore = false;
			setThread_flag(false);
			if(isNewMore)
				getNewChatLogMore();
		}
		
		
	}
	
	/**
	 * Loads the newest page from the database, using 0 as the anchor, into the still-empty list.
	 * If 6 or more rows come back, the database may hold older ones.
	 */
	void getDBChatLastLog()
	{
		ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myglobal.user.getUserIdx(), 
				sel_item.isGroup,sel_item.targetIdx, 0,"",sel_item.chatType);
		if(array.size()>0)
		{
			for(int i=0;i<array.size();i++)
			{
				arrListItem.add(0,array.get(i));
			}
			if(array.size()<6)
				isMore=false;
			else
				isMore=true;
		}
		else
			isMore = false;
	}
	
	/**
	 * Shows the header option button with the person icon. Both it and the title are routed to
	 * onClick.
	 */
	private void showRightButton()
	{
		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
	
		((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_man2);	// a friend chat's option opens its settings
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		findViewById(R.id.tvTitle).setOnClickListener(this);	// the title opens the chat's settings (a group's option opens its profile)
	}

	/**
	 * Every context menu selection is consumed by returning true. The selected item is read but
	 * not acted on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		item.getItemId();
		
		return true;
	}
	
	/**
	 * Clears the global references set in onCreate, unregisters the receiver added in
	 * initReciever, and lets the chat bar release its resources.
	 */
	@Override
	protected void onDestroy()
	{
		myglobal.chatWindow = null;
		myglobal.chat_item = null;
		unregisterReceiver(chatReceiver);
		if (chatBar != null) {
			chatBar.onDestory();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Reacts to app-wide chat broadcasts, but only those that belong to the conversation shown.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The receiver ignores a broadcast with no action, and any broadcast that arrives when
			// mContext is null.
			if(intent==null || intent.getAction() == null || mContext == null)
				return;

			if (intent.getAction().equals("com.elvorio.sqms.action.NewChatMessage"))
			{
				MessageItem msgItem = intent.getParcelableExtra("msgItem");
				if(msgItem!=null)
				{
					// A one-to-one message must come from the peer. A group message must be
					// addressed to this group id. Anything else belongs to another chat and is
					// ignored.
					if(msgItem.isGroup!=sel_item.isGroup)
						return;
					if(msgItem.isGroup==0&&msgItem.senderIdx!=sel_item.targetIdx)
						return;
					if(msgItem.isGroup!=0&&msgItem.receiverIdx!=sel_item.targetIdx)
						return;
					
					// Incoming messages are appended as the newest row and are not written to the
					// database here.
					arrListItem.add(msgItem);
					adapter.notifyDataSetChanged();
					scrollMyListViewToBottom();
					
					boolean chatSetVibrate = MyUtil.getBooleanPreferences1(mContext, "chatSetVibrate");
					if(chatSetVibrate)
					{
						//声音震动提示
						Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
						// The vibration pattern waits 0 ms, vibrates 200 ms, pauses 300 ms and
						// vibrates 500 ms. A repeat index of -1 plays it once.
						long[] pattern = {0,200,300,500}; // OFF/ON/OFF/ON...
						vibe.vibrate(pattern,-1);
					}
				}
			}
			else if (intent.getAction().equals("com.elvorio.sqms.action.RedrawChatMessage"))
			{
				// Rebuilds the list from the database when this conversation's stored history has
				// changed.
				NewsItem newsItem = intent.getParcelableExtra("newsItem");
				if(newsItem!=null)
				{
					if(newsItem.isGroup!=sel_item.isGroup||newsItem.targetIdx!=sel_item.targetIdx
							||newsItem.chatType!=sel_item.chatType)
					{
						return;
					}
	
					// The list is cleared before the reload. Any older pages loaded earlier are
					// dropped, and isMore is worked out again from the newest page.
					arrListItem.clear();
					getDBChatLastLog();
					adapter.notifyDataSetChanged();
					scrollMyListViewToBottom();
				}
			}
			else if (intent.getAction().equals("com.elvorio.sqms.action.ReadMoreChatMessage"))
			{
				// Fetches messages newer than the last one shown, for this conversation only.
				NewsItem newsItem = intent.getParcelableExtra("newsItem");
				if(newsItem!=null)
				{
					if(newsItem.isGroup!=sel_item.isGroup||newsItem.targetIdx!=sel_item.targetIdx
							||newsItem.chatType!=sel_item.chatType)
					{
						return;
					}
	
					getNewChatLog();
				}
			}
			else if (intent.getAction().equals("com.elvorio.sqms.action.ChangeGroupInfo"))
			{
				// When the changed group is the one shown, the title and sel_item take the new
				// name. A missing groupIdx extra defaults to 0.
				String groupName = intent.getStringExtra("groupName");
				long groupIdx = intent.getLongExtra("groupIdx", 0);
				int isGroup = intent.getIntExtra("isGroup", 0);
				
				if(sel_item.isGroup == isGroup && sel_item.targetIdx == groupIdx)
				{
					sel_item.name = groupName;
					tvTitle.setText(groupName);
				}
			}
		}
	}
	
	/**
	 * Builds the chat rows from arrListItem. It also owns voice playback, through mPlayer and
	 * clickItem, and the progress bar of the video being uploaded.
	 */
	public class MyListAdapter extends BaseAdapter
	{
		private Context mCtx;
		
		/**
		 * The voice message that is playing, or about to start after the 500 ms delay. It is used
		 * to reset that row's icon when another clip starts or the screen pauses.
		 */
		MessageItem clickItem;
		private MediaPlayer mPlayer = null;
		
		/**
		 * The progress bar of the row showing the uploading video. Handler type 601 writes
		 * progress into it.
		 */
		ProgressBar upload_progress = null;
				
		public MyListAdapter(Context context)
		{
			// Keep the context that get injected by the caller
			this.mCtx = context;
		}
		
		@Override
		public int getCount()
		{
			return arrListItem.size();
		}

		@Override
		public Object getItem(int position)
		{
			return arrListItem.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Rows are recycled, so every branch sets the visibility of all sibling layouts and
		 * rebinds every listener; skipping one would leak state from another message type. Each
		 * row has three forms: a centred hint when senderIdx is 0 or less, the user's own bubble,
		 * and another person's bubble.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(position<arrListItem.size())
			{
				View v = convertView;
				ViewHolder viewHolder;
				
				// Only newly inflated rows look up their views. Recycled rows reuse the holder
				// stored in the view's tag.
				if (v == null)
				{
					LayoutInflater vi = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_chatting, null);
					
					viewHolder = new ViewHolder();
					viewHolder.tvItemTitle = (TextView)v.findViewById(R.id.tvItemTitle);
					viewHolder.otherLayout = (LinearLayout)v.findViewById(R.id.otherLayout);
					viewHolder.myLayout = (RelativeLayout)v.findViewById(R.id.myLayout);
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
					
					viewHolder.tvItemHint = (TextView)v.findViewById(R.id.tvItemHint);
					viewHolder.tvOtherName = (TextView)v.findViewById(R.id.tvOtherName);
					viewHolder.ivOtherReadCheck = (ImageView)v.findViewById(R.id.ivOtherReadCheck);
					
					v.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolder)v.getTag();
				}
				
				MessageItem item = (MessageItem)arrListItem.get(position);
	    		if (item  != null)
				{
	    			// One long-press listener serves the text and picture views. It ignores items
	    			// still uploading, records the item in action_item and posts type 501, which
	    			// opens the copy or save dialog. It returns false, so the press is not
	    			// consumed.
	    			View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v)
						{
							MessageItem item = (MessageItem)v.getTag();
							if(item.beingUpload==1)
								return false;
							
							action_item = item;
			    			
			    			MyUtil.gotoHandler(501, 0, "", ((chattingActivity) mCtx).handler);
							
							return false;
						}
	    			};
	    			
	    			// A message with no real sender is shown as a centred system hint instead of a
	    			// bubble.
	    			if(item.senderIdx<=0)
	    			{
	    				viewHolder.tvItemHint.setVisibility(View.VISIBLE);
		    			viewHolder.otherLayout.setVisibility(View.GONE);
		    			viewHolder.myLayout.setVisibility(View.GONE);
		    			
		    			viewHolder.tvItemHint.setText(item.content);
	    			}
	    			else if(item.senderIdx==myglobal.user.getUserIdx())
	    			{
	    				viewHolder.tvItemHint.setVisibility(View.GONE);

	    				// Own items that are still uploading show a spinner. Videos are the
	    				// exception: they show their own progress bar inside the video layout.
	    				if(item.fileType==MSG_TYPE_VIDEO)
	    				{
	    					viewHolder.myProgLayout.setVisibility(View.GONE);
	    				}
	    				else if(item.beingUpload==1)
	    				{
	    					viewHolder.myProgLayout.setVisibility(View.VISIBLE);
	    				}
	    				else
	    				{
	    					viewHolder.myProgLayout.setVisibility(View.GONE);
	    				}

		    			viewHolder.otherLayout.setVisibility(View.GONE);
		    			viewHolder.myLayout.setVisibility(View.VISIBLE);
		    			
						// Portrait URLs are requested at the member icon size from resources, the
						// same as for other senders.
						String url = MyHttpConnection.getPortraitURL(item.senderIdx,0,true,
								(int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize));
						showImageByLoader(url, viewHolder.ivMyPhoto, optionsRoundPortrait, 0);
						
						viewHolder.ivMyPhoto.setTag(item);
						// Tapping one's own avatar opens one's own profile screen.
						viewHolder.ivMyPhoto.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v)
							{
								MessageItem tag = (MessageItem)v.getTag();
								Intent it = new Intent(mCtx,WodeInfoActivity.class);
						    	startActivity(it);
							}
						});

		    			if(item.fileType==MSG_TYPE_TEXT)
		    			{
		    				viewHolder.tvMyContent.setVisibility(View.VISIBLE);
		    				viewHolder.myVoiceLayout.setVisibility(View.GONE);
		    				viewHolder.myPicLayout.setVisibility(View.GONE);
		    				viewHolder.myPositionLayout.setVisibility(View.GONE);
		    				viewHolder.myVideoLayout.setVisibility(View.GONE);
		    				
		    				// SmileUtils turns emoji codes in the text into images sized to the
		    				// text.
		    				viewHolder.tvMyContent.setText(SmileUtils.getSmiledText(mCtx, item.content, viewHolder.tvMyContent.getTextSize()), TextView.BufferType.SPANNABLE);
		    				viewHolder.tvMyContent.setTag(item);
		    				viewHolder.tvMyContent.setOnLongClickListener(onLongClickListener);
		    			}
		    			else if(item.fileType==MSG_TYPE_PICTURE)
		    			{
		    				viewHolder.myPicLayout.setVisibility(View.VISIBLE);
		    				viewHolder.myVoiceLayout.setVisibility(View.GONE);
	    					viewHolder.tvMyContent.setVisibility(View.GONE);
	    					viewHolder.myPositionLayout.setVisibility(View.GONE);
	    					viewHolder.myVideoLayout.setVisibility(View.GONE);
		    				
		    				// A large emoji's content has the form "images/large/<name>.png".
		    				// Removing the prefix and the last four characters gives the drawable
		    				// name; for example, "images/large/abc.png" becomes "abc". It is drawn
		    				// at a fixed 70 dp square with no bubble background.
		    				if (item.content.startsWith("images/large/") )
		    				{
		    					int width = MyUtil.convertDipToPixels(mCtx , 70);
		    					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width , width);
		    					viewHolder.ivMySendPhoto.setLayoutParams(lp);
		    					int id = mCtx.getResources().getIdentifier(item.content.substring("images/large/".length(), item.content.length() - 4), "drawable", 
																		   mCtx.getPackageName());
		    					viewHolder.ivMySendPhoto.setImageResource(id);
		    					viewHolder.myPicLayout.setBackgroundResource(0);
		    					// The click listeners are cleared because this recycled view may
		    					// still carry a photo row's viewer and long-press handlers.
		    					viewHolder.ivMySendPhoto.setOnClickListener(null);
		    					viewHolder.ivMySendPhoto.setOnLongClickListener(null);
		    				}
		    				else
		    				{
		    					viewHolder.myPicLayout.setBackgroundResource(R.drawable.selector_chatto);

		    					int width;
		    					// extra is treated as the height-to-width ratio: ratios below 1
		    					// get a 150 dp wide box and others 100 dp. For example, a ratio of
		    					// 0.75 gives a box 150 dp wide, converted to pixels, and 0.75
		    					// times that tall.
		    					if (MyUtil.getDoubleFromString(item.extra) < 1.0)
		    					{
		    						width = MyUtil.convertDipToPixels(mCtx,150);
		    					}
		    					else
		    					{
		    						width = MyUtil.convertDipToPixels(mCtx,100);
		    					}
								int height = (int) (MyUtil.getDoubleFromString(item.extra)*width);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width , height);
								viewHolder.ivMySendPhoto.setLayoutParams(lp);
		    					
		    					// While uploading, content is still a local file path, shown
		    					// uncached. After the upload reply, content is the server path,
		    					// which is loaded through the photo URL.
		    					if(item.beingUpload==1)
		    					{
		    						imageLoader.displayImage(Uri.fromFile(new File(item.content)).toString(), viewHolder.ivMySendPhoto, optionsNoCache);
		    					}
		    					else
		    					{
									showImageByLoader(MyHttpConnection.getPhotoURL(item.content,(int) getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivMySendPhoto, optionsBanner, 1);
		    					}

								viewHolder.ivMySendPhoto.setTag(item);
		    					viewHolder.ivMySendPhoto.setOnLongClickListener(onLongClickListener); 
		    					
								viewHolder.ivMySendPhoto.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v)
									{
										MessageItem item = (MessageItem)v.getTag();
										if(item.beingUpload==1)
											return;

										// Opens the viewer over every non-emoji picture in the
										// chat, starting at the one tapped, matched by msgIdx. For
										// example, with pictures in rows 2, 5 and 9, tapping the
										// one in row 5 gives current 1.
										int current = 0;
										ArrayList<String> array = new ArrayList<String>();
										for(int i=0;i<arrListItem.size();i++)
										{
											MessageItem listItem = arrListItem.get(i);
											if(listItem.fileType==MSG_TYPE_PICTURE && !listItem.content.startsWith("images/large/"))
											{
												array.add(MyHttpConnection.getMediaURL(listItem.content));
												if(item.msgIdx==listItem.msgIdx)
												{
													current = array.size()-1;
												}
											}
										}
										
										Intent it = new Intent(mCtx,ImageViewActivity.class);
										it.putExtra("call_type", 1);
										it.putExtra("image_list", array);
										it.putExtra("current", current);
										mCtx.startActivity(it);
									}
								});
		    				}
		    			}
		    			else if(item.fileType==MSG_TYPE_VIDEO)
		    			{
		    				viewHolder.myVideoLayout.setVisibility(View.VISIBLE);
		    				viewHolder.myPicLayout.setVisibility(View.GONE);
		    				viewHolder.myVoiceLayout.setVisibility(View.GONE);
		    				viewHolder.tvMyContent.setVisibility(View.GONE);
		    				viewHolder.myPositionLayout.setVisibility(View.GONE);
		    				
		    				int width;
	    					if (MyUtil.getDoubleFromString(item.extra) < 1.0)
	    					{
	    						width = MyUtil.convertDipToPixels(mCtx,150);
	    					}
	    					else
	    					{
	    						width = MyUtil.convertDipToPixels(mCtx,100);
	    					}
							int height = (int) (MyUtil.getDoubleFromString(item.extra)*width);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width , height);
							viewHolder.ivMySendVideo.setLayoutParams(lp);

		    				// During upload, the thumbnail comes from the local file generated in
		    				// sendChatVideo. This row's bar is also stored in upload_progress so
		    				// progress messages can reach it.
		    				if(item.beingUpload==1)
	    					{
	    						viewHolder.myVideoProgressLayout.setVisibility(View.VISIBLE);
	    						upload_progress = viewHolder.upload_prog;
	    						upload_progress.setIndeterminate(false);
	    						imageLoader.displayImage(Uri.fromFile(new File(MyHttpConnection.getLocalVideoThumbnail(item.content))).toString(), viewHolder.ivMySendVideo, optionsNoCache);
	    					}
	    					else
	    					{
	    						viewHolder.myVideoProgressLayout.setVisibility(View.GONE);
	    						
								showImageByLoader(MyHttpConnection.getVideoThumbnailURL(item.content,(int) getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivMySendVideo, optionsBanner, 1);
	    					}

		    				viewHolder.ivMyVideoCancel.setTag(item);
		    				// Cancel only acts while the video is still uploading. It posts type
		    				// 602 to the main activity's handler and sets cancel_upload, so the
		    				// failure reply that follows is reported as a cancellation.
		    				viewHolder.ivMyVideoCancel.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v)
								{
									MessageItem item = (MessageItem) v.getTag();
									if(item.beingUpload==0)
										return;
									
					    			Message msg = myglobal.mainActivity.handler.obtainMessage();
					    			Bundle b = new Bundle();
					    			b.putInt("type", 602);
					    			msg.setData(b);
					    			myglobal.mainActivity.handler.sendMessage(msg);
					    			
					    			cancel_upload = true;
							    				    			
								}
		    					
		    				});
		    				
		    				viewHolder.ivMyVideoPlay.setTag(item);
		    				// Plays the server copy of the video in the in-app player; tapping is
		    				// ignored until the upload has finished.
		    				viewHolder.ivMyVideoPlay.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v)
								{
									MessageItem item = (MessageItem) v.getTag();
									if(item.beingUpload==1)
										return;
									
	    							Intent it = new Intent(mCtx,shipinActivity.class);
	    							it.putExtra("url", MyHttpConnection.getMediaURL(item.content));
	    							mCtx.startActivity(it);
								}
		    					
		    				});
		    			}
		    			else if(item.fileType==MSG_TYPE_VOICE)
		    			{
		    				viewHolder.myVoiceLayout.setVisibility(View.VISIBLE);
	    					viewHolder.tvMyContent.setVisibility(View.GONE);
	    					viewHolder.myPicLayout.setVisibility(View.GONE);
	    					viewHolder.myPositionLayout.setVisibility(View.GONE);
	    					viewHolder.myVideoLayout.setVisibility(View.GONE);
	    					
	    					// For voice messages, extra holds the length in whole seconds, shown
	    					// with a trailing mark.
	    					viewHolder.tvMyVoiceLength.setText(new StringBuilder().append(item.extra).append("”").toString());
	    					
	    					// The icon follows isPlaying on every bind, so a recycled row shows
	    					// the right state while its clip plays.
	    					if(item.isPlaying==1)
	    					{
	    						viewHolder.ivMyVoice.setImageResource(R.anim.voice_to_icon_anim);
	    						// 获取AnimationDrawable对象  
	    						AnimationDrawable ani = (AnimationDrawable) viewHolder.ivMyVoice.getDrawable();  
		    					// 播放帧动画  
	    						ani.start();
	    					}
	    					else
	    					{
	    						viewHolder.ivMyVoice.setImageResource(R.drawable.chatto_voice_playing);
	    					}
	    					
		    				viewHolder.ivMyVoice.setTag(item);
	    					// Tapping a clip that is playing stops it. Tapping another clip first
	    					// stops the current one and resets its icon, choosing the sent or
	    					// received icon by sender. The new clip then starts after 500 ms.
	    					viewHolder.ivMyVoice.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v)
								{
									MessageItem item = (MessageItem) v.getTag();
									if(item.beingUpload==1)
										return;
									
									if(item.isPlaying==1)
									{
										item.isPlaying = 0;
										stopPlaying();
				    					ImageView ivVoice = (ImageView)v;
				    					ivVoice.setImageResource(R.drawable.chatto_voice_playing);
										
										if(clickItem!=null && clickItem.msgIdx==item.msgIdx)
											clickItem = null;
									}
									else
									{
										if(clickItem!=null)
										{
											clickItem.isPlaying = 0;
											if(clickItem.ivVoice!=null)
											{
												if(clickItem.senderIdx==myglobal.user.getUserIdx())
													clickItem.ivVoice.setImageResource(R.drawable.chatto_voice_playing);
												else
													clickItem.ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);

											}
											stopPlaying();
										}
										
				    					item.ivVoice = (ImageView)v;
				    					item.isPlaying = 1;
				    					final MessageItem playItem = item;
				    					
				    					// clickItem is only assigned when the delayed start runs,
				    					// so for 500 ms a second tap sees the earlier clickItem.
				    					new Handler().postDelayed(new Runnable(){

											@Override
											public void run()
											{
												clickItem = playItem;
		    									startPlaying(MyHttpConnection.getMediaURL(playItem.content), clickItem, 0);
		    									
		    									playItem.ivVoice.setImageResource(R.anim.voice_to_icon_anim);
		    		    						// 获取AnimationDrawable对象  
		    		    						AnimationDrawable ani = (AnimationDrawable) playItem.ivVoice.getDrawable();  
		    			    					// 播放帧动画  
		    		    						ani.start();
											}
				    						
				    					}, 500);
									}
								}
	    					});
		    			}
		    			else if(item.fileType==MSG_TYPE_POSITION)
		    			{
		    				viewHolder.myPositionLayout.setVisibility(View.VISIBLE);
	    					viewHolder.myVoiceLayout.setVisibility(View.GONE);
    						viewHolder.myPicLayout.setVisibility(View.GONE);
    						viewHolder.tvMyContent.setVisibility(View.GONE);
    						viewHolder.myVideoLayout.setVisibility(View.GONE);
    						
						    viewHolder.tvMyPosition.setText(item.content);
						    viewHolder.tvMyPosition.setTag(item);
			    			viewHolder.tvMyPosition.setOnClickListener(new android.view.View.OnClickListener(){

								@Override
								public void onClick(View v)
								{
									MessageItem item = (MessageItem)v.getTag();
									String locationName = item.content;
									String longitude = "0";
									String latitude = "0";
									
									// extra holds "latitude,longitude"; a missing or short value
									// falls back to "0". For example, "31.2,121.5" gives latitude
									// "31.2" and longitude "121.5".
									if(MyUtil.isValid(item.extra))
									{
										String[] loc = item.extra.split(",");
										if(loc.length>=2)
										{
											latitude = loc[0];
											longitude = loc[1];
										}
									}
									// Taps on a location that is still being sent are ignored.
									if(item.beingUpload==1)
										return;
									
									Intent it = new Intent(mCtx,LocationActivity.class);
									it.putExtra("call_type", 0);
									it.putExtra("latitude", latitude);
									it.putExtra("longitude", longitude);
									it.putExtra("strAddress", locationName);
									mCtx.startActivity(it);
								}
			    			});
		    			}	    				
	    			}
	    			else
	    			{
	    				viewHolder.tvItemHint.setVisibility(View.GONE);
		    			viewHolder.otherLayout.setVisibility(View.VISIBLE);
		    			viewHolder.myLayout.setVisibility(View.GONE);
		    			
		    			if(item.beingUpload==1)
    					{
    						viewHolder.otherProgLayout.setVisibility(View.VISIBLE);
    					}
    					else
    					{
    						viewHolder.otherProgLayout.setVisibility(View.GONE);
    					}
		    			
		    			// Sender names are shown only in group conversations, where isGroup is 1
		    			// or 2, and only when the message carries a valid name.
		    			if((sel_item.isGroup==1||sel_item.isGroup==2)&&MyUtil.isValid(item.senderName))
		    			{
		    				viewHolder.tvOtherName.setVisibility(View.VISIBLE);
		    				viewHolder.tvOtherName.setText(item.senderName);
		    			}
		    			else
		    			{
		    				viewHolder.tvOtherName.setVisibility(View.GONE);
		    			}
		    			
						String url = MyHttpConnection.getPortraitURL(item.senderIdx,0,true,
		    					(int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize));
						showImageByLoader(url, viewHolder.ivOtherPhoto, optionsRoundPortrait, 0);
						
						viewHolder.ivOtherPhoto.setTag(item);
						viewHolder.ivOtherPhoto.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v)
							{
								MessageItem item = (MessageItem)v.getTag();
								// 打开用户资料
								if(sel_item.chatType==0)
								{
									Intent it = new Intent(mContext,TuanduiYonghuZhiliaoActivity.class);
	    							it.putExtra("IT_KEY_IDX", item.senderIdx);
	    							startActivity(it);
								}
								else if(sel_item.chatType==1)
								{
		    						Intent it = new Intent(mContext,YonghuZhiliaoActivity.class);
		    						it.putExtra("IT_KEY_IDX", item.senderIdx);
		    						startActivity(it);
								}
							}
						});
		    			
		    			if(item.fileType==MSG_TYPE_TEXT)
		    			{
		    				viewHolder.tvOtherContent.setVisibility(View.VISIBLE);
		    				viewHolder.otherVoiceLayout.setVisibility(View.GONE);
	    					viewHolder.otherPicLayout.setVisibility(View.GONE);
	    					viewHolder.otherPositionLayout.setVisibility(View.GONE);
	    					viewHolder.otherVideoLayout.setVisibility(View.GONE);
		    				viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
		    				
		    				viewHolder.tvOtherContent.setText(SmileUtils.getSmiledText(mCtx, item.content, viewHolder.tvOtherContent.getTextSize()), TextView.BufferType.SPANNABLE);
		    				viewHolder.tvOtherContent.setTag(item);
			    			viewHolder.tvOtherContent.setOnLongClickListener(onLongClickListener);
		    			}
		    			else if(item.fileType==MSG_TYPE_PICTURE)
		    			{
		    				viewHolder.otherPicLayout.setVisibility(View.VISIBLE);
		    				viewHolder.tvOtherContent.setVisibility(View.GONE);
	    					viewHolder.otherVoiceLayout.setVisibility(View.GONE);
	    					viewHolder.otherPositionLayout.setVisibility(View.GONE);
	    					viewHolder.otherVideoLayout.setVisibility(View.GONE);
		    				viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
		    				if (item.content.startsWith("images/large/"))
		    				{
		    					int width = MyUtil.convertDipToPixels(mCtx , 70);
		    					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width , width);
		    					viewHolder.ivOtherSendPhoto.setLayoutParams(lp);
		    					int id = mCtx.getResources().getIdentifier(item.content.substring("images/large/".length(), item.content.length() - 4), "drawable", 
																		   mCtx.getPackageName());
		    					viewHolder.ivOtherSendPhoto.setImageResource(id);
		    					viewHolder.otherPicLayout.setBackgroundResource(0);
		    					viewHolder.ivOtherSendPhoto.setOnClickListener(null);
		    					viewHolder.ivOtherSendPhoto.setOnLongClickListener(null);
		    				}
		    				else
		    				{
		    					viewHolder.otherPicLayout.setBackgroundResource(R.drawable.selector_chatfrom);
		    					
		    					int width;
		    					if (MyUtil.getDoubleFromString(item.extra) < 1.0)
		    					{
		    						width = MyUtil.convertDipToPixels(mCtx,150);
		    					}
		    					else
		    					{
		    						width = MyUtil.convertDipToPixels(mCtx,100);
		    					}
								int height = (int) (MyUtil.getDoubleFromString(item.extra)*width);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width , height);
								viewHolder.ivOtherSendPhoto.setLayoutParams(lp);
		    					
								showImageByLoader(MyHttpConnection.getPhotoURL(item.content,(int) getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivOtherSendPhoto, optionsBanner, 1);
								viewHolder.ivOtherSendPhoto.setTag(item);
		    					viewHolder.ivOtherSendPhoto.setOnLongClickListener(onLongClickListener);

								viewHolder.ivOtherSendPhoto.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v)
									{
										MessageItem item = (MessageItem)v.getTag();

										int current = 0;
										ArrayList<String> array = new ArrayList<String>();
										for(int i=0;i<arrListItem.size();i++)
										{
											MessageItem listItem = arrListItem.get(i);
											if(listItem.fileType==MSG_TYPE_PICTURE && !listItem.content.startsWith("images/large/"))
											{
												array.add(MyHttpConnection.getMediaURL(listItem.content));
												if(item.msgIdx==listItem.msgIdx)
												{
													current = array.size()-1;
												}
											}
										}
										
										Intent it = new Intent(mCtx,ImageViewActivity.class);
										it.putExtra("call_type", 1);
										it.putExtra("image_list", array);
										it.putExtra("current", current);
										mCtx.startActivity(it);
									}						
								});
		    				}
		    			}
		    			else if(item.fileType==MSG_TYPE_VIDEO)
		    			{
		    				viewHolder.otherVideoLayout.setVisibility(View.VISIBLE);
		    				viewHolder.otherPicLayout.setVisibility(View.GONE);
	    					viewHolder.tvOtherContent.setVisibility(View.GONE);
	    					viewHolder.otherVoiceLayout.setVisibility(View.GONE);
	    					viewHolder.otherPositionLayout.setVisibility(View.GONE);
		    				viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
		    				
		    				int width;
	    					if (MyUtil.getDoubleFromString(item.extra) < 1.0)
	    					{
	    						width = MyUtil.convertDipToPixels(mCtx,150);
	    					}
	    					else
	    					{
	    						width = MyUtil.convertDipToPixels(mCtx,100);
	    					}
							int height = (int) (MyUtil.getDoubleFromString(item.extra)*width);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width , height);
							viewHolder.ivOtherSendVideo.setLayoutParams(lp);

	    					showImageByLoader(MyHttpConnection.getVideoThumbnailURL(item.content,(int) getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivOtherSendVideo, optionsBanner, 1);
	    					
		    				viewHolder.ivOtherVideoPlay.setTag(item);
		    				viewHolder.ivOtherVideoPlay.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v)
								{
									MessageItem item = (MessageItem) v.getTag();
									
	    							Intent it = new Intent(mCtx,shipinActivity.class);
	    							it.putExtra("url", MyHttpConnection.getMediaURL(item.content));
	    							mCtx.startActivity(it);
								}
		    					
		    				});
		    			}
		    			else if(item.fileType==MSG_TYPE_VOICE)
		    			{
		    				viewHolder.otherVoiceLayout.setVisibility(View.VISIBLE);
	    					viewHolder.tvOtherContent.setVisibility(View.GONE);
	    					viewHolder.otherPicLayout.setVisibility(View.GONE);
	    					viewHolder.otherPositionLayout.setVisibility(View.GONE);
	    					viewHolder.otherVideoLayout.setVisibility(View.GONE);
	    					// Unplayed received clips show a dot. The item keeps a reference to
	    					// the dot view so the click handler can hide it at once.
	    					if (item.played == 1)
	    					{
	    						viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
	    					}
	    					else
	    					{
	    						viewHolder.ivOtherReadCheck.setVisibility(View.VISIBLE);
	    					}
	    					
	    					viewHolder.tvOtherVoiceLength.setText(new StringBuilder().append(item.extra).append("”").toString());
	    					
	    					if(item.isPlaying==1)
	    					{
	    						viewHolder.ivOtherVoice.setImageResource(R.anim.voice_from_icon_anim);
	    						// 获取AnimationDrawable对象  
	    						AnimationDrawable ani = (AnimationDrawable) viewHolder.ivOtherVoice.getDrawable();  
		    					// 播放帧动画  
	    						ani.start();
	    					}
	    					else
	    					{
	    						viewHolder.ivOtherVoice.setImageResource(R.drawable.chatfrom_voice_playing);
	    					}
	    					
	    					item.ivOtherReadCheck = viewHolder.ivOtherReadCheck;
	    					
	    					viewHolder.ivOtherVoice.setTag(item);
	    					viewHolder.ivOtherVoice.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v)
								{
									MessageItem item = (MessageItem) v.getTag();
									
									if(item.isPlaying==1)
									{
										item.isPlaying = 0;
										stopPlaying();
				    					ImageView ivVoice = (ImageView)v;
				    					ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);
										
										if(clickItem!=null && clickItem.msgIdx==item.msgIdx)
											clickItem = null;
									}
									else
									{
										if(clickItem!=null)
										{
											clickItem.isPlaying = 0;
											if(clickItem.ivVoice!=null)
											{
												if(clickItem.senderIdx==myglobal.user.getUserIdx())
													clickItem.ivVoice.setImageResource(R.drawable.chatto_voice_playing);
												else
													clickItem.ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);
											}
											stopPlaying();
										}
										// The first play marks the message as read, both in memory
										// and in the database.
										if (item.played == 0)
				    					{
				    						item.played=1;
				    						DBUtil.setMsgRead(myglobal, myglobal.user.getUserIdx(), item.msgIdx,item.isGroup);
				    						if (item.ivOtherReadCheck != null)
				    						{
				    							item.ivOtherReadCheck.setVisibility(View.GONE);
				    						}
				    					}
										item.ivVoice = (ImageView)v;

				    					item.isPlaying = 1;
				    					final MessageItem playItem = item;
				    					
				    					new Handler().postDelayed(new Runnable(){

											@Override
											public void run()
											{
												clickItem = playItem;
		    									startPlaying(MyHttpConnection.getMediaURL(playItem.content), clickItem, 1);
		    									
		    									clickItem.ivVoice.setImageResource(R.anim.voice_from_icon_anim);
		    		    						// 获取AnimationDrawable对象  
		    		    						AnimationDrawable ani = (AnimationDrawable) clickItem.ivVoice.getDrawable();  
		    			    					// 播放帧动画  
		    		    						ani.start();
											}
				    						
				    					}, 500);
									}
								}
	    					});
		    				
		    			}
		    			else if(item.fileType==MSG_TYPE_POSITION)
		    			{
		    				viewHolder.otherPositionLayout.setVisibility(View.VISIBLE);
	    					viewHolder.tvOtherContent.setVisibility(View.GONE);
	    					viewHolder.otherVoiceLayout.setVisibility(View.GONE);
	    					viewHolder.otherPicLayout.setVisibility(View.GONE);
	    					viewHolder.otherVideoLayout.setVisibility(View.GONE);
		    				viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
		    				
		    				viewHolder.tvOtherPosition.setText(item.content);
		    				viewHolder.tvOtherPosition.setTag(item);
			    			viewHolder.tvOtherPosition.setOnClickListener(new android.view.View.OnClickListener(){

								@Override
								public void onClick(View v)
								{
									MessageItem item = (MessageItem)v.getTag();
									String locationName = item.content;
									String longitude = "0";
									String latitude = "0";
									
									if(MyUtil.isValid(item.extra))
									{
										String[] loc = item.extra.split(",");
										if(loc.length>=2)
										{
											latitude = loc[0];
											longitude = loc[1];
										}
									}
									
									Intent it = new Intent(mCtx,LocationActivity.class);
									it.putExtra("call_type", 0);
									it.putExtra("latitude", latitude);
									it.putExtra("longitude", longitude);
									it.putExtra("strAddress", locationName);
									mCtx.startActivity(it);
								}
			    			});
		    			}
	    			}
	    			
	    			// A time header is shown on the first row, and on any row at least 3 minutes
	    			// after the row above it. For example, 10:00:00 followed by 10:02:30 is 150000
	    			// ms, under 180000, so no header. If the row above has no readable date, the
	    			// header is hidden.
	    			Date date = MyUtil.TimeStamp2Date(item.msgDate);
					Date date1 = null;
					if(position>0)
					{
						date1 = MyUtil.TimeStamp2Date(arrListItem.get(position-1).msgDate);
					}
					if(date!=null)
					{
						boolean showTitle = true;
						if(position>0)
						{
							if(date1==null)
							{
								showTitle = false;
							}
							else if(date.getTime()-date1.getTime()<3*60*1000)//如果同一时间本条消息不用显示
							{
								showTitle = false;
							}
						}
						
						if(showTitle)
						{
							viewHolder.tvItemTitle.setVisibility(View.VISIBLE);
							viewHolder.tvItemTitle.setText(MyUtil.getChatDateTime(mContext,date));
						}
						else
						{
							viewHolder.tvItemTitle.setVisibility(View.GONE);
						}
					}
					else
					{
						viewHolder.tvItemTitle.setVisibility(View.GONE);
					}
	    		}
			
				return v;
			}
			// A position past the end of the list returns the recycled view untouched.
			return convertView;
		}
		
	    /**
	     * Creates a fresh player for each clip. prepare() runs synchronously on the calling thread
	     * while the URL loads. Every failure path, and the normal end of the clip, reset isPlaying
	     * and redraw the list so the animation stops.
	     */
	    private void startPlaying(String url, final MessageItem item, final int isFrom ) {    
	        mPlayer = new MediaPlayer();    
	        try 
	        {
	        	mPlayer.setDataSource(url);  
	            mPlayer.prepare();  
	            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		                @Override
		                public void onPrepared(MediaPlayer mp) {
		                    mp.start();
		                }
		            });
	            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		                @Override
		                public boolean onError(MediaPlayer mp, int what, int extra) {
		                	if(item!=null)
		                	{
		                		item.isPlaying = 0;
		                		notifyDataSetChanged();
		                	}
		                	return false;
		                }
		            });
	            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            	
	            	@Override
	            	public void onCompletion(MediaPlayer mp)
	            	{
	            		if(item!=null)
	                    {
	                		item.isPlaying = 0;
	                		notifyDataSetChanged();
	                    }
	            		// Releasing on completion and nulling the field means a later stopPlaying
	            		// does not touch a released player.
	            		mp.release();
	            		mPlayer = null;

	            	}
	            });
	            
	        }catch (IllegalArgumentException e) { 
	            if(item!=null)
            	{
            		item.isPlaying = 0;
            		notifyDataSetChanged();
            	}
	        } catch (IllegalStateException e) {  
	            if(item!=null)
            	{
            		item.isPlaying = 0;
            		notifyDataSetChanged();
            	}
	        } catch (IOException e) {  
	            if(item!=null)
            	{
            		item.isPlaying = 0;
            		notifyDataSetChanged();
            	}
	        }
	    }    
	
	    /**
	     * Releases the current player if there is one; exceptions are swallowed.
	     */
	    private void stopPlaying() { 
	    	try
	    	{
	    		if(mPlayer != null)
	    		{
	    			mPlayer.release();
		    		mPlayer = null;	    			
	    		}
	    	}catch (Exception e)
	    	{ }
	    }
	    
	    /**
	     * Called from onPause. Resets the playing item's icon and state, then releases the player.
	     */
	    public void doFinish()
	    {
			if(clickItem!=null)
			{
				clickItem.isPlaying = 0;
				if(clickItem.ivVoice!=null)
				{
					if(clickItem.senderIdx==myglobal.user.getUserIdx())
						clickItem.ivVoice.setImageResource(R.drawable.chatto_voice_playing);
					else
						clickItem.ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);
				}
				stopPlaying();
			}
	    }
	}
		
	/**
	 * Caches one row's child views so recycled rows skip repeated lookups. It is stored as the row
	 * view's tag.
	 */
	public class ViewHolder
	{
		TextView tvItemTitle = null;
		LinearLayout otherLayout = null;
		RelativeLayout myLayout = null;
		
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
		
		TextView tvOtherName = null;
		ImageView ivOtherReadCheck = null;
	}
		
	/**
	 * Back hides the soft keyboard when a view has focus, then finishes. The title always opens
	 * the chat settings. The option button opens the settings for one-to-one chats and the group
	 * profile otherwise.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnBack:
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before closing, when a view holds focus.
				View focusView = getCurrentFocus();
				if(focusView!=null)
					imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
				finish();
				break;
			case R.id.tvTitle:
			case R.id.loOption:
				if(v.getId()==R.id.tvTitle || sel_item.isGroup==0)
				{
					startActivity(new Intent(mContext, chattingSettingActivity.class).putExtra("sel_item", sel_item));
					break;
				}
				Intent it = new Intent(mContext,QunZhiliaoActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", sel_item.chatType);
				it.putExtra("IT_KEY_IDX", sel_item.targetIdx);
				it.putExtra("IT_KEY_PAGE_TYPE", true);
				startActivity(it);
				break;
		}
	}

	/**
	 * Writes the conversation summary, with last content, type and date, from the given message
	 * through DBUtil.addNews. It then broadcasts RedrawMessageCount so other screens can refresh
	 * their counts.
	 */
	void updateNewsItem(MessageItem lastItem)
	{
		NewsItem item = new NewsItem();
		item.isGroup = lastItem.isGroup;
		item.userIdx = lastItem.userIdx;
		if(lastItem.isGroup==0)
		{
			// In one-to-one chats the other party is the receiver when this user sent the message,
			// and the sender otherwise. For groups it is always the group id in receiverIdx.
			item.targetIdx = (myglobal.user.getUserIdx()==lastItem.senderIdx)?lastItem.receiverIdx:lastItem.senderIdx;
		}
		else
		{
			item.targetIdx = lastItem.receiverIdx;
		}
		item.fileType = lastItem.fileType;
		
		item.name = sel_item.name;
		item.content = lastItem.content;
		
		item.extra = lastItem.extra;
		item.msgDate = lastItem.msgDate;
		item.chatType = sel_item.chatType;
		
	    DBUtil.addNews(mContext2, item,0);
		Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
		getApplicationContext().sendBroadcast(it);
	}
	
	/** 
     * 将ListView滚动至底部 
     */  
    private void scrollMyListViewToBottom() {  
    	// Posting defers the selection until after the pending layout pass, so getCount already
    	// includes rows just added.
    	actualListView.post(new Runnable() {  
            @Override  
            public void run() {  
            	// Select the last row so it will scroll into view...  
            	actualListView.setSelection(adapter.getCount() - 1);  
            }  
        });  
    }
    
    
    /**
     * Shows an action sheet with ids 1000 for the camera and 1001 for the album. The choice comes
     * back to onActivityResult under request code 421.
     */
    public void getPhotoFromCameraOrAlbum()
    {
    	pic_count++;
    	Intent it = new Intent(this,ActionSheetActivity.class);
    	ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
    	actionList.add(new ActionItem(1000,getString(R.string.label_paizhao),0));
    	actionList.add(new ActionItem(1001,getString(R.string.label_congshouji_xiangce_xuanze),1));
    	it.putParcelableArrayListExtra("actionList", actionList);
    	it.putExtra("actionList", actionList);
    	startActivityForResult(it, 421);
    }
    
    /**
     * Same as the picture sheet, but for video: ids 1005 and 1006 under request code 431.
     */
    public void getVideoFromCameraOrAlbum()
    {
    	video_count++;
    	Intent it = new Intent(this,ActionSheetActivity.class);
    	ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
    	actionList.add(new ActionItem(1005,getString(R.string.label_paizhao),0));
    	actionList.add(new ActionItem(1006,getString(R.string.label_congshouji_xiangce_xuanze),1));
    	it.putParcelableArrayListExtra("actionList", actionList);
    	it.putExtra("actionList", actionList);
    	startActivityForResult(it, 431);
    }
    
	/**
	 * Create the source file for the captured picture
	 */
	public void createNewSrcFile(){

		//在sdcard上创建文件
		if (mSrcFile == null)
		{
			// Uses external storage when it is mounted and the app's files directory otherwise.
			// Because the field is only set once, the location chosen first is kept for the whole
			// session.
			String state = Environment.getExternalStorageState(); 
			if(Environment.MEDIA_MOUNTED.equals(state))
			{
				mSrcFile = new File(Environment.getExternalStorageDirectory(),"wsy_temp.jpg"); 
			}
			else
			{
				mSrcFile = new File(this.getFilesDir(), "wsy_temp.jpg");//原始图片
			}
		}
	}

	/**
	 * Names the file from the current counter, then advances it. For example, pic_count 3 gives
	 * chat_pic3.jpg, and the next call gives chat_pic4.jpg.
	 */
	public void createNewPictureDestFile()
	{
		mDestFile = new File(MyGlobal.temp_path,TEMP_PICTURE_FILE_NAME+pic_count+TEMP_PICTURE_FILE_EXT);
		pic_count++;
	}
	
	/**
	 * Builds the path by plain concatenation, so MyGlobal.temp_path must already end with a
	 * separator.
	 */
	public String getNewVideoDestFile()
	{
		String videoPath = MyGlobal.temp_path+TEMP_VIDEO_FILE_NAME+video_count+TEMP_VIDEO_FILE_EXT;
		video_count++;
		return videoPath;	
	}

	/**
	 * Select image from camera
	 */
	private void takePicture()
	{
		// The capture is written to mSrcFile when storage is mounted, and to the internal content
		// provider URI otherwise. If no camera app exists, nothing happens.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try
		{
			createNewSrcFile();
			String state = Environment.getExternalStorageState();
			Uri mImageCaptureUri = null;
			if(Environment.MEDIA_MOUNTED.equals(state))
			{
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			}
			else
			{
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data",true);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);	
			
		}catch (ActivityNotFoundException e)
		{
		}
	}
	
	/**
	 * Records through the in-app capture screen. It receives a fresh target path and returns the
	 * final path in the "path" extra.
	 */
	private void takeVideo()
	{
		Intent it = new Intent(mContext, videoCaptureActivity.class);
		it.putExtra("save_path", getNewVideoDestFile());
		startActivityForResult(it, REQUEST_TAKE_VIDEO);	
	}
	
	/**
	 * Select image from gallery
	 */
	private void openGallery()
	{
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}
	
	private void openVideoGallery()
	{
		Intent pickMedia = new Intent(Intent.ACTION_GET_CONTENT);
		pickMedia.setType("video/*");
		startActivityForResult(pickMedia, REQUEST_VIDEO_GALLERY);
	}
    
	/**
	 * Start crop image activity for the given image.
	 */
	private void startCropImage(String srcFile,String destFile)
	{
		// Opens the crop screen at a 1:1 aspect ratio. The cropped file's path comes back as
		// "image-path" under REQUEST_CODE_CROP_IMAGE.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("originalEnabled", true);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
    
	/**
	 * Receive activity result
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK, such as a cancelled picker, are ignored.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK)
		{
			switch(requestCode)
			{
				case REQUEST_CODE_GALLERY:
					try
					{
						// The picked image is copied into a new temporary file and never changed
						// in place. The temporary file is rotated if getBitmapDegree reports an
						// angle, then compressed and uploaded.
						createNewPictureDestFile();
						InputStream inputStream = getContentResolver().openInputStream(data.getData());  
						FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);  
						
						ImageUtil.copyStream(inputStream, fileOutputStream);  
						fileOutputStream.close();  
						inputStream.close();
						
			        	int degree =  JImageUtil.getBitmapDegree(mDestFile.getPath());//判断是否有旋转角度
			        	if (degree != 0)
			        	{
			        		Bitmap mBitmap =  JImageUtil.rotateBitmap(mDestFile.getPath());
			        		MyUtil.compressImage(mBitmap, mDestFile);
			        	}
			        	else
			        	{
			        		MyUtil.compressImage(mDestFile);//压缩图片
			        	}
			        	
						sendChatPicture(mDestFile.getPath());
											
					}catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case REQUEST_CODE_TAKE_PICTURE:
					try
					{
			        	// The camera output is corrected and compressed in mSrcFile itself before
			        	// upload.
			        	int degree =  JImageUtil.getBitmapDegree(mSrcFile.getPath());//判断是否有旋转角度
			        	if (degree != 0)
			        	{
			        		Bitmap mBitmap =  JImageUtil.rotateBitmap(mSrcFile.getPath());
			        		MyUtil.compressImage(mBitmap, mSrcFile);
			        	}
			        	else
			        	{
			        		MyUtil.compressImage(mSrcFile);//压缩图片
			        	}
			        	
						sendChatPicture(mSrcFile.getPath());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case REQUEST_CODE_CROP_IMAGE:
					String path = data.getStringExtra("image-path");
					if (path == null)
					{
						break;
					}
					sendChatPicture(path);
					break;
				case REQUEST_VIDEO_GALLERY:
					Uri uri = data.getData();
					String path2 = FileUtil.getPath(mContext , uri);
					File myFile = new File(path2);
					// Videos over 25,000,000 bytes are refused with a toast. For example, a
					// 30,000,000-byte file is not sent.
					if (myFile !=null && myFile.length() <= 25000000)
					{
						sendChatVideo(myFile.getAbsolutePath());
					}
					else
					{
						Toast.makeText(mContext, "视频文件过大！", Toast.LENGTH_LONG).show();

					}
					break;
				case REQUEST_TAKE_VIDEO:
					String path3 = data.getStringExtra("path");
					if (path3 == null)
					{
						break;
					}
					sendChatVideo(path3);
					break;
				case REQUEST_GET_LOCATION:
					String latitude = data.getStringExtra("latitude");//纬度 
					String longitude = data.getStringExtra("longitude");//经度
					String address = data.getStringExtra("address");
					
					sendChatPosition(address,latitude,longitude);
					break;
				// Dispatches the action-sheet choice to the camera or to the picker for pictures;
				// 431 below does the same for video.
				case 421:
					int selected = data.getIntExtra("selected", 0);
					if(selected==1000)
					{
						takePicture();
					}
					else if(selected==1001)
					{
						openGallery();
					}
					break;
				case 431:
					int selected2 = data.getIntExtra("selected", 0);
					if(selected2==1005)
					{
						takeVideo();
					}
					else if(selected2==1006)
					{
						openVideoGallery();
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Posts the text at once, as request 9 for one-to-one or 13 for groups. It appends a
	 * placeholder marked beingUpload, which the type 9 or 13 reply completes or removes. The
	 * caller must already have set the thread flag.
	 */
	private void sendChatMessage(String message)
	{
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		
    	params.put("userToken", myglobal.user.getUserToken());
    	params.put("installId",MyUtil.readSecurePrefer(mContext2, "wsy_getui_cid"));
		params.put("content", message);
		params.put("type", "0");
		params.put("extra", "");
		params.put("chatType", ""+sel_item.chatType);
		
		if(sel_item.isGroup==0)
		{
			params.put("receiverIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext2, 9, params, handler);
		}
		else
		{
			params.put("groupIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext2, 13, params, handler);
		}
	    
	    MessageItem item = new MessageItem();
	    item.userIdx = myglobal.user.getUserIdx();
	    item.fileType = 0;
	    item.senderIdx = myglobal.user.getUserIdx();
	    item.receiverIdx = sel_item.targetIdx;
	    item.content = message;
	    item.extra = "";
	    item.isGroup = sel_item.isGroup;
	    
	    item.beingUpload = 1;
	    
		// The placeholder's index is recorded together with the append, so upload_pos points at
		// this item.
		synchronized (arrListItem)
		{
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	
	/**
	 * Uploads the file first as request 8, with param1 to param4 giving the local path, the server
	 * name, kind "1" and the group flag. The reply then swaps in the server path and sends the
	 * message.
	 */
	private void sendChatPicture(String path)
	{
		setThread_flag(true);

  	  	// The server file name is a yyyyMMddHHmmss timestamp, an underscore and the user id, plus
  	  	// the media extension.
  	  	DateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
  	  	String dateText=dateFormat.format(new Date());
  	  	
  	  	String filename = dateText+"_"+myglobal.user.getUserIdx()+".jpg";
  		  
		MyHttpConnection con = new MyHttpConnection();
		con.param1 = path;
		con.param2 = filename;
		con.param3 = "1";
		con.param4 = String.valueOf(sel_item.isGroup);
		con.post(mContext2, 8, null, handler);
		
	    MessageItem item = new MessageItem();
	    item.userIdx = myglobal.user.getUserIdx();
	    item.fileType = 1;

	    item.senderIdx = myglobal.user.getUserIdx();
	    item.receiverIdx = sel_item.targetIdx;
	    item.content = path;
	    item.isGroup = sel_item.isGroup;
	    item.chatType = sel_item.chatType;
	    // Stores the image ratio in extra; the bubble size is computed from it.
	    item.extra = ""+MyUtil.getImageRate(path);
	    item.beingUpload = 1;
	    
	    
		synchronized (arrListItem)
		{
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	/**
	 * Large emoji need no upload. They are sent as a picture message whose content is the emoji's
	 * "images/large/" path.
	 */
	private void sendLargeEmoji(String emoji)
	{
		String filePath = "images/large/"+emoji+".png";
		String extra = "1";
		
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		
    	params.put("userToken", myglobal.user.getUserToken());
    	params.put("installId",MyUtil.readSecurePrefer(mContext2, "wsy_getui_cid"));
		params.put("content", filePath);
		params.put("type", "1");
		params.put("extra", extra);
		params.put("chatType", String.valueOf(sel_item.chatType));
		
		if(sel_item.isGroup==0)
		{
			params.put("receiverIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext2, 9, params, handler);
		}
		else
		{
			params.put("groupIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext2, 13, params, handler);
		}
		
		MessageItem item = new MessageItem();
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 1;
		item.senderIdx = myglobal.user.getUserIdx();
		item.receiverIdx = sel_item.targetIdx;
		item.content = filePath;
		item.extra = extra;
		item.isGroup = sel_item.isGroup;
		
		item.beingUpload = 1;

		synchronized (arrListItem)
		{
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();

	}
	
	/**
	 * Sends the placeholder at upload_pos as a message once its upload has finished, using the
	 * server path that now sits in content. If upload_pos is no longer in range, nothing is sent.
	 */
	private void sendChatMessageAfterUpload(int fileType)
	{
		if(upload_pos<arrListItem.size())
		{
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			
	    	params.put("userToken", myglobal.user.getUserToken());
	    	params.put("installId",MyUtil.readSecurePrefer(mContext2, "wsy_getui_cid"));
			params.put("content", arrListItem.get(upload_pos).content);
			params.put("type", ""+fileType);
			params.put("extra", arrListItem.get(upload_pos).extra);
			params.put("chatType", String.valueOf(sel_item.chatType));
			
			if(sel_item.isGroup==0)
			{
				params.put("receiverIdx", String.valueOf(sel_item.targetIdx));
				con.post(mContext2, 9, params, handler);
			}
			else
			{
				params.put("groupIdx", String.valueOf(sel_item.targetIdx));
				con.post(mContext2, 13, params, handler);
			}
		}
	}
	
	/**
	 * Same upload-then-send flow as pictures, with kind "2". The recorded seconds go in extra for
	 * the length label.
	 */
	private void sendChatVoice(String path,long seconds)
	{
		setThread_flag(true);

  	  	DateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
  	  	String dateText=dateFormat.format(new Date());
  	  	
  	  	String filename = dateText+"_"+myglobal.user.getUserIdx()+".mp3";
  		
		MyHttpConnection con = new MyHttpConnection();
		con.param1 = path;
		con.param2 = filename;
		con.param3 = "2";
		con.param4 = String.valueOf(sel_item.isGroup);
		con.post(mContext2, 8, null, handler);
		
		MessageItem item = new MessageItem();
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 2;
		item.senderIdx = myglobal.user.getUserIdx();
		item.receiverIdx = sel_item.targetIdx;
		item.content = path;
		item.isGroup = sel_item.isGroup;
		item.extra = ""+seconds;

		item.beingUpload = 1;
		
		synchronized (arrListItem)
		{
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
		
	}
	
	/**
	 * The video upload itself is handed to the main activity's handler as type 600. Setting
	 * myglobal.chatHandler lets progress (601) and the result (14) come back here. The chain is
	 * then: video reply, thumbnail upload (15), thumbnail reply, and finally the message send.
	 */
	private void sendChatVideo(String path)
	{        
        setThread_flag(true);
        video_upload = true;
        
  	  	DateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
  	  	String dateText=dateFormat.format(new Date());
  	  	
  	  	String filename = dateText+"_"+myglobal.user.getUserIdx()+".mp4";
  	  	
  	  	upload_video_thumbpath = MyHttpConnection.getLocalVideoThumbnail(path);
  	  	upload_video_thumbname = dateText+"_"+myglobal.user.getUserIdx()+".jpg";
  	  	
  	  	upload_video_path = path;
  	  	upload_video_filename = filename;
  	  	upload_video_isGroup = ""+sel_item.isGroup;
  	  	
  	  	myglobal.chatHandler = handler;
  	  	
  	  	Message msg = myglobal.mainActivity.handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", 600);
		b.putString("upload_video_path", upload_video_path);
		b.putString("upload_video_filename", upload_video_filename);
		b.putString("upload_video_isGroup", upload_video_isGroup);
		msg.setData(b);
		myglobal.mainActivity.handler.sendMessage(msg);
  	  	
	  	MessageItem item = new MessageItem();
	    item.userIdx = myglobal.user.getUserIdx();
	    item.fileType = 3;
	    item.senderIdx = myglobal.user.getUserIdx();
	    item.receiverIdx = sel_item.targetIdx;
	    item.content = path;
	    item.isGroup = sel_item.isGroup;
	    
	    // The thumbnail is made from the local video and saved where the row reads it during
	    // upload. Its ratio becomes extra, so the bubble gets the video's shape.
	    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		MyUtil.saveBitmapToFile(thumb, upload_video_thumbpath);
		if(thumb!=null)
			thumb.recycle();
		
		item.extra = "" + MyUtil.getImageRate(upload_video_thumbpath);
		item.beingUpload = 1;

		synchronized (arrListItem)
		{
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
	    adapter.notifyDataSetChanged();
	    scrollMyListViewToBottom();
	}
	
	/**
	 * Uploads the saved thumbnail with kind "11", the thumbnail kind, as request 15.
	 */
	private void sendChatVideoThumb()
	{
		MyHttpConnection con = new MyHttpConnection();
		con.param1 = upload_video_thumbpath;
		con.param2 = upload_video_thumbname;
		con.param3 = "11";
		con.param4 = String.valueOf(sel_item.isGroup);
		con.post(mContext2, 15, null, handler);
	}
	
	/**
	 * Locations need no upload. The address is the content and "latitude,longitude" goes in extra,
	 * matching what the row's tap handler splits.
	 */
	private void sendChatPosition(String address,String latitude,String longitude)
	{
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		
    	params.put("userToken", myglobal.user.getUserToken());
    	params.put("installId",MyUtil.readSecurePrefer(mContext2, "wsy_getui_cid"));
		params.put("content", address);
		params.put("type", "4");
		params.put("extra", ""+latitude+","+longitude);
		params.put("chatType", String.valueOf(sel_item.chatType));
		
		if(sel_item.isGroup==0)
		{
			params.put("receiverIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext2, 9, params, handler);
		}
		else
		{
			params.put("groupIdx", String.valueOf(sel_item.targetIdx));
			con.post(mContext2, 13, params, handler);
		}
		
		MessageItem item = new MessageItem();
		item.userIdx = myglobal.user.getUserIdx();
		item.fileType = 4;
		item.senderIdx = myglobal.user.getUserIdx();
		item.receiverIdx = sel_item.targetIdx;
		item.content = address;
		item.isGroup = sel_item.isGroup;
		item.extra = ""+latitude+","+longitude;
		item.beingUpload = 1;
		
		synchronized (arrListItem)
		{
			upload_pos = arrListItem.size();
			arrListItem.add(item);
		}
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	/**
	 * Rounds the length up to whole seconds; for example, 2001 ms gives 3 s.
	 */
	private int getMediaDuration(String url) 
	{
		MediaPlayer mp = MediaPlayer.create(mContext, Uri.parse(url));
		
		int duration = mp.getDuration();

		return (duration+999)/1000;
	}


	/**
	 * Receives the chat bar's actions. Each send path checks the block list for one-to-one chats
	 * and respects the single in-flight request. It also runs the voice recording cycle.
	 */
	private class OnChattingFuncImpl implements Chatbar.OnChattingFuncListener
	{
		/**
		 * Minimum voice length in milliseconds. Shorter recordings are not sent.
		 */
		private static final int MIX_TIME = 1000;
		chattingActivity mActivity;

		public OnChattingFuncImpl(chattingActivity activity)
		{
			// The given activity is stored in the outer mContext field.
			mContext = activity;
			
		}

		@Override
		public void onTextSendRequest(String content)
		{
			// The block list stores ids as strings, so the target id is turned into a string
			// before the lookup.
			if(sel_item.isGroup==0&&myglobal.arrBlockFriend.contains(""+sel_item.targetIdx))
			{
				Toast.makeText(mContext, "您已经屏蔽此人！", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Text is dropped while another request is in flight. Otherwise the flag is set
				// before sending, so sendChatMessage can rely on it.
				if(getThread_flag()==false)
				{
					setThread_flag(true);
					sendChatMessage(content);
				}
			}
		}

		@Override
		public void OnVoiceRcdInitReuqest()
		{
			if(sel_item.isGroup==0&&myglobal.arrBlockFriend.contains(""+sel_item.targetIdx))
			{
				Toast.makeText(mContext, "您已经屏蔽此人！", Toast.LENGTH_LONG).show();
			}
			else
			{
				Log.w("voice", "OnVoiceRcdInitReuqest");
				// Each recording gets its own file, named with the current time in milliseconds.
				mVoicePathName = MyGlobal.temp_path+VOICEFILE+"_"+String.valueOf(System.currentTimeMillis())+VOICEEXT;
				mp3Recorder = new MP3Recorder(new File(mVoicePathName));
				mp3Recorder.setDefaultLameMp3Quality(3);
				
				try
				{
					// Recording only starts from the idle state. Starting it gives a short
					// vibration, shows the record window over the area above the bar, and begins
					// amplitude polling after 200 ms.
					if(getRecordState()!=RECORD_ING)
					{
						setRecordState(RECORD_ING);
						mp3Recorder.start();
						readyOperation();
						chatBar.showVoiceRecordWindow(findViewById(R.id.secChattingMain).getHeight() - chatBar.getHeight());
						voiceAmpHandler.postDelayed(voiceAmpRunnable, 200);
					}
					// Resets the elapsed count and sends the first tick; each tick then schedules
					// the next one a second later.
					recordInterval = 0;
					timeStop = false;

		            Message message = Message.obtain();
					message.what = REFRESH_TIME;
					
					timer_handler.sendMessage(message);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void OnVoiceRcdStartRequest()
		{
			
		}

		@Override
		public void OnVoiceRcdCancelRequest()
		{ 
			// Cancelling and releasing both stop the recorder the same way; only the cancel flag
			// differs.
			handleMotionEventActionUp(true);
		}
		
		@Override
		public void OnVoiceRcdStopRequest()
		{
			handleMotionEventActionUp(false);
		}
		@Override
		public void OnVideoSendRequest()
		{
			if(sel_item.isGroup==0&&myglobal.arrBlockFriend.contains(""+sel_item.targetIdx))
			{
				Toast.makeText(mContext, "您已经屏蔽此人！", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Video can only start when no request is in flight and no earlier video is still
				// uploading.
				if(getThread_flag()==false&&!video_upload)
				{
					takeVideo();
				}
			}			
		}
		
		@Override
		public void OnLocationSendRequest()
		{			
			if(sel_item.isGroup==0&&myglobal.arrBlockFriend.contains(""+sel_item.targetIdx))
			{
				Toast.makeText(mContext, "您已经屏蔽此人！", Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent it = new Intent(mContext,LocationActivity.class);
				it.putExtra("call_type", 1);
				// Opens the location picker in pick mode. The chosen address and coordinates come
				// back under REQUEST_GET_LOCATION.
				startActivityForResult(it, REQUEST_GET_LOCATION);		
			}
		}
		
		@Override
		public void OnAlbumSendRequest()
		{
			if(sel_item.isGroup==0&&myglobal.arrBlockFriend.contains(""+sel_item.targetIdx))
			{
				Toast.makeText(mContext, "您已经屏蔽此人！", Toast.LENGTH_LONG).show();
			}
			else
			{
				if(getThread_flag()==false)
				{
					openGallery();
				}
			}
		}

		@Override
		public void OnCameraSendRequest()
		{
			if(sel_item.isGroup==0&&myglobal.arrBlockFriend.contains(""+sel_item.targetIdx))
			{
				Toast.makeText(mContext, "您已经屏蔽此人！", Toast.LENGTH_LONG).show();
			}
			else
			{
				if(getThread_flag()==false)
				{	
					takePicture();
				}
			}		
		}
		
		@Override
		public void onLargeEmojiRequest(String emoji)
		{
			// Large emoji skip the block check and only respect the in-flight flag.
			if(getThread_flag()==false)
			{
				setThread_flag(true);
				sendLargeEmoji(emoji);
			}
		}

		@Override
		public void OnFileSendRequest()
		{
		}
		
		
		public static final int RECORD_IDLE = 0;
		public static final int RECORD_ING = 1;
		protected String mVoicePathName = "";
		public int mRecordState = RECORD_IDLE;
		/**
		 * Guards mRecordState. The getter and setter below always take this lock.
		 */
		Object mLock = new Object();

		public int getRecordState()
		{
			synchronized (mLock)
			{
				return mRecordState;
			}
		}
		
		public void setRecordState(int state)
		{
			synchronized (mLock)
			{
				mRecordState = state;
			}
		}
		
		/**
		 * Stops the amplitude polling and the recorder. A recording still in progress is then
		 * finished. timeStop makes the next timer tick reset the clock.
		 */
		private void handleMotionEventActionUp(boolean doCancle)
		{
			Log.w("voice", "handleMotionEventActionUp");
			voiceAmpHandler.removeCallbacks(voiceAmpRunnable);
			
            if(mp3Recorder!=null)
            	mp3Recorder.stop();
            
            if(getRecordState()==RECORD_ING)
            {
            	doVoiceRecordAction(doCancle);
            }
            timeStop = true;
		}
		
		/**
		 * Posts the finishing step to this thread's looper, so it runs after the current touch
		 * event has been handled.
		 */
		private void doVoiceRecordAction(boolean doCancle)
		{
			Log.w("voice", "doVoiceRecordAction");
			final boolean cancleVoice = doCancle;
			Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					doProcesOperationRecordOver(cancleVoice);
				}
			});
		}
		
		/**
		 * Measures the recorded file and marks it too short when it is below MIX_TIME. It resets
		 * the state, then sends the clip unless the user cancelled. A too-short clip that was not
		 * cancelled only shows a warning.
		 */
		protected void doProcesOperationRecordOver(boolean cancle)
		{
			Log.w("voice", "doProcesOperationRecordOver");
			if (getRecordState() == RECORD_ING)
			{
				boolean isVoiceToShort = false;
				File voicePathFile = new File(mVoicePathName);
				long seconds = 0, millis = 0;
				if (voicePathFile.exists())
				{
					try
					{
						MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
						metaRetriever.setDataSource(mVoicePathName);
						String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			            // Rounds the length up to whole seconds. For example, 1500 ms gives
			            // (1500+999)/1000 = 2 s. A failed parse leaves both at 0, which the check
			            // below then treats as too short.
			            millis = Long.parseLong(duration);
			            seconds = (millis + 999)/1000;
					}catch (Exception e)
					{
					}
					
					// MIX_TIME is in milliseconds, as is the length it is compared with.
					if (millis < MIX_TIME)// 小于1s不算
					{
						isVoiceToShort = true;
					}
					
				}
				else
				{
					// If the recording file is missing, the clip is treated as too short.
					isVoiceToShort = true;
				}

				// The state goes back to idle before any UI step, so a new recording can start
				// even after an early return.
				setRecordState(RECORD_IDLE);
				if (chatBar != null)
				{
					if (isVoiceToShort && !cancle)
					{
						chatBar.tooShortPopuWindow();
						return;
					}
					else
					{
						chatBar.dismissPopuWindow();
					}
				}
	            timeStop = true;

				if (!cancle)
				{
					try
					{
						sendChatVoice(mVoicePathName,seconds);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Shows the current level every 50 ms, using the recorder volume divided by 10. It keeps
		 * reposting itself until handleMotionEventActionUp removes the callback.
		 */
		final Handler voiceAmpHandler = new Handler();
		final Runnable voiceAmpRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Log.w("voice", "showVoiceRecording");
				chatBar.showVoiceRecording();
				chatBar.displayAmplitude(mp3Recorder.getVolume()/10);
				voiceAmpHandler.postDelayed(this , 50L);
			}
		};
		/**
		 * Gives a 50 ms vibration as the recording starts.
		 */
		protected void readyOperation()
		{
			Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (mVibrator != null)
			{
				mVibrator.vibrate(50);
			}
		}
	}
        
   //定时器
	private Handler timer_handler = new Handler()
	{
		
		// Ticks once per RECORD_INTERVAL while recording. When timeStop is set, the tick shows
		// "0:00" and stops. At 60 seconds it resets the record button and stops without showing
		// "1:00". Otherwise it shows m:ss, for example "0:45", and schedules the next tick.
		public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case REFRESH_TIME:
	        {
	        	if(mContext!=null)
	        	{
	        		if(timeStop)
	        		{
	        			recordInterval=0;
	        			tvVoiceTime.setText("0:00");
	        			break;
	        		}
	            	recordInterval++;
	            	if(recordInterval==60)
	            	{
	            		tvVoiceTime.setText("0:00");
	            		chatBar.resetVoiceRecordingButton();
	            		
	            		break;
	            	}

	        		String timeText = ""+recordInterval/60+":"+String.format("%02d", recordInterval%60);
	            	tvVoiceTime.setText(timeText);
	            	
		            Message message = Message.obtain();
					message.what = REFRESH_TIME;
					timer_handler.sendMessageDelayed(message, RECORD_INTERVAL);	
	        	}
	        }
	        	break;
	        default:
	            break;
	        }
	    };
	};
	
	///////////////////////////////////
	/////////////回调处理//////////////
	/////////////////////////////////
	public Handler handler = new Handler ()
	{
		// Handles every reply and internal event by its "type". 502 finishes, 601 is upload
		// progress, 501 is the long-press dialog, and the other types are network replies whose
		// "state" says whether the call worked.
		public void handleMessage(Message msg)
		{
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			
			// Every message is dropped while mContext2 is null.
			if(mContext2==null)
				return;
			
			if(type==502)
			{
				finish();
			}
			else if(type==601)
			{
				// For progress messages, the value is carried in "state" and written as the bar's
				// progress.
				if(adapter!=null&&adapter.upload_progress!=null)
				{
					adapter.upload_progress.setProgress(state);
					adapter.upload_progress.setSecondaryProgress(0);
				}
			}
			else if(type==501)
			{
				if(action_item!=null&&mContext!=null)
				{
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
					builderSingle.setTitle(sel_item.name);
					
	    			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,android.R.layout.select_dialog_item);
	    			// Text offers copy and pictures offer save. Long-pressing any other type
	    			// returns without a dialog.
	    			if(action_item.fileType==MSG_TYPE_TEXT)
	    			{
	    				arrayAdapter.add("复制消息");
	    			}
	    			else if(action_item.fileType==MSG_TYPE_PICTURE)
	    			{
	    				arrayAdapter.add("保存本地");
	    			}
	    			else
	    			{
	    				return;
	    			}

	    			builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
	    			{
	    				@Override
	    				public void onClick(DialogInterface dialog, int which)
	    				{
	    					String strName = arrayAdapter.getItem(which);

	    					if(strName.equals("复制消息"))
							{
	    						if(action_item!=null && action_item.fileType==MSG_TYPE_TEXT)
	    							MyUtil.copyToClipboard(mContext, action_item.content);
							}
							else if(strName.equals("保存本地"))
							{
								if(action_item!=null && action_item.fileType==MSG_TYPE_PICTURE)
	    						{
									// Saving first loads the full-size image through the image
									// loader. It then copies the cached file into a
									// per-conversation month directory under a timestamped name,
									// and scans that directory so media apps can see the file.
									final String url = MyHttpConnection.getPhotoURL(action_item.content,0,0);
									imageLoader.loadImage(url,optionsBanner, new SimpleImageLoadingListener(){
										@Override
										public void onLoadingFailed(String imageUri, View view, FailReason failReason)
										{
											super.onLoadingFailed(imageUri, view, failReason);

											Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
										}
										
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
										{
											super.onLoadingComplete(imageUri, view, loadedImage);
											
											File file = imageLoader.getDiscCache().get(url);
											if(!file.exists())
											{
												Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
											}
											else
											{
												SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
								 	  	    	String picname="chat_"+ sdf.format(new Date())+".jpg";
								 	  	    	
								 	  	    	String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), sel_item.isGroup,sel_item.targetIdx);
								 	  	    	String path = dir + picname;
								 	  	        try
								 	  	        {
													MyUtil.copy(file.getAbsolutePath(), path);
								 	  	        	Toast.makeText(mContext, getString(R.string.msg_tupian_yibaocundao)+path+"！", Toast.LENGTH_LONG).show();
								 	  	        	
								 	  	        	String[] save_path = new String[]{dir};
								 	  	            MediaScannerConnection.scanFile(mContext, save_path, null, null); 
								 	  	        } catch (IOException e)
								 	  	        {
													e.printStackTrace();
													Toast.makeText(mContext, getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
												}
											}
										}
									});
	    						}
							}
	    				}
	    			});
	    			builderSingle.show();
				}
			}
			else
			{
				// state: 0 正常，1 网络错误，2 服务器返回无法解析
				JSONObject jsContentObj = null;
				// Unless the network layer already reported a failure, state becomes 0 only when
				// the response parses to a non-null JSON object, and 2 otherwise.
				if(state!=1)
				{
					state = 2;
					try
					{
						jsContentObj = JSON.parseObject(response);
						if(jsContentObj!=null)
							state = 0;
						else
							state = 2;
					}catch (Exception e)
					{
					}
				}
				
				// New messages are parsed with setPropertys for one-to-one chats and setPropertys2
				// for groups. Each is stored in the database, and only those that addMessage
				// reports as added are appended. The flag is cleared here, since the request
				// method set it.
				if(type==7 || type==12) //获取新消息：7 个人，好友，陌生人聊天；12 群聊天
				{
					setThread_flag(false);
					if(mContext!=null)
						lvList.onRefreshComplete();
					
					if(state==1)
					{
						shortToast(mContext2,"网路连接错误。");
					}
					else if(state==2)
					{
						shortToast(mContext2,"服务器错误。");
					}
					else if(state==0)
					{
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if(MyUtil.processErrorResult(mContext, result, message))
						{
							return;
						}
						
						if(result!=null&&result.equals("1"))
						{
			    			JSONArray jsMyItemArray = (JSONArray)jsContentObj.get("msgList");
			    			
			    			if(jsMyItemArray!=null)
			    			{
			    				for(int i=0;i<jsMyItemArray.size();i++)
			    				{
			    					JSONObject jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
			    					
			    					MessageItem item = new MessageItem();
			    					if(type==7)
			    						item.setPropertys(jsMyItemObj,myglobal.user.getUserIdx());
			    					else
			    						item.setPropertys2(jsMyItemObj,myglobal.user.getUserIdx());
			    					item.chatType = sel_item.chatType;
			    					
			    					boolean isSuccess = DBUtil.addMessage(mContext2, item);
									
			    					if(isSuccess)
			    					{
			    						arrListItem.add(item);
			    					}
			    				}
			    			}
						}
						else
						{
							shortToast(mContext2,message);
						}
					}
					if(mContext!=null)
						adapter.notifyDataSetChanged();
					
					// After any reply, the summary is rewritten from the newest message shown,
					// even when nothing new arrived.
					if(arrListItem.size()>0)
					{
						if(mContext!=null)
							scrollMyListViewToBottom();
						
						MessageItem lastItem = arrListItem.get(arrListItem.size()-1);
						updateNewsItem(lastItem);
					}
				}
				else if(type==8) //文件上传
				{
					if(state==1)
					{
						shortToast(mContext2,"网路连接错误。");
					}
					else if(state==2)
					{
						shortToast(mContext2,"上传失败。");
					}
					else if(state==0)
					{
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if(MyUtil.processErrorResult(mContext, result, message))
						{
							return;
						}
						
						if(result!=null&&result.equals("1"))
						{
				    		String filePath = jsContentObj.getString("filePath");
				    		
				    		if(upload_pos<arrListItem.size())
				    		{
					    		MyUtil.DeleteFile(arrListItem.get(upload_pos).content);
					    		arrListItem.get(upload_pos).content = filePath;
					    		
					    		sendChatMessageAfterUpload(arrListItem.get(upload_pos).fileType);
					    		return;
				    		}
				    		shortToast(mContext2,"上传失败。");
						}
						else
						{
							shortToast(mContext2,message);
						}
					}
					setThread_flag(false);
					// Any failure clears the flag and removes the placeholder. The beingUpload
					// check keeps an item that was already sent from being removed.
					if(upload_pos<arrListItem.size() &&arrListItem.get(upload_pos).beingUpload==1)
			    		arrListItem.remove(upload_pos);
					if(mContext!=null)
						adapter.notifyDataSetChanged();
				}
				else if(type==9 || type==13) //发送消息：9 个人，好友，陌生人聊天；13 群聊天
				{
					setThread_flag(false);

					if(state==1)
					{
						shortToast(mContext2,"网路连接错误。");
					}
					else if(state==2)
					{
						shortToast(mContext2,"不能发送消息。");
					}
					else if(state==0)
					{
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if(MyUtil.processErrorResult(mContext, result, message))
						{
							return;
						}
						
						if(result!=null&&result.equals("1"))
						{
				    		// On success, the placeholder becomes a real message. It takes the
				    		// server's msgIdx and date, clears beingUpload, is saved to the
				    		// database and updates the conversation summary.
				    		String msgIdx = jsContentObj.getString("msgIdx");
				    		String msgDate = MyUtil.getStrFromObj(jsContentObj.get("msgDate"));
				    		
				    		if(upload_pos<arrListItem.size())
				    		{
					    		MessageItem uploadItem = arrListItem.get(upload_pos);
					    		uploadItem.msgIdx = MyUtil.getLongFromString(msgIdx);
					    		uploadItem.msgDate = msgDate;
	
					    		uploadItem.beingUpload = 0;
					    		if(mContext!=null)
					    			adapter.notifyDataSetChanged();
					    		
					    		uploadItem.chatType = sel_item.chatType;
					    		DBUtil.addMessage(mContext2, uploadItem);
					    		
					    		updateNewsItem(uploadItem);
					    		return;
				    		}
						}
						else
						{
							shortToast(mContext2,message);
							
							// A group send that fails with result "-13" wipes this chat's local
							// history and summary, broadcasts a count refresh and closes the
							// screen.
							if (result!=null && result.equals("-13") && type == 13)
							{
								DBUtil.clearMessageList(mContext2, myglobal.user.getUserIdx(), sel_item.isGroup,
										sel_item.targetIdx,null,sel_item.chatType);
								DBUtil.updateNewsItem(mContext2, myglobal.user.getUserIdx(), sel_item.isGroup,
					    				sel_item.targetIdx,sel_item.chatType, true);
								

								Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
				            	getApplicationContext().sendBroadcast(it);
				            	
				            	finish();
							}
						}
					}
					if(upload_pos<arrListItem.size() &&arrListItem.get(upload_pos).beingUpload==1)
			    		arrListItem.remove(upload_pos);
					if(mContext!=null)
		    			adapter.notifyDataSetChanged();
				}
				else if(type==14) //视频上传
				{
					if(state==1)
					{
						// A cancelled upload also arrives as a network failure, so cancel_upload
						// decides which toast is shown.
						if(cancel_upload)
						{
							shortToast(mContext2,"发送已取消。");
							cancel_upload = false;
						}
						else
						{
							shortToast(mContext2,"网路连接错误。");
						}
					}
					else if(state==2)
					{
						shortToast(mContext2,"上传失败。");
					}
					else if(state==0)
					{
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if(MyUtil.processErrorResult(mContext, result, message))
						{
							return;
						}
						
						if(result!=null&&result.equals("1"))
						{
				    		String filePath = jsContentObj.getString("filePath");
				    		
				    		if(upload_pos<arrListItem.size())
				    		{
					    		MyUtil.DeleteFile(arrListItem.get(upload_pos).content);
					    		arrListItem.get(upload_pos).content = filePath;
					    		
					    		// The video is on the server, so its thumbnail is uploaded next.
					    		// The flag and video_upload stay set until that reply.
					    		sendChatVideoThumb();
					    		return;
				    		}
				    		shortToast(mContext2,"上传失败。");
						}
						else
						{
							shortToast(mContext2,message);
						}
					}
					setThread_flag(false);
					video_upload = false;
					if(upload_pos<arrListItem.size() &&arrListItem.get(upload_pos).beingUpload==1)
			    		arrListItem.remove(upload_pos);
					if(mContext!=null)
						adapter.notifyDataSetChanged();
				}
				else if(type==15) //视频缩略图上传
				{
					// video_upload is cleared as soon as the thumbnail reply arrives, whatever its
					// outcome.
					video_upload = false;
					
					if(state==1)
					{
						shortToast(mContext2,"网路连接错误。");
					}
					else if(state==2)
					{
						shortToast(mContext2,"上传失败。");
					}
					else if(state==0)
					{
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if(MyUtil.processErrorResult(mContext, result, message))
						{
							return;
						}
						
						if(result!=null&&result.equals("1"))
						{
				    		jsContentObj.getString("filePath");
				    		
				    		if(upload_pos<arrListItem.size())
				    		{
					    		// Deletes the local thumbnail, then sends the message as a video.
					    		// Its content is the video's server path stored by the type 14
					    		// reply.
					    		MyUtil.DeleteFile(upload_video_thumbpath);
					    		
					    		sendChatMessageAfterUpload(MSG_TYPE_VIDEO);
					    		return;
				    		}
				    		shortToast(mContext2,"上传失败。");
						}
						else
						{
							shortToast(mContext2,message);
						}
					}
					setThread_flag(false);
					if(upload_pos<arrListItem.size() &&arrListItem.get(upload_pos).beingUpload==1)
			    		arrListItem.remove(upload_pos);
					if(mContext!=null)
						adapter.notifyDataSetChanged();
				}
				else if(type==53 || type==54) //更多消息：53 个人，好友，陌生人聊天；54 群聊天
				{
					// Older server pages are prepended. isNewMore stays true only when a full page
					// of 20 came back; for example, 14 rows means the start of the history has
					// been reached.
					setThread_flag(false);
					if(mContext!=null)
						lvList.onRefreshComplete();
					
					if(state==1)
					{
						isNewMore=false;
						shortToast(mContext2,"网路连接错误。");
					}
					else if(state==2)
					{
						isNewMore=false;
						shortToast(mContext2,"服务器错误。");
					}
					else if(state==0)
					{
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if(MyUtil.processErrorResult(mContext, result, message))
						{
							return;
						}
						
						if(result!=null&&result.equals("1"))
						{
			    			JSONArray jsMyItemArray = (JSONArray)jsContentObj.get("msgList");
			    			
			    			if(jsMyItemArray!=null)
			    			{
			    				for(int i=0;i<jsMyItemArray.size();i++)
			    				{
			    					JSONObject jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
			    					
			    					MessageItem item = new MessageItem();
			    					if(type==53)
			    						item.setPropertys(jsMyItemObj,myglobal.user.getUserIdx());
			    					else
			    						item.setPropertys2(jsMyItemObj,myglobal.user.getUserIdx());
			    					item.chatType = sel_item.chatType;
			    					
			    					boolean isSuccess = DBUtil.addMessage(mContext2, item);
									
			    					if(isSuccess)
			    					{
			    						// Each row goes to index 0, so the page lands above the
			    						// current first message in reverse of the order the reply
			    						// listed it.
			    						arrListItem.add(0,item);
			    					}
			    				}
			    				
			    				if(jsMyItemArray.size()==20)
			    					isNewMore=true;
			    				else
			    					isNewMore=false;
			    			}
			    			else
			    			{
			    				isNewMore=false;
			    			}
						}
						else
						{
							isNewMore=false;
							
							shortToast(mContext2,message);
						}
					}
					if(mContext!=null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	};
}
