/*
 * Holds the signed-in user's profile in private fields that start at 0 or empty, and exposes them
 * through getters. setPropertys fills them from a JSON object and setPropertysDB from the current
 * cursor row. The two loaders cover nearly the same fields, but only the cursor supplies
 * userPassword and only the JSON supplies the third_ fields. String setters pass their argument
 * through nn, so a null argument is stored as an empty string.
 */
package com.elvorio.sqms.items;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

/**
 * The logged-in user: filled from the login/register "userInfo" JSON or from a tb_user row.
 * String fields are never null (DBUtil.updateUser binds them with bindString).
 */
public class UserItem
{
	/**
	 * Stays 0 until a loader runs; the activities read it through getUserIdx for requests and
	 * portrait URLs.
	 */
	private long userIdx = 0;
	private String userName = "";
	private String userPhone = "";
	private String userPassword = "";
	private String userSign = "";
	private String userToken = "";
	private String parentPhone = "";		//DB column userCode
	private String noFriendIdx = "";
	private String userAddress = "";
	private int security = 0;				//1 = phone number hidden
	private String weixin = "";
	private String weixinQR = "";
	private int userSex = 0;
	private int userState = 0;
	private String userImages = "";
	private int marryState = 0;
	private String sendSay = "";
	private String comefrom = "";
	private String industryIdx = "";
	private String industryName = "";
	private String constellationIdx = "";
	private String constellationName = "";
	private long userBirthday = 0;
	private int showAction = 0;				//DB column isShowAction
	private int addFriend = 0;				//DB column isAddFriend
	private String qrcode = "";
	private String third_userIdx = "";
	private String third_weixin_openid = "";

	// userPassword is not in the reply and is kept as it is.
	public void setPropertys(JSONObject obj)
	{
		// A null object leaves every field unchanged. Otherwise every listed field is overwritten
		// with what MyUtil.getStrFromObj, getIntFromObj or getLongFromObj return, including for a
		// missing key.
		if (obj != null)
		{
			userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
			userName = MyUtil.getStrFromObj(obj.get("userName"));
			userPhone = MyUtil.getStrFromObj(obj.get("userPhone"));
			userSign = MyUtil.getStrFromObj(obj.get("userSign"));
			userToken = MyUtil.getStrFromObj(obj.get("userToken"));
			parentPhone = MyUtil.getStrFromObj(obj.get("parentPhone"));
			noFriendIdx = MyUtil.getStrFromObj(obj.get("noFriendIdx"));
			userAddress = MyUtil.getStrFromObj(obj.get("userAddress"));
			security = MyUtil.getIntFromObj(obj.get("security"));
			weixin = MyUtil.getStrFromObj(obj.get("weixin"));
			weixinQR = MyUtil.getStrFromObj(obj.get("weixinQR"));
			userSex = MyUtil.getIntFromObj(obj.get("userSex"));
			userState = MyUtil.getIntFromObj(obj.get("userState"));
			userImages = MyUtil.getStrFromObj(obj.get("userImages"));
			marryState = MyUtil.getIntFromObj(obj.get("marryState"));
			sendSay = MyUtil.getStrFromObj(obj.get("sendSay"));
			comefrom = MyUtil.getStrFromObj(obj.get("comefrom"));
			industryIdx = MyUtil.getStrFromObj(obj.get("industryIdx"));
			industryName = MyUtil.getStrFromObj(obj.get("industryName"));
			constellationIdx = MyUtil.getStrFromObj(obj.get("constellationIdx"));
			constellationName = MyUtil.getStrFromObj(obj.get("constellationName"));
			userBirthday = MyUtil.getLongFromObj(obj.get("userBirthday"));
			// Two server keys differ from the field names: isShowAction fills showAction and
			// isAddFriend fills addFriend.
			showAction = MyUtil.getIntFromObj(obj.get("isShowAction"));
			addFriend = MyUtil.getIntFromObj(obj.get("isAddFriend"));
			qrcode = MyUtil.getStrFromObj(obj.get("qrcode"));
			third_userIdx = MyUtil.getStrFromObj(obj.get("third_userIdx"));
			third_weixin_openid = MyUtil.getStrFromObj(obj.get("third_weixin_openid"));
		}
	}

	public void setPropertysDB(Cursor cursor)
	{
		// Reads the cursor's current row, so the caller must already have moved the cursor onto a
		// row; a null cursor changes nothing.
		if (cursor != null)
		{
			// The query behind the cursor must select every column named here, because each value
			// is looked up by column name.
			userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
			userName = str(cursor, "userName");
			userPhone = str(cursor, "userPhone");
			userPassword = str(cursor, "userPassword");
			userSign = str(cursor, "userSign");
			userToken = str(cursor, "userToken");
			parentPhone = str(cursor, "userCode");
			noFriendIdx = str(cursor, "noFriendIdx");
			userAddress = str(cursor, "userAddress");
			// The int and long columns are read directly from the cursor; unlike the strings, they
			// get no null guard.
			security = cursor.getInt(cursor.getColumnIndex("security"));
			weixin = str(cursor, "weixin");
			weixinQR = str(cursor, "weixinQR");
			userSex = cursor.getInt(cursor.getColumnIndex("userSex"));
			userState = cursor.getInt(cursor.getColumnIndex("userState"));
			userImages = str(cursor, "userImages");
			marryState = cursor.getInt(cursor.getColumnIndex("marryState"));
			sendSay = str(cursor, "sendSay");
			comefrom = str(cursor, "comefrom");
			industryIdx = str(cursor, "industryIdx");
			industryName = str(cursor, "industryName");
			constellationIdx = str(cursor, "constellationIdx");
			constellationName = str(cursor, "constellationName");
			userBirthday = cursor.getLong(cursor.getColumnIndex("userBirthday"));
			showAction = cursor.getInt(cursor.getColumnIndex("isShowAction"));
			addFriend = cursor.getInt(cursor.getColumnIndex("isAddFriend"));
			// third_userIdx and third_weixin_openid are not read here and keep their previous
			// values.
			qrcode = str(cursor, "qrcode");
		}
	}

	private static String str(Cursor cursor, String column)
	{
		// A NULL text column comes back from getString as null and is stored as an empty string.
		String s = cursor.getString(cursor.getColumnIndex(column));
		return (s == null) ? "" : s;
	}

	/**
	 * Gives the string setters the same no-null rule that str gives the cursor reads.
	 */
	private static String nn(String s)
	{
		return (s == null) ? "" : s;
	}

	/**
	 * Plain getters; the strings are immutable, so callers cannot change the stored values through
	 * them.
	 */
	public long getUserIdx() { return userIdx; }
	public String getUserName() { return userName; }
	public String getUserPhone() { return userPhone; }
	public String getUserPassword() { return userPassword; }
	public String getUserSign() { return userSign; }
	public String getUserToken() { return userToken; }
	public String getParentPhone() { return parentPhone; }
	public String getNoFriendIdx() { return noFriendIdx; }
	public String getUserAddress() { return userAddress; }
	public int getSecurity() { return security; }
	public String getWeixin() { return weixin; }
	public String getWeixinQR() { return weixinQR; }
	public int getUserSex() { return userSex; }
	public int getUserState() { return userState; }
	public String getUserImages() { return userImages; }
	public int getMarryState() { return marryState; }
	public String getSendSay() { return sendSay; }
	public String getComefrom() { return comefrom; }
	public String getIndustryIdx() { return industryIdx; }
	public String getIndustryName() { return industryName; }
	public String getConstellationIdx() { return constellationIdx; }
	public String getConstellationName() { return constellationName; }
	public long getUserBirthday() { return userBirthday; }
	public int getShowAction() { return showAction; }
	public int getAddFriend() { return addFriend; }
	public String getQrcode() { return qrcode; }
	public String getThird_userIdx() { return third_userIdx; }
	public String getThird_weixin_openid() { return third_weixin_openid; }

	/**
	 * Setters cover only the editable profile fields. userIdx, userToken, parentPhone,
	 * noFriendIdx, userAddress, weixin, weixinQR, userState, qrcode and the third_ fields change
	 * only through the two loaders.
	 */
	public void setUserName(String v) { userName = nn(v); }
	public void setUserPhone(String v) { userPhone = nn(v); }
	public void setUserPassword(String v) { userPassword = nn(v); }
	public void setUserSign(String v) { userSign = nn(v); }
	/**
	 * Numeric setters store the value as given, with no range check.
	 */
	public void setSecurity(int v) { security = v; }
	public void setUserSex(int v) { userSex = v; }
	public void setUserImages(String v) { userImages = nn(v); }
	public void setMarryState(int v) { marryState = v; }
	public void setSendSay(String v) { sendSay = nn(v); }
	public void setComefrom(String v) { comefrom = nn(v); }
	public void setIndustryIdx(String v) { industryIdx = nn(v); }
	public void setIndustryName(String v) { industryName = nn(v); }
	public void setConstellationIdx(String v) { constellationIdx = nn(v); }
	public void setConstellationName(String v) { constellationName = nn(v); }
	public void setUserBirthday(long v) { userBirthday = v; }
	public void setShowAction(int v) { showAction = v; }
	public void setAddFriend(int v) { addFriend = v; }
}
