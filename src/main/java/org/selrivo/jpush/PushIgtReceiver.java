/*
 * Receives push SDK broadcasts, saves the client id they report, and turns each message payload
 * into app work. The payload's JSON "type" either posts an HTTP request for the full message or
 * acts at once: forced logout, leaving or joining a group, a material refresh, and friend requests
 * and approvals. HTTP replies return through the shared handler, which switches on the same
 * request code that was posted. There, chat and platform messages are written to the local
 * database, announced by broadcasts and shown as system notifications. A platform message of file
 * type 10 needs two round trips: request 17 keeps it in pingtaiMsgItem, and request 36 then
 * attaches its news list. Lasting state (user, open chat, block and mute lists, counters) lives in
 * the MyGlobal application object, which onReceive must load before the handler or the
 * notification methods run.
 */
package org.selrivo.jpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.R;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.items.MessageItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.items.PlatformMsgItem;
import com.elvorio.sqms.items.PlatformNewsItem;
import com.elvorio.sqms.notifyActionActivity;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Random;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;
import org.selrivo.db.DBUtil;
import org.selrivo.util.SoundUtil;

/**
 * Fields other than the constants are set in onReceive, and the handler and notification helpers
 * read them, so they depend on onReceive having run first.
 */
public class PushIgtReceiver extends BroadcastReceiver
{
	/**
	 * Base ids to which displayNotificationMessage adds a random offset below 10000; for example,
	 * foreground 19852 + 4321 posts as id 24173. The base value also selects the PendingIntent
	 * flags.
	 */
	public static final int BackgroundNotificationID = 19851;
	public static final int ForegroundNotificationID = 19852;
	public static final int BlankNotificationID = 19853;
	
    Context mContext;
    private NotificationManager notificationManager;
    /**
     * Platform message from the latest request 17 reply; case 36 reads it back to set parentIdx
     * and to broadcast the news list.
     */
    PlatformMsgItem pingtaiMsgItem;
    MyGlobal	myglobal = null;
    SoundUtil soundUtil;
    
    /**
     * Values of the payload's "type" field, matched in processMsg; the same value goes into
     * NewsItem.pushType, so notifyActionActivity receives it inside the item.
     */
    public static final int MSG_CHAT_FRIEND = 100;
	public static final int MSG_CHAT_GROUP = 101;
	public static final int MSG_CHAT_PLATFORM = 102;
	public static final int MSG_FORCE_LOGOUT = 103;
	public static final int MSG_GROUP_OUT = 104;
	public static final int MSG_GROUP_IN = 105;
	public static final int MSG_FORCE_DISSOLVE = 106;
	public static final int MSG_SUCAIKU = 108;
	public static final int MSG_HAOYOU_SHENQING = 109;
	public static final int MSG_HAOYOU_TONGYI = 110;
    
    /**
     * Handles the HTTP replies posted with this handler. The data bundle carries the request code
     * as "type", a state, the raw reply text as "content" and the relIdx set on the connection.
     * The no-argument Handler binds to the looper of the thread that creates the receiver.
     */
    public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			JSONObject jsContentObj;
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			String relIdx = msg.getData().getString("relIdx");
			
			// mContext is set only in onReceive, and nothing below can reach the database or send
			// broadcasts without it.
			if (mContext == null)
				return;
			
			jsContentObj = null;
			
			// Any state other than 1 means the reply text is parsed: a JSON object gives 0, while
			// a null parse or an exception gives 2. For example, state 5 with content
			// {"result":"1"} becomes 0. Every case requires state 0, so 1 or 2 makes the switch do
			// nothing.
			if (state != 1)
			{
				state = 2;
				try
				{
					jsContentObj = JSON.parseObject(response);
			    	if (jsContentObj != null)
			    		state = 0;
			    	else
			    		state = 2;
				}
				catch (Exception e) 
				{
					state = 2;
				}
			}
			
			// Cases match the request codes posted in processMsg (11 friend, 16 group, 17
			// platform) plus the follow-up request 36 posted from case 17.
			switch (type)
			{
			case 11:
				if (state == 0)
				{
					// result must be the string "1"; any other value, or null, drops the reply
					// silently.
					String result = jsContentObj.getString("result");
					if(result != null && result.equals("1"))
					{
						JSONObject msgInfo = jsContentObj.getJSONObject("msgInfo");
						if(msgInfo != null)
						{
							MessageItem msgItem = new MessageItem();
							msgItem.setPropertys(msgInfo, myglobal.user.getUserIdx());
							
							//자기가 보낸 메세지이면 알람을 발생시키지 않습니다.
							if(msgItem.senderIdx==myglobal.user.getUserIdx() ||
									!(msgItem.receiverIdx==myglobal.user.getUserIdx()) ||
							   myglobal.arrBlockFriend.contains(String.valueOf(msgItem.senderIdx)))
							{
								//block friend
								break;
							}
							
							// Reached only when the message came from someone else, is addressed
							// to the current user, and the sender index, as a decimal string, is
							// not in arrBlockFriend.
							String senderName = MyUtil.getStrFromObj(msgInfo.get("senderName"));
							
							// Everything below runs only when the insert succeeds, so a message
							// the database rejects produces no broadcast, news entry or
							// notification.
							boolean isSuccess = DBUtil.addMessage(mContext, msgItem);
							if(isSuccess)
							{
								//광송하면서 db에 첨가함
								Intent it = new Intent("com.elvorio.sqms.action.NewChatMessage");
								// The full MessageItem travels as an extra, so it must remain
								// Parcelable or Serializable for putExtra to accept it.
								it.putExtra("msgItem", msgItem);
								mContext.sendBroadcast(it);
								
								NewsItem item = new NewsItem();
								item.isGroup = msgItem.isGroup;
								item.userIdx = msgItem.userIdx;
								// Messages sent by the current user already left the case above,
								// so here this always resolves to senderIdx: the conversation is
								// keyed by the friend.
								item.targetIdx = (myglobal.user.getUserIdx()==msgItem.senderIdx) ? msgItem.receiverIdx : msgItem.senderIdx;
								item.fileType = msgItem.fileType;
								item.name = senderName;
								item.content = msgItem.content;
								item.extra = msgItem.extra;
								item.msgDate = msgItem.msgDate;
								
								String message = item.content;
								// File types 1 to 4 replace the text with a fixed bracketed label
								// in the notification only; item.content keeps the original text
								// for the stored news entry.
								if(item.fileType==1){
									message = "[图片]";
								}
								else if(item.fileType==2){
									message = "[音频]";
								}
								else if(item.fileType==3){
									message = "[视频]";
								}
								else if(item.fileType==4){
									message = "[位置]";
								}
								
								item.chatType = msgItem.chatType;
								item.pushType = MSG_CHAT_FRIEND;
								
								//Add News
								boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
								// Preferences are read for each message, so a changed setting
								// applies from the next notification on.
								boolean vibrateMode = MyUtil.getBooleanPreferences(mContext, "zhendongMode");
								boolean mianti = UtilsMe.isSetMiantiFalseByUserIdx(mContext, item.targetIdx);	// do-not-disturb for this friend
								// When the open chat matches this conversation, the news item is
								// stored with 0 instead of -1, and a notification is shown only if
								// the app is in the background. Any other chat, or no open chat,
								// stores -1 and notifies. A friend on do-not-disturb is never notified.
								if (myglobal.chatWindow!=null && myglobal.chat_item!=null)
								{
									if (myglobal.chat_item.isGroup == item.isGroup && myglobal.chat_item.targetIdx == item.targetIdx)
									{
										DBUtil.addNews(mContext, item, 0);
										if(MyUtil.isAppIsInBackground(mContext) && !mianti)
										{
											createNotification("新消息到了！", senderName + ": " + message, item, vibrateMode, voiceMode);
										}
									}
									else
									{
										DBUtil.addNews(mContext, item, -1);
										if(!mianti)
											createNotification("新消息到了！", senderName + ": " + message, item, vibrateMode, voiceMode);
									}
								}
								else
								{
									DBUtil.addNews(mContext, item, -1);
									if(!mianti)
										createNotification("新消息到了！", senderName + ": " + message, item, vibrateMode, voiceMode);
								}
								
								// Sent after every stored message, whichever notification branch
								// ran, so unread counts always redraw.
								Intent it1 = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
								mContext.sendBroadcast(it1);
							}
						}
					}
				}
				break;
			// Group reply: unlike case 11, only self-sent messages are dropped, with no receiver
			// or block-list check. receiverIdx serves as the group index and so as the
			// conversation key.
			case 16:
				if (state == 0)
				{
					String result = jsContentObj.getString("result");
					if(result != null && result.equals("1"))
					{
						JSONObject msgInfo = jsContentObj.getJSONObject("msgInfo");
						if(msgInfo != null)
						{
							MessageItem msgItem = new MessageItem();
							msgItem.setPropertys2(msgInfo, myglobal.user.getUserIdx());
							
							//자기가 보낸 메세지이면 알람을 발생시키지 않습니다.
							if(msgItem.senderIdx==myglobal.user.getUserIdx()) break;
							
							String groupName = MyUtil.getStrFromObj(msgInfo.get("groupName"));
							
							boolean isSuccess = DBUtil.addMessage(mContext, msgItem);
							if(isSuccess)
							{
								Intent it = new Intent("com.elvorio.sqms.action.NewChatMessage");
								it.putExtra("msgItem", msgItem);
								mContext.sendBroadcast(it);
								
								NewsItem item = new NewsItem();
								item.isGroup = msgItem.isGroup;
								item.userIdx = msgItem.userIdx;
								item.targetIdx = msgItem.receiverIdx;
								item.fileType = msgItem.fileType;
								item.name = groupName;
								item.content = msgItem.content;
								item.extra = msgItem.extra;
								item.msgDate = msgItem.msgDate;
								
								String message = item.content;
								if(item.fileType==1){
									message = "[图片]";
								}
								else if(item.fileType==2){
									message = "[音频]";
								}
								else if(item.fileType==3){
									message = "[视频]";
								}
								else if(item.fileType==4){
									message = "[位置]";
								}
								
								item.chatType = msgItem.chatType;
								item.pushType = MSG_CHAT_GROUP;
								
								//Add News
								boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
								boolean vibrateMode = MyUtil.getBooleanPreferences(mContext, "zhendongMode");
								// Same open-chat rule as the friend case, but muting comes from
								// arrNoNotifyGroup, matched by the group index as a string. A
								// muted group's message is still stored and counted; only the
								// notification is skipped.
								if (myglobal.chatWindow!=null && myglobal.chat_item!=null)
								{
									if (myglobal.chat_item.isGroup == item.isGroup && myglobal.chat_item.targetIdx == item.targetIdx)
									{
										DBUtil.addNews(mContext, item, 0);
										if(MyUtil.isAppIsInBackground(mContext))
										{
											if(!myglobal.arrNoNotifyGroup.contains(String.valueOf(item.targetIdx)))
											{
												createNotification("新消息到了！", groupName + ": " + message, item, vibrateMode, voiceMode);
											}
										}
									}
									else
									{
										DBUtil.addNews(mContext, item, -1);
										if(!myglobal.arrNoNotifyGroup.contains(String.valueOf(item.targetIdx)))
										{
											createNotification("新消息到了！", groupName + ": " + message, item, vibrateMode, voiceMode);
										}
									}
								}
								else
								{
									DBUtil.addNews(mContext, item, -1);
									if(!myglobal.arrNoNotifyGroup.contains(String.valueOf(item.targetIdx)))
									{
										createNotification("新消息到了！", groupName + ": " + message, item, vibrateMode, voiceMode);
									}
								}
								
								Intent it1 = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
								mContext.sendBroadcast(it1);
							}
						}
					}
				}
				break;
			// Platform reply: the item goes into the pingtaiMsgItem field, not a local, because
			// file type 10 finishes in case 36, which reads it back.
			case 17:
				if (state == 0)
				{
					String result = jsContentObj.getString("result");
					if(result != null && result.equals("1"))
					{
						JSONObject msgInfo = jsContentObj.getJSONObject("msgInfo");
						
						if(msgInfo != null)
						{
							pingtaiMsgItem = new PlatformMsgItem();
							pingtaiMsgItem.setPropertys(msgInfo, myglobal.user.getUserIdx());
							boolean isSuccess = DBUtil.addPlatformMessage(mContext, pingtaiMsgItem);
							if(isSuccess)
							{
								// File type 10 is not shown yet. Its content holds the news index,
								// sent as newsIdx in request 36, and its notification and
								// broadcast wait for that reply.
								if(pingtaiMsgItem.fileType==10)
								{
									//图文
									PlatformMsgItem lastItem = DBUtil.getLastPlatformMessage(mContext, myglobal.user.getUserIdx());
									// Copies the Idx of the newest stored platform message for
									// this user, read right after the insert, so the rows fetched
									// in case 36 can point to it through parentIdx.
									if(lastItem!=null)
										pingtaiMsgItem.Idx = lastItem.Idx;
									
									MyHttpConnection con = new MyHttpConnection();
									// relIdx, the push's "name" from processMsg, is passed on so
									// that case 36 can use it as the notification prefix.
									con.relIdx = relIdx;
									RequestParams params = new RequestParams();
									params.put("userToken", myglobal.user.getUserToken());
									params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
									params.put("newsIdx", pingtaiMsgItem.content);
									con.post(mContext, 36, params, handler);
								}
								else
								{
									String message = pingtaiMsgItem.content;
									if(pingtaiMsgItem.fileType==1){
										message = "[图片]";
									}
									else if(pingtaiMsgItem.fileType==2){
										message = "[音频]";
									}
									else if(pingtaiMsgItem.fileType==3){
										message = "[视频]";
									}
									else if(pingtaiMsgItem.fileType==4){
										message = "[位置]";
									}
									else if(pingtaiMsgItem.fileType==5){
										message = "[评价]";
									}

									// A notification and a count increment happen only when the
									// platform tab is not in view or the app is in the background.
									// The NewPingtaiMessage broadcast below goes out either way.
									if(!myglobal.pingtaiTab || MyUtil.isAppIsInBackground(mContext))
									{
										//=================================平台消息呈现====================================
										boolean voiceMode = MyUtil.getBooleanPreferences1(mContext, "PTSetSound");
										boolean vibrateMode = MyUtil.getBooleanPreferences1(mContext, "PTSetVibrate");
										// Only pushType is set on this item; that is all the
										// notification's tap target receives about it.
										NewsItem item = new NewsItem();
										item.pushType = MSG_CHAT_PLATFORM;
										
										createNotification("新消息到了！", relIdx + ": " + message, item, vibrateMode, voiceMode);
										
										// The count lives in MyGlobal; the broadcast tells views
										// to redraw it.
										myglobal.pingtaiNewCount = myglobal.pingtaiNewCount+1;
										Intent it = new Intent("com.elvorio.sqms.action.RedrawPingtaiMessageCount");
										mContext.sendBroadcast(it);
									}
									
									Intent it = new Intent("com.elvorio.sqms.action.NewPingtaiMessage");
									it.putExtra("msgItem", pingtaiMsgItem);
									mContext.sendBroadcast(it);
								}
							}
						}
					}
				}
				break;
			// Reply to the news request posted in case 17; it relies on pingtaiMsgItem still being
			// the message set there.
			case 36:
				if (state == 0)
				{
					String result = jsContentObj.getString("result");
					String msg1 = jsContentObj.getString("msg");
					
					// A true return from processErrorResult ends the case before anything is
					// stored.
					boolean ret = MyUtil.processErrorResult(mContext, result, msg1);
					if(ret==true)
					{
						break;
					}
					
					if(result != null && result.equals("1"))
					{
						ArrayList<PlatformNewsItem> arrNews = new ArrayList<PlatformNewsItem>();
						
						// A missing newsInfo key gives null, which leaves arrNews empty.
						JSONArray jsMyItemArray = (JSONArray)jsContentObj.get("newsInfo");
						if(jsMyItemArray != null)
						{
							for (int i=0; i<jsMyItemArray.size(); i++)
							{
								JSONObject jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
								
								PlatformNewsItem item = new PlatformNewsItem();
			
								item.setPropertys(jsMyItemObj, myglobal.user.getUserIdx());
								
								if(pingtaiMsgItem!=null)
								{
									// Each news row is linked to its parent platform message
									// through the Idx copied in case 17, then stored one at a
									// time.
									item.parentIdx = pingtaiMsgItem.Idx;
								}
								
								arrNews.add(item);
								
								//보관
								DBUtil.addPlatformNewsMessage(mContext, item);
							}
						}
						
						// Without a pending platform message the rows are still stored, but no
						// notification or broadcast follows.
						if(pingtaiMsgItem!=null)
						{
							pingtaiMsgItem.arrNews = arrNews;
							
							if(!myglobal.pingtaiTab || MyUtil.isAppIsInBackground(mContext))
							{
								//=================================平台消息呈现====================================
								boolean voiceMode = MyUtil.getBooleanPreferences1(mContext, "PTSetSound");
								boolean vibrateMode = MyUtil.getBooleanPreferences1(mContext, "PTSetVibrate");
								// The item is null here, so the notification intent carries a null
								// "item" extra.
								createNotification("新消息到了！", relIdx + ": [图文]", null, vibrateMode, voiceMode);
								
								myglobal.pingtaiNewCount = myglobal.pingtaiNewCount+1;
								Intent it = new Intent("com.elvorio.sqms.action.RedrawPingtaiMessageCount");
								mContext.sendBroadcast(it);
							}
							
							// The news list goes out twice, inside msgItem and as its own arrNews
							// extra.
							Intent it = new Intent("com.elvorio.sqms.action.NewPingtaiMessage");
							it.putExtra("msgItem", pingtaiMsgItem);
							it.putExtra("arrNews", pingtaiMsgItem.arrNews);
							mContext.sendBroadcast(it);
						}
					}
				}
				break;
			}
		}
	};
	
    /**
     * Every call first sets mContext, myglobal and notificationManager, which the handler and
     * notification methods depend on. The bundle's "action" int picks the event: 10001 carries a
     * payload with task and message ids, and 10002 carries the client id.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	mContext = context;
    	myglobal = (MyGlobal)mContext.getApplicationContext();
    	notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    	
        Bundle bundle = intent.getExtras();
        switch (bundle.getInt("action")) 
        {
	        case 10001:
	        	// No loaded user, or an empty phone, triggers loadUserInfo and sets
	        	// isCrashedDating. The token check below reads myglobal.user, so loadUserInfo must
	        	// leave it non-null.
	        	if (myglobal.user == null || myglobal.user.getUserPhone() == null || myglobal.user.getUserPhone().length()<1)
	        	{
	        		MyUtil.loadUserInfo(mContext);
	        		myglobal.isCrashedDating = true;
	        	}
	        	
	        	// Every request sends userToken, so without one the whole event is dropped, before
	        	// the feedback call.
	        	if (myglobal.user.getUserToken()==null || myglobal.user.getUserToken().length()<1)
					break;
	        	
	        	// The shared DBAdapter is created and opened once per process, when MyGlobal does
	        	// not hold one yet.
	        	if (myglobal.dbAdp == null)
	        	{
	        		myglobal.dbAdp = new DBAdapter(mContext);
	        		myglobal.dbAdp.open();
	        	}
	        	
	            byte[] payload = bundle.getByteArray("payload");
	            
	    		String taskid = bundle.getString("taskid");
	    		String messageid = bundle.getString("messageid");
	    		
	            // 第三方回执调用接口
	    		boolean result = PushManager.getInstance().sendFeedbackMessage(context,taskid,messageid,90001);
	    		System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
	            
	            if (payload != null) 
	            {
	                soundUtil = new SoundUtil(mContext);
	            	
	            	// new String(byte[]) decodes with the platform default charset, which is UTF-8
	            	// on Android.
	            	String data = new String(payload);
	            	
	            	Log.w("getui", "msg:" + data);
	            	processMsg(data);
	            }
	            break;
	        case 10002:
	            // The client id is saved under wsy_getui_cid and sent as installId with every
	            // later request.
	            String cid = bundle.getString("clientid");
	            MyUtil.saveSecurePrefer(mContext, "wsy_getui_cid", cid);
	            Log.w("getui", "clientid:" + cid);

	            break;
	        default:
	            break;
        }
    }
    
    /**
     * Types 100 to 102 only post an HTTP request and finish in the handler; the other types act at
     * once. Any exception, including malformed JSON, is printed and the push is dropped.
     */
    private void processMsg(String data)
    {
    	if(MyUtil.isEmpty(data)) return;
    	
    	try
    	{
	    	JSONObject jsContentObj = (JSONObject)JSON.parseObject(data);
	    	if(jsContentObj!=null)
	    	{
	    		// A type outside the MSG_ constants, including the unused 107, matches no branch
	    		// and is ignored.
	    		int pushType = MyUtil.getIntFromString(jsContentObj.getString("type"));

	    		if(pushType==MSG_CHAT_FRIEND)
	    		{
					jsContentObj.getString("name");
	    			jsContentObj.getString("friendIdx");
	    			jsContentObj.getString("message");
	    			String msgIdx = jsContentObj.getString("msgIdx");
	    			String chatType = jsContentObj.getString("chatType");
	    			
	    			//메세지를 서버에 요구합니다.
	    			MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userToken", myglobal.user.getUserToken());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					// Only the message index and chat type go up; case 11 of the handler reads the
					// full message from the reply.
					params.put("msgIdx", msgIdx);
					params.put("chatType", chatType);
					con.post(mContext, 11, params, handler);
	    		}
	    		else if(pushType==MSG_CHAT_GROUP)
	    		{
					jsContentObj.getString("name");
	    			String groupIdx = jsContentObj.getString("groupIdx");
	    			jsContentObj.getString("message");
	    			String msgIdx = jsContentObj.getString("msgIdx");
	    			String chatType = jsContentObj.getString("chatType");
	    			
	    			//메세지를 서버에 요구합니다.
	    			MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userToken", myglobal.user.getUserToken());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					params.put("msgIdx", msgIdx);
					// Group requests also send groupIdx and use request code 16.
					params.put("groupIdx", groupIdx);
					params.put("chatType", chatType);
					con.post(mContext, 16, params, handler);
	    		}
	    		else if(pushType==MSG_CHAT_PLATFORM)
	    		{
					String name = jsContentObj.getString("name");
	    			String platformId = jsContentObj.getString("platformId");
	    			jsContentObj.getString("message");
	    			String msgIdx = jsContentObj.getString("msgIdx");
	    			jsContentObj.getString("kind");

	    			// Only platformId "41" is fetched; other ids are ignored. name rides along as
	    			// relIdx and becomes the notification prefix.
	    			if("41".equals(platformId))
					{
	    			
		    			//메세지를 서버에 요구합니다.
		    			MyHttpConnection con = new MyHttpConnection();
		    			con.relIdx = name;
						RequestParams params = new RequestParams();
						params.put("userToken", myglobal.user.getUserToken());
						params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
						params.put("msgIdx", msgIdx);
						params.put("platformId", "41");
						con.post(mContext, 17, params, handler);
					}
	    		}
	    		else if(pushType==MSG_FORCE_LOGOUT)
	    		{
	    			// The logout broadcast goes out only while mainActivity exists and the pushed
	    			// userIdx equals the current user's index; otherwise the push is ignored.
	    			if(myglobal.mainActivity!=null)
	    			{
		    			String userIdx = jsContentObj.getString("userIdx");
		    			jsContentObj.getString("message");
		    			
		    			//그냥 로그아웃시킵니다.
		    			if(myglobal.user.getUserIdx() == MyUtil.getLongFromString(userIdx))
		    			{
							Intent it = new Intent("com.elvorio.sqms.action.ForceLogout");
							mContext.sendBroadcast(it);	
		    			}
	    			}
	    		}
	    		else if(pushType==MSG_GROUP_OUT)
	    		{
	    			String platformId = jsContentObj.getString("platformId");
	    			long userIdx = MyUtil.getLongFromString(jsContentObj.getString("userIdx"));
	    			long groupIdx = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));
	    			String message = jsContentObj.getString("message");
	    			int chatType = MyUtil.getIntFromString(jsContentObj.getString("chatType"));
	    			
	    			if("41".equals(platformId))
	    			{
						// Only the user who left clears the group; a push about another member
						// leaving does nothing here.
						if(myglobal.user.getUserIdx() == userIdx)
						{
							//내가 나갔으므로 clear를 한다.
							clearGroup(groupIdx, chatType);
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
	    			}
	    		}
	    		else if(pushType==MSG_GROUP_IN)
	    		{
	    			String platformId = jsContentObj.getString("platformId");
	    			long groupIdx = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));
	    			String groupName = jsContentObj.getString("groupName");
	    			int chatType = MyUtil.getIntFromString(jsContentObj.getString("chatType"));
	    			
	    			if("41".equals(platformId))
	    			{
						// A join is stored as a group news entry with state 0, fixed join text and
						// the current timestamp. It is always notified, with no mute or open-chat
						// check.
						NewsItem newsItem = new NewsItem();
						newsItem.isGroup = 1;
						newsItem.userIdx = myglobal.user.getUserIdx();
						newsItem.targetIdx = groupIdx;
						newsItem.fileType = 0;
						newsItem.name = groupName;
						newsItem.content = "加入聊天";
						newsItem.extra = "";
						newsItem.msgDate = MyUtil.getNowTimestamp() + "";
						
						newsItem.chatType = chatType;
						newsItem.pushType = MSG_GROUP_IN;
						
						DBUtil.addNews(mContext, newsItem, 0);
						
						Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
						mContext.sendBroadcast(it);
						
						boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
						boolean vibrateMode = MyUtil.getBooleanPreferences(mContext, "zhendongMode");
						createNotification("新消息到了！", groupName + ": 加入聊天", newsItem, vibrateMode, voiceMode);
	    			}
	    		}
	    		else if(pushType==MSG_FORCE_DISSOLVE)
	    		{
	    			String platformId = jsContentObj.getString("platformId");
	    			long groupIdx = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));
	    			String message = jsContentObj.getString("message");
	    			int chatType = MyUtil.getIntFromString(jsContentObj.getString("chatType"));
	    			
	    			// Dissolving clears the group for any receiver of the push, without the user
	    			// check that MSG_GROUP_OUT applies.
	    			if("41".equals(platformId))
	    			{
						//clear
						clearGroup(groupIdx, chatType);
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	    			}
	    		}
	    		else if(pushType==MSG_SUCAIKU)
	    		{
	    			String platformId = jsContentObj.getString("platformId");
	    			String message = jsContentObj.getString("message");
	    			if("41".equals(platformId))
	    			{
	    				NewsItem item = new NewsItem();
	    				item.pushType = MSG_SUCAIKU;
	    				
	    				// Goes through LocalBroadcastManager, so only receivers registered with it
	    				// in this process see the refresh, unlike the chat broadcasts sent with
	    				// sendBroadcast.
	    				LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(new Intent("com.elvorio.sqms.broadcast.sucai_refresh"));
	    				
	    				boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
	    				boolean vibrateMode = MyUtil.getBooleanPreferences(mContext, "zhendongMode");
	    				createNotification("新消息到了！", message, item, vibrateMode, voiceMode);
	    			}
	    		}
	    		else if(pushType==MSG_HAOYOU_SHENQING)
	    		{
	    			//好友申请
	    			String platformId = jsContentObj.getString("platformId");
	    			// getLongValue gives 0 for a missing key, and the match below then compares
	    			// the user index with 0.
	    			long lUserIdx = jsContentObj.getLongValue("userIdx");
	    			String strUserName = jsContentObj.getString("userName");
	    			long lFriendIdx = jsContentObj.getLongValue("friendIdx");
	    			
	    			if("41".equals(platformId))
	    			{
	    				// Only the invited user, the one whose index equals friendIdx, reacts. The
	    				// new-friend badge rises by one (2 becomes 3, for example) before the
	    				// refresh broadcast.
	    				if(myglobal.user.getUserIdx()== lFriendIdx)
	    				{
		    				NewsItem item = new NewsItem();
		    				item.targetIdx = lUserIdx;
		    				item.pushType = MSG_HAOYOU_SHENQING;
		    				
		    				int badgeCount = UtilsMe.getXinpengyouBadge(mContext);
		    				badgeCount = badgeCount + 1;
		    				UtilsMe.setXinpengyouBadge(mContext, badgeCount);
		    				
		    				//刷新新朋友申请
		    				Intent it = new Intent("com.elvorio.sqms.broadcast.xinpengyou_shenqing");
		    				LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
		    				
		    				boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		    				boolean vibrateMode = MyUtil.getBooleanPreferences(mContext, "zhendongMode");
		    				createNotification("新消息到了！", strUserName+":"+"好友邀请", item, vibrateMode, voiceMode);
	    				}
	    			}
	    		}
	    		else if(pushType==MSG_HAOYOU_TONGYI)
	    		{
	    			//好友同意
	    			String platformId = jsContentObj.getString("platformId");
	    			long lUserIdx = jsContentObj.getLongValue("userIdx");
	    			String strUserName = jsContentObj.getString("userName");
	    			long lFriendIdx = jsContentObj.getLongValue("friendIdx");
	    			
	    			if("41".equals(platformId))
	    			{
	    				// Same match as a friend request, but there is no badge change; the friend
	    				// list is refreshed instead.
	    				if(myglobal.user.getUserIdx()== lFriendIdx)
	    				{
	    					NewsItem item = new NewsItem();
		    				item.targetIdx = lUserIdx;
		    				item.pushType = MSG_HAOYOU_TONGYI;
		    				
		    				//刷新朋友列表
		    				Intent it = new Intent("com.elvorio.sqms.broadcast.haoyou_liebiao_refresh");
		    				LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
		    				
		    				boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		    				boolean vibrateMode = MyUtil.getBooleanPreferences(mContext, "zhendongMode");
		    				createNotification("新消息到了！", strUserName+":"+"好友邀请同意", item, vibrateMode, voiceMode);
	    				}
	    			}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		// Exceptions from every branch end here, so a bad push never propagates out of
    		// onReceive.
    		e.printStackTrace();
    	}
    }

    /**
     * Deletes the group's stored messages for the current user and updates its news item, passing
     * isGroup as 1 to both. It then broadcasts refreshes to the message count, the group list and
     * chat settings.
     */
    void clearGroup(long groupIdx, int chatType)
	{
    	DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, groupIdx, null, chatType);
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, groupIdx, chatType, true);
		
		Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
		mContext.sendBroadcast(it);
		
		it = new Intent("com.elvorio.sqms.action.GroupListRefresh");
		mContext.sendBroadcast(it);
		
		it = new Intent("com.elvorio.sqms.action.ChatSettingClose");
		mContext.sendBroadcast(it);
		
		// If the open chat window shows this group, code 502 is sent to that window's handler.
		if(myglobal.chatWindow!=null && myglobal.chat_item!=null)
		{
			if(myglobal.chat_item.isGroup==1 && myglobal.chat_item.targetIdx==groupIdx)
			{
				MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
			}
		}
	}
    
    /**
     * Wraps the item in an intent for notifyActionActivity. It clears the app's notifications
     * before showing the new one, so the latest one replaces earlier ones. The foreground id is
     * used while mainActivity exists and the background id otherwise; they differ only in
     * PendingIntent flags.
     */
    @SuppressWarnings("deprecation")
	public void createNotification(String title, String content, NewsItem item, boolean vibrate, boolean playSound) 
    {
        Intent intent = new Intent();  
        intent.setClass(mContext, notifyActionActivity.class);
        
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		intent.putExtras(bundle);
		
    	if(myglobal.mainActivity!=null)
    	{
    		CancelNotification(mContext, BackgroundNotificationID);
    		displayNotificationMessage(title, content, vibrate, playSound, intent, "三千美食", ForegroundNotificationID);
    	}
    	else
    	{
    		CancelNotification(mContext, ForegroundNotificationID);
    		displayNotificationMessage(title, content, vibrate, playSound, intent, "三千美食", BackgroundNotificationID);
    	}
    }

    /**
     * 在notification栏里面显示提示
     */
    @SuppressWarnings("deprecation")
	private void displayNotificationMessage(String title, String content, boolean vibrate, boolean playSound, Intent contentIntent, String notificationTag, int type)
    {
    	Notification notification = null;
        // The deprecated Notification constructor sets the icon, ticker and time; title, text and
        // intent are set through Notification.Builder below (setLatestEventInfo is gone).
        notification = new Notification(R.drawable.notify_icon, "三千美食-新消息到了！", System.currentTimeMillis());
        
        // CLEAR_TOP together with SINGLE_TOP reuses an existing notifyActionActivity on top of the
        // stack instead of stacking a new copy.
        if(type != BlankNotificationID)
    	{
        	contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	}
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        PendingIntent myPendingIntent = null;

        // Request code 0 and the same target make every call share one PendingIntent.
        // UPDATE_CURRENT keeps it and swaps in the new extras, while CANCEL_CURRENT drops the old
        // one and creates a fresh one.
        if(type == ForegroundNotificationID)
        	myPendingIntent = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        else if(type == BackgroundNotificationID)
        	myPendingIntent = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        else
        	myPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
        
        // A channel's sound and vibration cannot change once it is created, so each combination
        // gets its own id. For example, sound on and vibration off gives the tag plus "_sound".
        // Creating an existing id again keeps its first settings.
        String channelId = notificationTag + (playSound ? "_sound" : "") + (vibrate ? "_vibrate" : "");
        NotificationChannel channel = new NotificationChannel(channelId, notificationTag, NotificationManager.IMPORTANCE_DEFAULT);
        if (!playSound)
        	channel.setSound(null, null);
        channel.enableVibration(vibrate);
        if (vibrate)
        	channel.setVibrationPattern(new long[] { 100, 100, 200, 500 });
        notificationManager.createNotificationChannel(channel);	// Android 8+ drops a notification without a channel
        // recoverBuilder keeps the icon, ticker and time set by the constructor and adds the
        // title, text, tap intent and channel.
        notification = Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(title).setContentText(content).setContentIntent(myPendingIntent).setChannelId(channelId).build();
        
		if (vibrate)
		{
			long[] vibrates = { 100, 100, 200, 500 };
	        notification.vibrate = vibrates;
		}
		
        if (playSound)
        {
        	notification.defaults |= Notification.DEFAULT_SOUND;
            notification.sound = Uri.parse("file:///android_asset/alrim.mp3");
        }
        
        
        // The random offset below 10000 gives each post a new id under the same tag, so a new
        // notification appears beside older ones instead of replacing them in place.
        Random r = new Random();
        int ids = r.nextInt(10000);
        if(type== ForegroundNotificationID)
        	notificationManager.notify(notificationTag, ids + ForegroundNotificationID, notification);
        else if(type== BackgroundNotificationID)
        	notificationManager.notify(notificationTag, ids + BackgroundNotificationID, notification);
        else
        	notificationManager.notify(notificationTag, ids + BlankNotificationID, notification);
    }
    
    /**
     * cancelAll removes every notification this app has posted, whatever its tag or id.
     */
    private void CancelNotification(Context ctx, int notifyId) 
    {   
        String ns = Context.NOTIFICATION_SERVICE;   
        NotificationManager nMgr = (NotificationManager) ctx.getApplicationContext().getSystemService(ns);  
        nMgr.cancelAll();
    } 
}
