/*
 * Central constants for the app: server result codes and reply keys, server base addresses and the
 * API endpoint URLs built from them, broadcast action names, intent extra keys, local cache
 * directories and assorted type selectors. Every member is a public static final, so other classes
 * read them directly and never create an instance. The string members built by concatenating
 * literals are compile-time constants, so Java copies their values into each class that uses them.
 * Changing one means recompiling those users as well. ROOT_DIR and the directories built from it
 * are the exception: they are computed once, when the class is first loaded.
 */
package com.elvorio.sqms;

import android.os.Environment;

public class GlobalConst {
	/**
	 * Result codes are kept as strings, not ints. Only RESULT_OK is positive and every error code
	 * is negative, so the sign alone separates success from failure.
	 */
	public static final String	RESULT_ERROR_PARAM = "-1";			//参数错误
	public static final String	RESULT_ERROR_DONGJIE = "-102";		//用户冻结
	public static final String	RESULT_ERROR_BUCUNZAI = "-103";		//用户不存在
	public static final String	RESULT_ERROR_OTHER = "-104";		//其他信息提示
	
	public static final String  RESULT_OK = "1";					//返回成功
	
	/**
	 * The two keys name the fields of a server reply that hold one of the result codes above and
	 * its message text.
	 */
	public static final String _STATUS = "result";				//返回状态键
	public static final String _MSG = "msg";					//返回信息键
	
	
	/**
	 * The resource, API and download addresses repeat the host rather than building on
	 * SERVER_ADDR. Moving to another host means editing all four strings.
	 */
	public static final String SERVER_ADDR           			    =  "http://www.server.example:8080/";
	public static final String SERVER_RESOURCE        =  "http://www.server.example:8080/YAChatManage/resources/";
	/**
	 * The trailing slash matters: every API_ constant below appends its method name straight onto
	 * this string without adding a separator.
	 */
	public static final String SERVER_API        	=  "http://www.server.example:8080/YAChatManage/clientAPI/";
	
	
	/**
	 * One shared preferences file name for the whole app. Code that reads and code that writes
	 * must both use this constant, or they will see different stores.
	 */
	public static final String PREFERENCE_NAME 					=  "preference_wsy";		//共用喜好数据名
	
	//========================APK DOWNLOAD URL
	public static final String URL_APP_DOWNLOAD			=	 "http://www.server.example:8080/YAChatManage/App/download";

	//static final int
	public static final int IMG_RAW							=0;
	/**
	 * The size selectors are distinct values, and IMG_RAW is the only zero, so a plain equality
	 * test tells them apart.
	 */
	public static final int IMG_50							=50;
	public static final int IMG_80							=80;
	public static final int IMG_100							=100;
	public static final int IMG_150							=150;
	public static final int IMG_200							=200;
	public static final int IMG_USER_BANNER					=10;
	
	/**
	 * Five consecutive values from 0 to 4, one for each QR code kind.
	 */
	public static final		int QRCORD_ANZHUO	=	0;
	public static final		int QRCORD_PINGGUO	=	1;
	public static final		int QRCORD_WODE		=	2;
	public static final		int QRCORD_TUANDAI	=	3;
	public static final		int QRCORD_LIAOTIANSHI	=	4;
	
	/**
	 * Action strings carry the package name as a prefix so they cannot clash with actions from
	 * other apps. The sender and the receiver must both use the same constant for a broadcast to
	 * arrive.
	 */
	public static final String BROADCAST_PENGYOUQUAN_LIEBIAO_REFRESH		= "com.elvorio.sqms.broadcast.pengyouquan_liebiao_refresh";
	public static final String BROADCAST_PENGYOUQUAN_GEREN_LIEBIAO_REFRESH		= "com.elvorio.sqms.broadcast.pengyouquan_geren_liebiao_refresh";
	public static final String BROADCAST_XINPENGYOU_SHENQING		= "com.elvorio.sqms.broadcast.xinpengyou_shenqing";
	public static final String BROADCAST_HAOYOU_LIEBIAO_REFRESH		= "com.elvorio.sqms.broadcast.haoyou_liebiao_refresh";
	public static final String BROADCAST_YONGHU_HAOYOU_PAGE_CLOSE		= "com.elvorio.sqms.broadcast.yonghu_haoyou_page_close";
	public static final String BROADCAST_YONGHU_TUANDUI_PAGE_CLOSE		= "com.elvorio.sqms.broadcast.yonghu_tuandui_page_close";
	public static final String BROADCAST_SUCAI_REFRESH		= "com.elvorio.sqms.broadcast.sucai_refresh";
	
	//文件
	public static final int MEDIA_TYPE_IMAGE 			= 0;
	public static final int MEDIA_TYPE_VIDEO 			= 1;
	/**
	 * Read once, when the class loads, so the path stays fixed for the life of the process.
	 * CACHE_DIR starts with a dot, which hides it from directory listings by the usual Unix
	 * convention.
	 */
	public static final String ROOT_DIR 			= Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String CACHE_DIR		 		= ROOT_DIR + "/.wsy";
	/**
	 * Ends in a slash so callers can append a file name directly.
	 */
	public static final String DIR_TEMP		 			= CACHE_DIR + "/temp/";
	
	//----
	public static final int GROUP_TUANDUI	=	0;		//团队
	public static final int GROUP_HAOYOU	=	1;		//号友
	
	
	//PARAMS
	public static final String IT_KEY_IDX				= "IT_KEY_IDX";
	public static final String IT_KEY_TYPE			= "IT_KEY_TYPE";
	public static final String IT_KEY_ARRAY			= "IT_KEY_ARRAY";
	public static final String IT_KEY_ITEM			= "IT_KEY_ITEM";
	public static final String IT_KEY_1			= "IT_KEY_1";
	public static final String IT_KEY_2			= "IT_KEY_2";
	public static final String IT_KEY_3			= "IT_KEY_3";
	public static final String IT_KEY_4			= "IT_KEY_4";
	public static final String IT_KEY_5			= "IT_KEY_5";
	
	public static final String IT_KEY_NAME				= "IT_KEY_NAME";
	public static final String IT_KEY_SEARCH_TYPE		= "IT_KEY_SEARCH_TYPE";
	public static final String IT_KEY_PAGE_TYPE			= "IT_KEY_PAGE_TYPE";		//WEBVIEW PAGE TYPE
	public static final String IT_KEY_RETURN_RESULT_TYPE= "IT_KEY_RETURN_RESULT_TYPE";
	public static final String IT_KEY_FROME_TYPE		= "IT_KEY_FROME_TYPE";
	
	//===============================ANDROID API
	//======PUBLIC API
	public static final String API_JIA_HAOYOU			= SERVER_API + "requestAddMsgFriend";	//添加好友申请
	public static final String API_YONGHU_PINGBI			= SERVER_API + "setMsgFriendBlack";	//用户屏蔽
	public static final String API_TONGXUNLU			= SERVER_API + "getMemberFromPhoneNums";	//通讯录
	public static final String API_YINCANG_SHOUJIHAO_4			= SERVER_API + "setPhoneHidden";	//隐藏手机号
	public static final String API_TOUSU_YONGHU			= SERVER_API + "setUserReport";	//投诉用户
	public static final String API_SHANCHU_PENGYOU		= SERVER_API + "removeMyMsgFriend";	//删除号友
	public static final String API_USER_PORTRAIT			= SERVER_API + "uploadUserPortrait";	//上传用户头像
	public static final String API_UPDATE_USERINFO_ONE		= SERVER_API + "updateUserInfo";	//改变用户某一个信息
	public static final String API_PENGYOUQUN_LIEBIAO		= SERVER_API + "getActionList";	//朋友圈列表
	public static final String API_PENGYOUQUN_TUPIAN_MULTI		= SERVER_API + "uploadMultiImage";	//朋友圈图片上传(多张)
	public static final String API_PENGYOUQUN_TUPIAN_SINGLE		= SERVER_API + "uploadSingleImage";	//朋友圈图片上传(单张)
	public static final String API_PENGYOUQUN_FABU		= SERVER_API + "createAction";	//朋友圈发布
	public static final String API_PENGYOUQUN_ZAN		= SERVER_API + "setActionLike";	//朋友圈赞
	public static final String API_PENGYOUQUN_ACTION_COUNT		= SERVER_API + "getCommentCount";//朋友圈评论条数
	public static final String API_PENGYOUQUN_ACTION		= SERVER_API + "getCommentList";	//朋友圈评论列表
	public static final String API_PENGYOUQUN_XINGQING	= SERVER_API + "getActionInfo";	//朋友圈详情
	public static final String API_PENGYOUQUN_PINGLUN		= SERVER_API + "setActionComment";	//朋友圈评论
	public static final String API_PENGYOUQUN_SHANCHU		= SERVER_API + "removeAction";	//删除朋友圈
	public static final String API_PENGYOUQUN_ACTION_DELETE		= SERVER_API + "deleteActionTemp";	//朋友圈评论删除
	public static final String API_PENGYOUQUN_GEREN	= SERVER_API + "getMyActionList";	//朋友圈(个人)
	public static final String API_TOUSU_QUN				= SERVER_API + "setGroupReport";	//投诉群组
	public static final String API_QUN_JIESAN				= SERVER_API + "dissolveGroup";	//解散群
	public static final String API_QUN_TUICHU				= SERVER_API + "outGroup";	//群退出
	public static final String API_QUN_TOUXIANG				= SERVER_API + "uploadGroupIcon";	//群头像
	public static final String API_QUN_LIEBIAO			= SERVER_API + "getGroupList";	//群列表
	public static final String API_QUN_ZILIAO			= SERVER_API + "getGroupInfo";	//群资料
	public static final String API_QUN_CHENGYUAN_LIEBIAO			= SERVER_API + "getGroupMember";	//群成员列表
	public static final String API_QUN_HAOYOU_CHENGYUAN_TIANJIA			= SERVER_API + "addDelMsgGroupUser";	//号友群成员添加
	public static final String API_QUN_TUANDUI_CHENGYUAN_TIANJIA			= SERVER_API + "addDelGroupUser";	//团队群成员添加/删除
	public static final String API_QUN_MINGCHENG			= SERVER_API + "setGroupName";	//群名称修改
	public static final String API_YONGHU_ZILIAO			= SERVER_API + "getUserInfo";	//用户资料
	public static final String API_HAOYOU_LIEBIAO			= SERVER_API + "getMsgFriendList";	//号友列表
	public static final String API_HAOYOU_SHENQING_LIEBIAO			= SERVER_API + "requestMsgFriendList";	//号友申请列表
	public static final String API_YIPINGBI_HAOYOU			= SERVER_API + "getMsgFriendBlackList";	//号友屏蔽用户列表
	public static final String API_BUKAN_PENGYOUQUAN			= SERVER_API + "getMyActionBlackList";	//不看朋友圈对象
	public static final String API_BEIZHU_SHEZHI			= SERVER_API + "setMsgFriendComment";	//设置备注
	public static final String API_BURANGKAN_PENGYOUQUAN			= SERVER_API + "setShowMeAction";	//不让谁看我的朋友圈
	public static final String API_PINGTAI_ZAIXIAN_STATE			= SERVER_API + "checkAdminKehuTime";	//平台在线状态
	public static final String API_TAB_LIST_INFO			= SERVER_API + "getTabMenuList";	//平台tab信息
	public static final String API_TAB_INFO			= SERVER_API + "getTabMenuInfo";	//平台tab信息
	public static final String API_PINGTAI_PINGJIA			= SERVER_API + "setPlatformZan";	//平台评论
	public static final String API_TUANDUI_QUN_LIEBIAO		= SERVER_API + "getGroupContactList";	//团队群列表
	public static final String API_TUANDUI_LIEBIAO		= SERVER_API + "getFriendList";	//团队用户列表
	public static final String API_YIPINGBI_TUANDAI_HAOYOU			= SERVER_API + "getFriendBlockList";	//团队屏蔽用户列表
	public static final String API_TUANDUI_YONGHU_ZILIAO	= SERVER_API + "getFriendInfo";	//团队群用户资料
	public static final String API_LIAOTIAN_QINGKONG_GROUP	= SERVER_API + "setGroupChatNoAll";	//群聊天记录全部删除
	public static final String API_LIAOTIAN_QINGKONG_FRIEND	= SERVER_API + "setFriendChatNoAll";	//好友聊天记录全部删除
	public static final String API_HAOYOUQUN_CHUANGJIAN	= SERVER_API + "makeMsgGroup";	//号友群创建
	public static final String API_TUANDUI_QUN_SHANCHU	= SERVER_API + "deleteGroupContact";	//团队群删除
	public static final String API_TUANDUI_CHUANGJIAN	= SERVER_API + "makeGroup";	//团队群创建
	public static final String API_HAOYOU_SHENQING_TONGYI	= SERVER_API + "permitAddMsgFriend";	//好友申请同意
	public static final String API_TUANDUI_YONGHU_PINGBI	= SERVER_API + "setBlockFriend";	//团队用户屏蔽
	public static final String API_QUN_GONGGAO	= SERVER_API + "setGroupNews";	//群公告新加
	public static final String API_USER_INFO	= SERVER_API + "setUserInfo";	//设置用户信息
	/**
	 * Same pattern as the other endpoints, with no note in the source on what it is for.
	 */
	public static final String API_GET_MEMBER_BY_PHONE	= SERVER_API + "getMemberByPhone";
	public static final String API_USER_TOUXIANG	= SERVER_API + "uploadUserImage";	//上传用户图像
	public static final String API_IMG_CROP	= SERVER_API + "getCropImage";	//图像裁剪
	public static final String API_SPLASH_GONGGAO	= SERVER_API + "getSplashInfo";	//SPLASH 公告

	
	/**
	 * A value of 5000 milliseconds gives 5 seconds per slide.
	 */
	public static final int SLIDE_CYCLE_S = 5000;		//bannerslide切换时长(ms)

}
