/*
 * Holds one comment on a feed post, parsed from a JSON object; isOk turns false if parsing throws.
 */
package com.elvorio.sqms.items;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 评论信息
 *
 */
public class PinglunInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public long actionIdx;
	public String content = "";
	
	public long logIdx;
	public long toUserIdx;
	
	public String toUserName = "";
	public int type;
	
	public long userIdx;
	public String userName = "";
	public long logDate;
 	
 	public boolean isOk = true;
	
	public PinglunInfo() {
		
	}
	
	/**
	 * There is no null check: a null jObj throws a NullPointerException on the first read, which
	 * the catch turns into isOk false, leaving the defaults in place.
	 */
	public PinglunInfo(JSONObject jObj) {
		
		try {
			actionIdx = jObj.getLongValue("actionIdx");
			content = jObj.getString("content");
			logIdx = jObj.getLongValue("logIdx");
			
			toUserIdx = jObj.getLongValue("toUserIdx");
			toUserName = jObj.getString("toUserName");
			type = jObj.getIntValue("type");
			
			userIdx = jObj.getLongValue("userIdx");
			userName = jObj.getString("userName");
			logDate = jObj.getLongValue("logDate");
			
		} catch (Exception e) {
			isOk = false;
		}
	}
}
