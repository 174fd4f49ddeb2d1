/*
 * Holds one article of a platform news message, filled either from a server JSON object with the
 * owning user passed in, or from a database cursor row. Both paths overwrite fields in place, and
 * only the database path sets Idx and parentIdx.
 */
package com.elvorio.sqms.items;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.selrivo.MyUtil;

public class PlatformNewsItem implements Serializable  {

	private static final long serialVersionUID = 1L;
	
	public long Idx;
	public long userIdx;
	public long newsIdx;

	public long subIdx;
	public int mainFlag;
	public int linkFlag;
	
	public String title;
	public String content;
	public String imagePath;
	
	public String linkPath;
	public String makeName;
	
	public String makeDate;
	public long parentIdx;
	
	public PlatformNewsItem() {
		Idx = 0;
		userIdx = 0;
		newsIdx = 0;
		
		subIdx = 0;
		mainFlag = 0;
		linkFlag = 0;
		
		title = "";
		content = "";
		imagePath = "";
		
		linkPath = "";
		makeName = "";
		
		makeDate = "";
		parentIdx = 0;
	}
	
	/**
	 * userIdx is taken from the argument, and a null json leaves everything unchanged. Idx and
	 * parentIdx keep their previous values, since none of the keys read here supplies them.
	 */
	public void setPropertys(JSONObject json, long userIdx) {
		if (null != json) {
			this.userIdx = userIdx;
			
			newsIdx = MyUtil.getLongFromObj(json.get("newsIdx"));
			subIdx = MyUtil.getLongFromObj(json.get("subIdx"));
			mainFlag = MyUtil.getIntFromObj(json.get("mainFlag"));
			linkFlag = MyUtil.getIntFromObj(json.get("linkFlag"));
			
			title = MyUtil.getStrFromObj(json.get("title"));
			content = MyUtil.getStrFromObj(json.get("content"));
			imagePath = MyUtil.getStrFromObj(json.get("imagePath"));
			
			linkPath = MyUtil.getStrFromObj(json.get("linkPath"));
			makeName = MyUtil.getStrFromObj(json.get("makeName"));
			
			makeDate = MyUtil.getStrFromObj(json.get("makeDate"));
		}
	}
	
	/**
	 * Reads the current row, so the caller must move the cursor first. The row must contain every
	 * column named here, including parentIdx, which the JSON fill never provides.
	 */
	public void setPropertysDB(Cursor cur) {
		
		if (null != cur) {
			Idx = cur.getLong(cur.getColumnIndex("Idx"));
			userIdx = cur.getLong(cur.getColumnIndex("userIdx"));
			newsIdx = cur.getLong(cur.getColumnIndex("newsIdx"));
			
			subIdx = cur.getLong(cur.getColumnIndex("subIdx"));
			mainFlag = cur.getInt(cur.getColumnIndex("mainFlag"));
			linkFlag = cur.getInt(cur.getColumnIndex("linkFlag"));
			
			title = cur.getString(cur.getColumnIndex("title"));
			content = cur.getString(cur.getColumnIndex("content"));
			imagePath = cur.getString(cur.getColumnIndex("imagePath"));
			
			linkPath = cur.getString(cur.getColumnIndex("linkPath"));
			makeName = cur.getString(cur.getColumnIndex("makeName"));
			
			makeDate = cur.getString(cur.getColumnIndex("makeDate"));
			parentIdx = cur.getLong(cur.getColumnIndex("parentIdx"));
		}
		
	}

}
