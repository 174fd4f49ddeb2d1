/*
 * Holds one conversation-list entry that can be filled from a server JSON object, from a database
 * cursor row, or rebuilt from an Android Parcel. The three paths cover different sets of fields,
 * so which fields hold data depends on how the instance was built. The parcel path carries all
 * thirteen fields and needs writeToParcel and createFromParcel to keep one shared order.
 */
package com.elvorio.sqms.items;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class NewsItem implements Parcelable {

	public long Idx;
	public long userIdx;
	public long targetIdx;
	
	public int fileType;									// 新闻类型 
	public int msgCount;									// 未读数
	public int isGroup;										// 是否为群聊
	
	public String name;										// 名字
	public String content;									// 内容
	public String extra;									// 额外信息
	public String msgDate;									// 消息日期
	
	public int onTop;										// 置顶
	public int chatType;									// 聊天室类
	public int pushType;									// push状态
	
	/**
	 * Numbers start at zero and strings start empty, so any field a later fill skips is not null
	 * after this constructor.
	 */
	public NewsItem() {
		Idx = 0;
		userIdx = 0;
		targetIdx = 0;
		
		fileType = 0;
		msgCount = 0;
		isGroup = 0;
		
		name = "";
		content = "";
		extra = "";
		msgDate = "";
		
		onTop = 0;
		chatType = 0;
		pushType = 0;
	}
	
	/**
	 * A null object leaves the instance unchanged; Idx, onTop and pushType are never set here.
	 */
	public void setPropertys(JSONObject json) {
		if (null != json) {
			// The JSON is read from the receiver's side: receiverIdx becomes userIdx and senderIdx
			// becomes targetIdx.
			userIdx = MyUtil.getLongFromObj(json.get("receiverIdx"));
			targetIdx = MyUtil.getLongFromObj(json.get("senderIdx"));
			
			fileType = MyUtil.getIntFromObj(json.get("fileType"));
			msgCount = MyUtil.getIntFromObj(json.get("msgCount"));
			isGroup = MyUtil.getIntFromObj(json.get("isGroup"));
			
			// The display name comes from a different key for each kind: isGroup 0 reads userName,
			// and any other value, such as 1, reads groupName.
			if (0 == isGroup) {
				name = MyUtil.getStrFromObj(json.get("userName"));
			} else {
				name = MyUtil.getStrFromObj(json.get("groupName"));
			}
			
			content = MyUtil.getStrFromObj(json.get("msgContent"));
			extra = MyUtil.getStrFromObj(json.get("extra"));
			msgDate = MyUtil.getStrFromObj(json.get("msgDate"));
			
			chatType = MyUtil.getIntFromObj(json.get("chatType"));
		}
	}
	
	/**
	 * Copies the cursor's current row, so the caller must position the cursor first and the query
	 * must return every column named here. pushType is not read and keeps its previous value.
	 */
	public void setPropertysDB(Cursor cur) {
		if (null != cur) {
			Idx = cur.getLong(cur.getColumnIndex("Idx"));
			userIdx = cur.getLong(cur.getColumnIndex("userIdx"));
			targetIdx = cur.getLong(cur.getColumnIndex("targetIdx"));
			
			fileType = cur.getInt(cur.getColumnIndex("fileType"));
			msgCount = cur.getInt(cur.getColumnIndex("msgCount"));
			isGroup = cur.getInt(cur.getColumnIndex("isGroup"));
			
			name = cur.getString(cur.getColumnIndex("name"));
			content = cur.getString(cur.getColumnIndex("content"));
			extra = cur.getString(cur.getColumnIndex("extra"));
			msgDate = cur.getString(cur.getColumnIndex("msgDate"));
			
			onTop = cur.getInt(cur.getColumnIndex("onTop"));
			chatType = cur.getInt(cur.getColumnIndex("chatType"));
		}
	}

	/**
	 * Returning 0 declares that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 3 longs, 3 ints, 4 strings and then 3 ints. createFromParcel reads them back in
	 * exactly this order, so adding or moving a field means changing both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(Idx);
		dest.writeLong(userIdx);
		dest.writeLong(targetIdx);
		
		dest.writeInt(fileType);
		dest.writeInt(msgCount);
		dest.writeInt(isGroup);
		
		dest.writeString(name);
		dest.writeString(content);
		dest.writeString(extra);
		dest.writeString(msgDate);
		
		dest.writeInt(onTop);
		dest.writeInt(chatType);
		dest.writeInt(pushType);
	}
	
	public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
        //实现从source中创建出类的实例的功能
        @Override  
        public NewsItem createFromParcel(Parcel source) {  
            // Values are read by position, mirroring writeToParcel; one mismatch would shift every
            // later field.
            NewsItem item = new NewsItem();  
            item.Idx = source.readLong();
            item.userIdx = source.readLong();
            item.targetIdx = source.readLong();
             
            item.fileType = source.readInt();
            item.msgCount = source.readInt();
            item.isGroup = source.readInt();
             
            item.name = source.readString();
            item.content = source.readString();
            item.extra = source.readString();
            item.msgDate = source.readString();
             
            item.onTop = source.readInt();
            item.chatType = source.readInt();
            item.pushType = source.readInt();
            
            return item;  
        }  
  
        //创建指定长度的NewsItem数组
        @Override  
        public NewsItem[] newArray(int size) {  
            return new NewsItem[size];  
        }  
    }; 
}
