/*
 * Holds one social feed post with its images, likes and comments, parsed from a JSON object by the
 * second constructor. Nested likers and comments become ZanInfo and PinglunInfo objects, and only
 * those whose own isOk flag is true are kept. isOk tells the caller whether parsing completed.
 */
package com.elvorio.sqms.items;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 朋友圈消息信息
 *
 */
public class PengyouqunInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public long actionIdx;
	public int actionType;
	public String content = "";
	public String hint = "";
	public String imagePath = "";
	
	public int isLike;
	public int likeCount;
	public String linkUrl = "";
	
	public long logDate;
	public long platformIdx;
	
	public int reviewCount;
	public String title = "";
	public long userIdx;
	public String userName = "";
	public String userSign = "";
	
 	public int status;
 	
 	/**
 	 * The lists start empty, so neither the no-argument constructor nor a partial parse leaves
 	 * them null.
 	 */
 	public ArrayList<String> arrImg = new ArrayList<String>();
 	public ArrayList<ZanInfo> arrZan = new ArrayList<ZanInfo>();
 	public ArrayList<PinglunInfo> arrPinglun = new ArrayList<PinglunInfo>();
 	
 	/**
 	 * Set to false for a null input or when any step throws; fields read before the failure keep
 	 * their values.
 	 */
 	public boolean isOk = true;
	
	public PengyouqunInfo() {
		
	}
	
	public PengyouqunInfo(JSONObject jObj) {
		
		if (null == jObj) {
			isOk = false;
			return;
		}
		
		try {
			actionIdx = jObj.getLongValue("actionIdx");
			actionType = jObj.getIntValue("actionType");
			content = jObj.getString("content");
			hint = jObj.getString("hint");
			imagePath = jObj.getString("imagePath");
				
			isLike = jObj.getIntValue("isLike");
			likeCount = jObj.getIntValue("likeCount");
			linkUrl = jObj.getString("linkUrl");
			
			logDate = jObj.getLongValue("logDate");
			platformIdx = jObj.getLongValue("platformIdx");
			
			reviewCount = jObj.getIntValue("reviewCount");
			title = jObj.getString("title");
			userIdx = jObj.getLongValue("userIdx");
			userName = jObj.getString("userName");
			userSign = jObj.getString("userSign");
			
			// The image list is built from imagePath by Utils.getStringArrayFromStr and replaces
			// the empty list.
			arrImg = Utils.getStringArrayFromStr(imagePath);
			
			// These keys are optional: when one is absent, its list stays empty.
			if (jObj.containsKey("zanUsers")) {
				JSONArray jArrZan = jObj.getJSONArray("zanUsers");
				for (int i=0; i<jArrZan.size(); i++) {
					ZanInfo info = new ZanInfo(jArrZan.getJSONObject(i));
					if (info.isOk) {
						arrZan.add(info);
					}
				}
			}
			
			if (jObj.containsKey("reviewList")) {
				JSONArray jArrPinglun = jObj.getJSONArray("reviewList");
				for (int i=0; i<jArrPinglun.size(); i++) {
					PinglunInfo info = new PinglunInfo(jArrPinglun.getJSONObject(i));
					if (info.isOk) {
						arrPinglun.add(info);
					}
				}
			}
		} catch (Exception e) {
			isOk = false;
			return;
		}
		
	}
}
