/*
 * Holds one message in a platform conversation, filled from a server JSON object or from a
 * database cursor row. It also carries runtime-only fields for playback, upload state and attached
 * views. The JSON fill takes the owning user from the caller, while the database fill restores
 * Idx, localPath and the stored played flag.
 */
package com.elvorio.sqms.items;

import android.database.Cursor;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

import org.selrivo.MyUtil;

public class PlatformMsgItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// DB 标识
	public long Idx;
	public long userIdx;
	
	public long msgIdx;
	public int fileType;
	public long senderIdx;
	
	public int sendType;
	public long platformIdx;
	
	public String content;	// 内容
	public String extra;	// 额外信息
	public String msgDate;	// 日期
	
	public String localPath;// 本地路径
	public int played;
	
	public long adminIdx;
	public String adminName;
	
	public int beingUpload;
	public int isPlaying;	// 是否正在播放
	
	/**
	 * Views kept on the item so list code can reach them; neither fill method sets them.
	 */
	public ImageView ivVoice;			// 语音动画图标
	public ImageView ivOtherReadCheck;	// 已读
	
	/**
	 * Starts null; neither fill method sets it.
	 */
	public ArrayList<PlatformNewsItem> arrNews;
	
	public PlatformMsgItem() {
		Idx = 0;
		userIdx = 0;
		msgIdx = 0;
		fileType = 0;
		senderIdx = 0;
		sendType = 0;		// 消息发送类型
		platformIdx = 0;	// 平台标识
		content = "";
		extra = "";
		msgDate = "";
		localPath = "";
		// Defaults to 1 for items built locally. setPropertys sets it to 0, so a message from the
		// server starts as not yet played, and setPropertysDB restores the stored value.
		played = 1;			// 是否已经播放过
		beingUpload = 0;	// 正在上传
		isPlaying = 0;		// 是否正在播放
		adminIdx = 0;		// 管理员标识
		adminName = "";		// 管理名称
		
		ivVoice = null;
		ivOtherReadCheck = null;
		
		arrNews = null;
	}
	
	/**
	 * userIdx comes from the argument, not from the JSON, and the message text is read from the
	 * msgContent key. Idx, localPath, beingUpload and isPlaying are not touched.
	 */
	public void setPropertys(JSONObject json, long userIdx) {
		if (null != json) {
			this.userIdx = userIdx;
			msgIdx = MyUtil.getLongFromObj(json.get("msgIdx"));
			fileType = MyUtil.getIntFromObj(json.get("fileType"));
			
			senderIdx = MyUtil.getLongFromObj(json.get("senderIdx"));
			sendType = MyUtil.getIntFromObj(json.get("sendType"));
			
			adminIdx = MyUtil.getLongFromObj(json.get("adminIdx"));
			adminName = MyUtil.getStrFromObj(json.get("adminName"));
			
			platformIdx = MyUtil.getLongFromObj(json.get("platformIdx"));
			content = MyUtil.getStrFromObj(json.get("msgContent"));
			extra = MyUtil.getStrFromObj(json.get("extra"));
			
			msgDate = MyUtil.getStrFromObj(json.get("msgDate"));
			
			played = 0;
		}
	}
	
	/**
	 * The cursor must sit on a row that has every column named here. beingUpload, isPlaying, the
	 * views and arrNews are not read from it.
	 */
	public void setPropertysDB(Cursor cur) {
		if (null != cur) {
			
			Idx = cur.getLong(cur.getColumnIndex("Idx"));
			userIdx = cur.getLong(cur.getColumnIndex("userIdx"));
			msgIdx = cur.getLong(cur.getColumnIndex("msgIdx"));
			fileType = cur.getInt(cur.getColumnIndex("fileType"));
			senderIdx = cur.getLong(cur.getColumnIndex("senderIdx"));
			
			sendType = cur.getInt(cur.getColumnIndex("sendType"));
			adminIdx = cur.getLong(cur.getColumnIndex("adminIdx"));
			adminName = cur.getString(cur.getColumnIndex("adminName"));
			
			content = cur.getString(cur.getColumnIndex("content"));
			extra = cur.getString(cur.getColumnIndex("extra"));
			
			msgDate = cur.getString(cur.getColumnIndex("msgDate"));
			localPath = cur.getString(cur.getColumnIndex("localPath"));
			played = cur.getInt(cur.getColumnIndex("played"));
		}
	}
}
