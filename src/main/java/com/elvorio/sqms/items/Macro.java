/*
 * Collects app-wide constants: page sizes for paged lists, Intent action strings under the
 * com.elvorio.sqms.action prefix, a key prefix with one key built from it, and database file
 * names. DB_NAME and ASSETS_NAME are public non-final statics, so any code can reassign them.
 */
package com.elvorio.sqms.items;

public class Macro
{
	/******************************************* global *******************************************/
	/**
	 * every page size
	 */
	public static final int PAGE_SIZE = 20;
	public static final int PAGE_FIRST_SIZE = 6;
	/**
	 * action
	 */
	public static final String FinishActivity = "com.elvorio.sqms.action.FinishActivity";
	/**
	 * Senders and receivers must both use these constants so the action strings match exactly.
	 */
	public static final String ForceLogout = "com.elvorio.sqms.action.ForceLogout";
	public static final String AccountLogout = "com.elvorio.sqms.action.account.logout";
	public static final String LoginSuccess = "com.elvorio.sqms.action.LoginSuccess";
	/**
	 * broadcast action
	 */
	public static final String NewChatMessage = "com.elvorio.sqms.action.NewChatMessage";
	public static final String RedrawChatMessage = "com.elvorio.sqms.action.RedrawChatMessage";
	public static final String ReadMoreChatMessage = "com.elvorio.sqms.action.ReadMoreChatMessage";
	public static final String ChatSettingClose = "com.elvorio.sqms.action.ChatSettingClose";
	public static final String ShowTabbar = "com.elvorio.sqms.action.ShowTabbar";
	public static final String NewPingtaiMessage = "com.elvorio.sqms.action.NewPingtaiMessage";
	public static final String RedrawMessageCount = "com.elvorio.sqms.action.RedrawMessageCount";
	public static final String RedrawPingtaiMessageCount = "com.elvorio.sqms.action.RedrawPingtaiMessageCount";
	public static final String ReloadContacts = "com.elvorio.sqms.action.ReloadContacts";
	public static final String ChangeGroupInfo = "com.elvorio.sqms.action.ChangeGroupInfo";
	public static final String ShowPingtai = "com.elvorio.sqms.action.ShowPingtai";
	public static final String GroupListRefresh = "com.elvorio.sqms.action.GroupListRefresh";
	/**
	 * save key
	 */
	public static final String ALIAS_PREFIX = "wsy_";
	/**
	 * The prefix is joined when the class loads, giving "wsy_getui_cid"; changing ALIAS_PREFIX
	 * changes this key too, so values saved under the old key would no longer match.
	 */
	public static final String KEY_WSY_GETUI_CID = ALIAS_PREFIX + "getui_cid";
	
	private static String NOTICE_WAIT = "正在加载";
	private static String NOTICE_DATABASE_ERROR = "数据库错误。";
	/**
	 * Both names hold the same value, "wsy.db".
	 */
	public static String DB_NAME = "wsy.db";
	public static String ASSETS_NAME = "wsy.db";
}
