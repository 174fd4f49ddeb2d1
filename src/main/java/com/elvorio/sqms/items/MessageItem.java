/*
 * Holds one chat message, filled from either a server JSON object or a local SQLite cursor, and
 * passed between components as a Parcelable. setPropertys and setPropertysDB build one-to-one
 * messages with isGroup 0, while setPropertys2 and setPropertysDB2 build group messages with
 * isGroup 1, reading the group id into receiverIdx and also reading senderName. Idx is set only
 * from the database, and played comes from the cursor but is reset to 0 for server data. The
 * parcel carries fourteen fields; beingUpload, isPlaying, isCheck and the two ImageView references
 * are not written, so rebuilt copies hold 0 and null.
 */
package com.elvorio.sqms.items;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class MessageItem implements Parcelable
{
	/********************************************************************************************/ //在SQLite中用于分页的关键字
	public long Idx = 0;
	/********************************************************************************************/
	public long userIdx = 0;					//long	用户idx
	public long msgIdx = 0;						//long	 	消息idx
	public int fileType = 0;	//int	文件类型   1:文本  2:音频  3:图片  4:名片  5:地址
	public long senderIdx = 0;					//long	发送者的id
	public String senderName = "";				//String	发送者的名字
	public long receiverIdx = 0;				//long	接收者的id
	public String content = "";					//String	消息内容
	public String extra = "";					//String	备注
	/**
		extra:						对方已读消息idx列表 （json:comment）
		{
			userIdx1:取大的消息ID,
			userIdx2:取大的消息ID,
			...
		}
		extra:						个人：自己发的消息，对方已读的最大IDX。其它：自己发的消息，所有人中已读的最大IDX
		{
			comment:maxIdx,
		}
		extra:						语音播放多少秒
		{
			second:秒数,
		}
		extra:						我的最大已读语音idx列表 （json:comment）
		{
			SenderIdx:取大的消息ID,
			SenderIdx:取大的消息ID,
			...
		}
		extra:						是否接收这条消息  1:接收  0:不接收
		{
			ifAccept:值,
		}
		extra:						在线状态
		{
			status:值,
		}
		extra:						寻我们助语音
		{
			voiceId："12345667",
			label:"语音名称",
			desc:"语音描述",
			playedCount:"语音已播放的次数",
		}
	 *  */
	public String msgDate = "";					//String	消息日期
	public String localPath = "";				//String	本地路径(头像也使用这个字段)
	public int isGroup = 0;						//int		是否是群聊
	public int chatType = 0;//int 0:个人  1:群   2:系统提醒  3:当天  4:微信公众号  5:寻我们助平台 6:回复消息 7:转发消息
	/**
	 * played defaults to 1, but both JSON setters reset it to 0, and the cursor setters take the
	 * stored value.
	 */
	public int played = 1;						//int		语音文件是否被播放
	/********************************************************************************************/
	public int beingUpload = 0;					//int    是否正在上传
	public int isPlaying = 0;   //用于判断这条消息是否在播放中
	public int isCheck = 0;
	public ImageView ivVoice = null;
	public ImageView ivOtherReadCheck = null;
	/********************************************************************************************/
	
	public void setPropertys(JSONObject obj, long myIdx)
	{
		if (obj != null)
		{
			// userIdx takes the caller's myIdx rather than a JSON value; the body comes from the
			// key msgContent, while the matching cursor column is named content.
			userIdx = myIdx;
			msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
			fileType = MyUtil.getIntFromObj(obj.get("fileType"));
			senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
			receiverIdx = MyUtil.getLongFromObj(obj.get("receiverIdx"));
			content = MyUtil.getStrFromObj(obj.get("msgContent"));
			extra = MyUtil.getStrFromObj(obj.get("extra"));
			msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
			chatType = MyUtil.getIntFromObj(obj.get("chatType"));
			// Setting isGroup and played explicitly means a reused item does not keep group or
			// played state from an earlier fill.
			isGroup = 0;
			played = 0;
		}
	}
	
	public void setPropertys2(JSONObject obj, long myIdx)
	{
		if (obj != null)
		{
			userIdx = myIdx;
			msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
			fileType = MyUtil.getIntFromObj(obj.get("fileType"));
			senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
			senderName = MyUtil.getStrFromObj(obj.get("senderName"));
			// In group messages the groupIdx value goes into receiverIdx, so receiverIdx names a
			// group rather than a person when isGroup is 1.
			receiverIdx = MyUtil.getLongFromObj(obj.get("groupIdx"));
			content = MyUtil.getStrFromObj(obj.get("msgContent"));
			extra = MyUtil.getStrFromObj(obj.get("extra"));
			msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
			chatType = MyUtil.getIntFromObj(obj.get("chatType"));
			isGroup = 1;
			played = 0;
		}
	}
	
	public void setPropertysDB(Cursor cursor)
	{
		// Each column name must exist in the cursor's query, since getColumnIndex returns -1 for a
		// missing name; Idx is read only here and in setPropertysDB2.
		if (cursor != null)
		{
			Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
			userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
			msgIdx = cursor.getLong(cursor.getColumnIndex("msgIdx"));
			fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
			senderIdx = cursor.getLong(cursor.getColumnIndex("senderIdx"));
			receiverIdx = cursor.getLong(cursor.getColumnIndex("receiverIdx"));
			content = cursor.getString(cursor.getColumnIndex("content"));
			extra = cursor.getString(cursor.getColumnIndex("extra"));
			msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
			localPath = cursor.getString(cursor.getColumnIndex("localPath"));
			played = cursor.getInt(cursor.getColumnIndex("played"));
			chatType = cursor.getInt(cursor.getColumnIndex("chatType"));
			isGroup = 0;
		}
	}
	
	public void setPropertysDB2(Cursor cursor)
	{
		if (cursor != null)
		{
			Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
			userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
			msgIdx = cursor.getLong(cursor.getColumnIndex("msgIdx"));
			fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
			senderIdx = cursor.getLong(cursor.getColumnIndex("senderIdx"));
			senderName = cursor.getString(cursor.getColumnIndex("senderName"));
			// The group table's groupIdx column lands in receiverIdx, as in setPropertys2.
			receiverIdx = cursor.getLong(cursor.getColumnIndex("groupIdx"));
			content = cursor.getString(cursor.getColumnIndex("content"));
			extra = cursor.getString(cursor.getColumnIndex("extra"));
			msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
			localPath = cursor.getString(cursor.getColumnIndex("localPath"));
			played = cursor.getInt(cursor.getColumnIndex("played"));
			chatType = cursor.getInt(cursor.getColumnIndex("chatType"));
			isGroup = 1;
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	public static final Creator<MessageItem> CREATOR = new Creator<MessageItem>()
	{
		@Override
		public MessageItem createFromParcel(Parcel in) 
		{
			// Reads follow writeToParcel field by field: Idx first, then the ids and strings,
			// ending with isGroup, played and chatType; a change to one list needs the same change
			// to the other.
			MessageItem info = new MessageItem();
			info.Idx = in.readLong();
			info.userIdx = in.readLong();
			info.msgIdx = in.readLong();
			info.fileType = in.readInt();
			info.senderIdx = in.readLong();
			info.senderName = in.readString();
			info.receiverIdx = in.readLong();
			info.content = in.readString();
			info.extra = in.readString();
			info.msgDate = in.readString();
			info.localPath = in.readString();
			info.isGroup = in.readInt();
			info.played = in.readInt();
			info.chatType = in.readInt();
			return info; 
		}

		@Override
		public MessageItem[] newArray(int size)
		{
			return new MessageItem[size];
		} 
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(Idx);
		dest.writeLong(userIdx);
		dest.writeLong(msgIdx);
		dest.writeInt(fileType);
		dest.writeLong(senderIdx);
		dest.writeString(senderName);
		dest.writeLong(receiverIdx);
		dest.writeString(content);
		dest.writeString(extra);
		dest.writeString(msgDate);
		dest.writeString(localPath);
		dest.writeInt(isGroup);
		dest.writeInt(played);
		dest.writeInt(chatType);
	}
}
