/*
 * Sends requests to a chat and shop server's client API and reports each outcome to a caller's
 * Android Handler as a Message. A caller makes an instance, optionally fills param1 to param4 and
 * relIdx, then calls post (or get/getWithHeader). post turns the numeric request code into an
 * endpoint name, signs the parameters with a double MD5 digest, and either posts them through one
 * shared static AsyncHttpClient or, for upload codes, passes control to HttpFileUpload. Every
 * success or failure path ends in gotoHandler, which packs the request code, a result state and
 * the response text into a Bundle. Static helpers build portrait, photo, media and thumbnail URLs
 * from the same server base.
 */
package org.selrivo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elvorio.sqms.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.http.Header;

/**
 * Each instance keeps its request state (handler, code, params) in fields that the asynchronous
 * callbacks read later. Starting a second request on the same instance before the first reply
 * arrives makes the first reply report the second request's code and go to the second handler.
 */
public class MyHttpConnection {
	/**
	 * One client serves every instance, so settings applied in post (timeout, user agent) stay in
	 * effect for later get calls too. The two ints are the ports used for plain and secure
	 * connections.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	/**
	 * Only the value 1 turns on the Log.w traces of URLs, posted params and raw responses. Any
	 * other value keeps them silent.
	 */
	public static int isDebug = 0;
	public static String file_cache_path = "";
	public static final String EMOJI_PATH = "images/large/";
	public static final String server_url = "http://www.shop-server.example:8080/";
	/**
	 * The bases nest: server_api_url is server_url + "YAChatManage/clientAPI/", and
	 * server_resource_url is server_url + "YAChatManage/resources/". getAbsoluteUrl and every URL
	 * helper below build on these.
	 */
	public static final String server_base_url = server_url+"YAChatManage/";
	public static final String server_api_url = server_base_url+"clientAPI/";
	public static final String server_resource_url = server_base_url+"resources/";
	//微信分销地址
	public static final String wechat_url = "http://www.shop-server.example/weixinpl/common_shop/jiushop/forward.php";
	//地址信息查询地址
	public static final String geocoder_url = "http://api.map.baidu.com/geocoder?output=json&key=YOUR_BAIDU_MAP_KEY&location=";
	public static final String version = "2.0";
	public static final String platformId = "41";
	public static final String link_url = "http://www.shop-server.example/weixinpl/mshop/";
	/**
	 * These are the values stored under "state" in the Bundle. 0 carries the response body. 1
	 * means the HTTP call failed and content is empty. 2 means a precondition failed before
	 * anything was sent (no context, or no local upload file).
	 */
	public static final int NET_RESULT_OK = 0;
	public static final int NET_RESULT_ERROR_SERVER = 1;
	public static final int NET_RESULT_ERROR_CONTENT = 2;
	/**
	 * Both are static, so they are shared by all instances and overwritten by every get,
	 * getWithHeader or post. myglobal is cast from the application context and must be set before
	 * HttpFileUpload reads myglobal.user.
	 */
	static Context mContext = null;
	static MyGlobal myglobal = null;
	long startTime, endTime;
	Handler mHandler = null;
	/**
	 * The caller's request code, echoed back as "type" so one Handler can tell replies apart.
	 */
	int req_type = 0;
	int retryCount = 0;
	public boolean bRefresh = false;
	/**
	 * post reads only param1 to param4, and only for upload codes. They are passed in order as
	 * file path, new file name (the group index for group icons), file type, and the isGroup flag.
	 * They must be set before post is called.
	 */
	public String param1 = "", param2 = "", param3 = "", param4 = "",
			param5 = "";
	/**
	 * Echoed back under "relIdx" with every result. It starts as "", so the key is present unless
	 * a caller sets it to null.
	 */
	public String relIdx = "";
	RequestParams mParams = null;
	Header[] headers = null;
	MyHttpConnection mCon = null;

	// for return handler
	// 基本操作
	static public final int loginUser = 1;// 登录
	static public final int sendSMS = 2;// 发送短信
	static public final int registerUser = 3;// 注册
	static public final int findUserPass = 4;// 找回密码
	static public final int resetUserPass = 5;// 重置密码
	static public final int getLastNewsList = 6;// 获取前extNum条主界面信息列表
	static public final int getFriendChatList = 7;// 获取提前extNum条短聊天信息列表
	static public final int uploadMsgFile = 8;// 上传聊天文件
	static public final int sendMsgFriend = 9;// 发送短聊天文件
	static public final int setProtectFriend = 10;// 设置好友消息免打扰状态
	static public final int getFriendChatInfo = 11;// 获取闪信聊天信息
	static public final int getGroupChatList = 12;// 获取详细公众号聊天列表
	static public final int sendMsgGroup = 13;// 发送群聊天文件
	static public final int UploadChatVideo = 14;// 上传聊天视频
	static public final int uploadVideoThumb = 15;// 上传视频截图
	static public final int getGroupChatInfo = 16;// 获取公众号聊天信息
	static public final int getPlatformMsgInfo = 17;// 获取平台消息信息
	static public final int getGroupInfo = 18;// 获取群信息
	static public final int setFriendChatNoAll = 19;// 消息免打扰状态
	static public final int getFriendInfo = 20;// 获取好友信息
	static public final int setFriendComment = 21;// 设置群内好友备注
	static public final int setFriendChatNoTake = 22;// 设置闪信浮动提醒
	static public final int setGroupChatNoTake = 23;// 设置群消息入口状态
	static public final int setGroupChatNoAll = 24;// 消息免打扰状态
	static public final int setGroupComment = 25;// 设置自己群内名称
	static public final int getFriendList = 26;// 获取用户通讯录好友列表
	static public final int getGroupContactList = 27;// 获取用户通讯录群列表
	static public final int makeGroup = 28;// 创建群
	static public final int getGroupMember = 29;// 获取群成员列表
	static public final int addGroupUser = 30;// 添加群成员
	static public final int delGroupUser = 31;// 删除群成员
	static public final int deleteGroupContact = 32;// 删除通讯录群
	static public final int addGroupToContact = 33;// 添加群到通讯录
	static public final int getMsgPlatformList = 34;// 获取平台消息列表
	static public final int getMenuList = 35;// 获取平台目录列表
	static public final int getNewsInfo = 36;// 获取发现详细信息
	static public final int sendMsgPlatform = 37;// 发送平台文件
	static public final int setPlatformChatNoTake = 38;// 设置平台消息提醒
	static public final int setPlatformChatNoAll = 39;// 消息免打扰状态
	static public final int setUserInfo = 40;// 设置我的信息
	static public final int uploadUserImage = 41;// 上传用户头像
	static public final int getUserAddressList = 42;// 获取用户地址列表
	static public final int addUserAddress = 43;// 添加用户地址
	static public final int editUserAddress = 44;// 修改用户地址
	static public final int setUserAddressDefault = 45;// 设置默认地址
	static public final int deleteUserAddress = 46;// 删除用户地址
	static public final int checkVersion = 47;// 获取最新App信息
	static public final int changeUserPhone = 48;// 修改用户手机号
	static public final int getHelpList = 49;// 获取帮助列表
	static public final int sendFeedback = 50;// 提交意见反馈
	static public final int logoutUser = 51;// 退出登录
	static public final int logoutUser2 = 52;// 退出登录2
	static public final int getFriendChatListMore = 53;// 获取更多的前extNum条短聊天信息列表
	static public final int getGroupChatListMore = 54;// 获取更多的详细公众号聊天列表
	static public final int getMsgPlatformListMore = 55;// 获取平台消息列表
	static public final int getNewsInfo2 = 56;// 获取发现详细信息(修改成二级显示样式)
	static public final int setPhoneHidden = 57;// 隐藏手机号
	static public final int uploadGroupIcon = 58;// 上传群头像
	static public final int outGroup = 59;// 退出群
	static public final int dissolveGroup = 60;// 解散群
	static public final int setBlockFriend = 61;// 黑名单设置
	static public final int checkBlockFriend = 62;// 黑名单检查
	static public final int setUserReport = 63;// 投诉
	static public final int getConstantList = 301;// 获取字典信息列表
	static public final int uploadUserPortrait = 302;// 上传用户头像
	static public final int getMsgFriendBlackList = 303;// 获取消息好友黑名单列表
	static public final int setMsgFriendBlack = 304;// 设置消息好友黑名单
	static public final int getHotNewsList = 305;// 获取热点信息列表
	static public final int makeMsgGroup = 281;//创建消息群

	static public final int requestAddMsgFriend = 101;// 请求添加消息好友
	static public final int getMemberByPhone = 102;// 通过手机号搜索成员
	static public final int requestMsgFriendList = 103;// 获取好友添加请求列表
	static public final int permitAddMsgFriend = 104;// 处理(允许/拒绝)添加好友请求
	static public final int getMsgFriendList = 261;// 获取通讯录好友列表
	static public final int getMemberFromPhoneNums = 105;// 多手机号搜索成员
	/**
	 * These share the same int space as the request codes but have no case in post's switch.
	 */
	public static final int PasteRefresh = 500;// 黏贴专用刷新信息
	public static final int ShowActionMenu = 501;// 显示内容操作菜单
	public static final int CloseChatWindow = 502;// 关闭闪信聊天窗口
	public static final int UploadChatVideoStart = 600;// 上传聊天视频开始
	public static final int UploadChatVideoProgress = 601;// 上传聊天视频（进度条）
	public static final int UploadChatVideoCancel = 602;// 上传聊天视频取消

	/**
	 * Stores the request state as post does, then sends a GET with the supplied headers. It adds
	 * no ya_sign parameter and does no endpoint lookup. The body is forwarded with state 0, and
	 * any failure with state 1 and empty content.
	 */
	public void getWithHeader(Context context, int flag, RequestParams params,
			Handler handler, Header[] headers) {
		mContext = context;
		req_type = flag;
		mHandler = handler;
		mParams = params;
		mCon = this;
		this.headers = headers;
		myglobal = (MyGlobal) mContext.getApplicationContext();
		String full_url = "";
		if (isDebug == 1)
			Log.w("<HTTP>", "full_url(GET)" + full_url);
		client.get(mContext, full_url, headers, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// new String(byte[]) decodes with the platform default charset, which is
						// UTF-8 on Android.
						String response = new String(responseBody);
						if (isDebug == 1)
							Log.w("<HTTP>", "req_type:" + req_type);
						if (isDebug == 1)
							Log.w("<HTTP>", "response:" + response);
						gotoHandler(NET_RESULT_OK, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						gotoHandler(NET_RESULT_ERROR_SERVER, "");
					}
				});
	}

	/**
	 * Same flow as getWithHeader, but with no extra headers and no context passed to client.get.
	 */
	public void get(Context context, int flag, RequestParams params,
			Handler handler) {
		mContext = context;
		req_type = flag;
		mHandler = handler;
		mParams = params;
		mCon = this;
		myglobal = (MyGlobal) mContext.getApplicationContext();
		String full_url = "";
		client.get(full_url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				if (isDebug == 1)
					Log.w("<HTTP>", "req_type:" + req_type);
				if (isDebug == 1)
					Log.w("<HTTP>", "response:" + response);
				gotoHandler(NET_RESULT_OK, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				gotoHandler(NET_RESULT_ERROR_SERVER, "");
			}
		});
	}

	/**
	 * 附带relIdx的请求, relIdx会随结果一起返回给handler
	 * 
	 * @param params
	 * @param currentIdx
	 */
	public void post(Context context, int flag, RequestParams params,
			Handler handler, String currentIdx) {
		// Set before delegating, so gotoHandler adds it to this request's message. post never
		// clears it, so later requests on the same instance keep reporting it unless the caller
		// changes it.
		this.relIdx = currentIdx;
		post(context, flag, params, handler);
	}

	/**
	 * Runs in a fixed order: store the state, check the context, sign the params, resolve the URL,
	 * then send. Upload codes leave the switch early and never reach the shared client.
	 */
	public void post(Context context, int flag, RequestParams _params,
			Handler handler) {
		mContext = context;
		req_type = flag;
		mHandler = handler;
		// A null argument is replaced with an empty RequestParams so put("ya_sign") below has an
		// object to write to. mParams holds that same object.
		RequestParams params = _params;
		if (params == null)
			params = new RequestParams();
		mParams = params;
		mCon = this;
		// mContext was just assigned from the argument, so this catches a null context. It reports
		// state 2 before getApplicationContext could be called on null.
		if (mContext == null) {
			gotoHandler(NET_RESULT_ERROR_CONTENT, "");
			return;
		}
		String full_url = "";
		myglobal = (MyGlobal) mContext.getApplicationContext();
		final String KEY = "ya_lock_key";
		// 签名使用调用方传入的原始参数
		String source = MyUtil.getMD5(Utils.getRequestParamValueList(_params));
		String result = MyUtil.getMD5(source + KEY);
		params.put("ya_sign", result);
		// Picks the endpoint name for the code. For example, flag 7 gives server_api_url +
		// "getFriendChatList". Flags 30 and 31 both give server_api_url + "addDelGroupUser".
		switch (flag) {
		case 1:
			full_url = getAbsoluteUrl(1, "loginUser");
			break;
		case 2:
			full_url = getAbsoluteUrl(1, "sendSMS");
			break;
		case 3:
			full_url = getAbsoluteUrl(1, "registerUser");
			break;
		case 4:
			full_url = getAbsoluteUrl(1, "findUserPass");
			break;
		case 5:
			full_url = getAbsoluteUrl(1, "resetUserPass");
			break;
		case 6:
			full_url = getAbsoluteUrl(1, "getLastNewsList");
			break;
		case 7:
			full_url = getAbsoluteUrl(1, "getFriendChatList");
			break;
		case 9:
			full_url = getAbsoluteUrl(1, "sendMsgFriend");
			break;
		case 10:
			full_url = getAbsoluteUrl(1, "setProtectFriend");
			break;
		case 11:
			full_url = getAbsoluteUrl(1, "getFriendChatInfo");
			break;
		case 12:
			full_url = getAbsoluteUrl(1, "getGroupChatList");
			break;
		case 13:
			full_url = getAbsoluteUrl(1, "sendMsgGroup");
			break;
		case 16:
			full_url = getAbsoluteUrl(1, "getGroupChatInfo");
			break;
		case 17:
			full_url = getAbsoluteUrl(1, "getPlatformMsgInfo");
			break;
		case 18:
			full_url = getAbsoluteUrl(1, "getGroupInfo");
			break;
		case 19:
			full_url = getAbsoluteUrl(1, "setFriendChatNoAll");
			break;
		case 20:
			full_url = getAbsoluteUrl(1, "getFriendInfo");
			break;
		case 21:
			full_url = getAbsoluteUrl(1, "setFriendComment");
			break;
		case 22:
			full_url = getAbsoluteUrl(1, "setFriendChatNoTake");
			break;
		case 23:
			full_url = getAbsoluteUrl(1, "setGroupChatNoTake");
			break;
		case 24:
			full_url = getAbsoluteUrl(1, "setGroupChatNoAll");
			break;
		case 25:
			full_url = getAbsoluteUrl(1, "setGroupComment");
			break;
		case 26:
			full_url = getAbsoluteUrl(1, "getFriendList");
			break;
		case 27:
			full_url = getAbsoluteUrl(1, "getGroupContactList");
			break;
		case 28:
			full_url = getAbsoluteUrl(1, "makeGroup");
			break;
		case 29:
			full_url = getAbsoluteUrl(1, "getGroupMember");
			break;
		case 30:
			full_url = getAbsoluteUrl(1, "addDelGroupUser");
			break;
		case 31:
			full_url = getAbsoluteUrl(1, "addDelGroupUser");
			break;
		case 32:
			full_url = getAbsoluteUrl(1, "deleteGroupContact");
			break;
		case 33:
			full_url = getAbsoluteUrl(1, "addGroupToContact");
			break;
		case 34:
			full_url = getAbsoluteUrl(1, "getMsgPlatformList");
			break;
		case 35:
			full_url = getAbsoluteUrl(1, "getMenuList");
			break;
		case 36:
			full_url = getAbsoluteUrl(1, "getNewsInfo");
			break;
		case 37:
			full_url = getAbsoluteUrl(1, "sendMsgPlatform");
			break;
		case 38:
			full_url = getAbsoluteUrl(1, "setPlatformChatNoTake");
			break;
		case 39:
			full_url = getAbsoluteUrl(1, "setPlatformChatNoAll");
			break;
		case 40:
			full_url = getAbsoluteUrl(1, "setUserInfo");
			break;
		case 42:
			full_url = getAbsoluteUrl(1, "getUserAddressList");
			break;
		case 43:
			full_url = getAbsoluteUrl(1, "addUserAddress");
			break;
		case 44:
			full_url = getAbsoluteUrl(1, "editUserAddress");
			break;
		case 45:
			full_url = getAbsoluteUrl(1, "setUserAddressDefault");
			break;
		case 46:
			full_url = getAbsoluteUrl(1, "deleteUserAddress");
			break;
		case 47:
			full_url = getAbsoluteUrl(1, "checkVersion");
			break;
		case 48:
			full_url = getAbsoluteUrl(1, "changeUserPhone");
			break;
		case 49:
			full_url = getAbsoluteUrl(1, "getHelpList");
			break;
		case 50:
			full_url = getAbsoluteUrl(1, "sendFeedback");
			break;
		case 51:
			full_url = getAbsoluteUrl(1, "logoutUser");
			break;
		case 52:
			full_url = getAbsoluteUrl(1, "logoutUser");
			break;
		case 53:// 获取更多的前extNum条短聊天信息列表
			full_url = getAbsoluteUrl(1, "getFriendChatListMore");
			break;
		case 54:// 获取更多的详细公众号聊天列表
			full_url = getAbsoluteUrl(1, "getGroupChatListMore");
			break;
		case 55:// 获取平台消息列表
			full_url = getAbsoluteUrl(1, "getMsgPlatformListMore");
			break;
		case 56:// 获取发现详细信息(修改成二级显示样式)
			full_url = getAbsoluteUrl(1, "getNewsInfo");
			break;
		case 57:// 隐藏手机号
			full_url = getAbsoluteUrl(1, "setPhoneHidden");
			break;
		case 59:// 退出群
			full_url = getAbsoluteUrl(1, "outGroup");
			break;
		case 60:// 解散群
			full_url = getAbsoluteUrl(1, "dissolveGroup");
			break;
		case 61:// 黑名单设置
			full_url = getAbsoluteUrl(1, "setBlockFriend");
			break;
		case 62:// 黑名单检查
			full_url = getAbsoluteUrl(1, "checkBlockFriend");
			break;
		case 63:// 投诉
			full_url = getAbsoluteUrl(1, "setUserReport");
			break;
		case 301:// 获取字典信息列表
			full_url = getAbsoluteUrl(1, "getConstantList");
			break;
		case 303:// 获取消息好友黑名单列表
			full_url = getAbsoluteUrl(1, "getMsgFriendBlackList");
			break;
		case 304:// 设置消息好友黑名单
			full_url = getAbsoluteUrl(1, "setMsgFriendBlack");
			break;
		case 305:// 获取热点信息列表
			full_url = getAbsoluteUrl(1, "getHotNewsList");
			break;
		case 101:// 请求添加消息好友
			full_url = getAbsoluteUrl(1, "requestAddMsgFriend");
			break;
		case 102:// 通过手机号搜索成员
			full_url = getAbsoluteUrl(1, "getMemberByPhone");
			break;
		case 103:// 获取好友添加请求列表
			full_url = getAbsoluteUrl(1, "requestMsgFriendList");
			break;
		case 104:// 处理(允许/拒绝)添加好友请求
			full_url = getAbsoluteUrl(1, "permitAddMsgFriend");
			break;
		case 261:// 获取通讯录好友列表
			full_url = getAbsoluteUrl(1, "getMsgFriendList");
			break;
		case 105:// 多手机号搜索成员
			full_url = getAbsoluteUrl(1, "getMemberFromPhoneNums");
			break;
		case 281:// 创建消息群
			full_url = getAbsoluteUrl(1, "makeMsgGroup");
			break;
		// Upload codes return straight after HttpFileUpload. It builds its own RequestParams, so
		// the signed params, including ya_sign, are not sent with uploads. uploadVideoThumb and
		// uploadMsgFile post to the same uploadMsgFile endpoint.
		case uploadUserPortrait:// 上传用户头像
			HttpFileUpload(getAbsoluteUrl(1, "uploadUserPortrait"), param1,
					param2, param3, param4);
			return;
		case uploadVideoThumb:// 视频截图单独上传
			HttpFileUpload(getAbsoluteUrl(1, "uploadMsgFile"), param1, param2,
					param3, param4);
			return;
		case uploadMsgFile:// 消息文件上传
			HttpFileUpload(getAbsoluteUrl(1, "uploadMsgFile"), param1, param2,
					param3, param4);
			return;
		case uploadUserImage:// 上传用户头像
			HttpFileUpload(getAbsoluteUrl(1, "uploadUserImage"), param1,
					param2, param3, param4);
			return;
		case uploadGroupIcon:// 上传群头像
			HttpFileUpload(getAbsoluteUrl(1, "uploadGroupIcon"), param1,
					param2, param3, param4);
			return;
		}
		if (isDebug == 1)
			Log.w("<HTTP>", "full_url:" + full_url);
		if (isDebug == 1)
			Log.w("<HTTP>", "post_params:" + params.toString());
		// The 30000 ms timeout and the user agent are set on the shared static client, so they
		// also apply to get and getWithHeader calls made afterwards.
		client.setTimeout(30000);
		client.setUserAgent("weisanyun");
		// The library calls exactly one of onFailure or onSuccess, and each calls gotoHandler
		// once, so the Handler gets a single message per request.
		client.post(full_url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				gotoHandler(NET_RESULT_ERROR_SERVER, "");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				if (isDebug == 1)
					Log.w("<HTTP>", "req_type:" + req_type);
				if (isDebug == 1)
					Log.w("<HTTP>", "response:" + response);
				gotoHandler(NET_RESULT_OK, response);
			}
		});
	}

	/**
	 * 
	 * @param actionUrl
	 *            上传地址
	 * @param filePath
	 *            文件路径
	 * @param newFileName
	 *            文件名称(上传群头像时为群编号)
	 * @param fileType
	 *            上传类型
	 * @param isGroup
	 *            是否群消息
	 */
	private void HttpFileUpload(String actionUrl, String filePath,
			String newFileName, String fileType, String isGroup) {
		// Sends nothing and reports state 2 when the path is null or empty, or when
		// MyUtil.checkAlreadyDowned says the file is not available locally.
		if (filePath == null || filePath.equals("")
				|| !MyUtil.checkAlreadyDowned(filePath)) {
			gotoHandler(NET_RESULT_ERROR_CONTENT, "");
			return;
		}
		File uploadFile = new File(filePath);
		RequestParams params = new RequestParams();
		try {
			// Adding an InputStream under "file" makes RequestParams send the body as multipart
			// form data, with the stream read during the upload.
			FileInputStream mFileInputStream = new FileInputStream(uploadFile);
			params.put("file", mFileInputStream);
			// The extra fields depend on the request code. Message files and video thumbs send
			// fileName, fileType, isGroup and the user's index. Profile and portrait uploads send
			// the user token, the install id from secure preferences and the type. Group icons
			// send the token, the install id, and newFileName as groupIdx. These branches read
			// myglobal.user, which post's cast must already have set.
			if (req_type == uploadMsgFile || req_type == uploadVideoThumb) {
				params.put("fileName", newFileName);
				params.put("fileType", fileType);
				params.put("isGroup", isGroup);
				params.put("actionIndex", myglobal.user.getUserIdx() + "");
			} else if (req_type == uploadUserImage) {
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId",
						MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("type", fileType);
			} else if (req_type == uploadGroupIcon) {
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId",
						MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("groupIdx", newFileName);
			} else if (req_type == uploadUserPortrait) {
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId",
						MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("type", fileType);
			}
			// A new client is made per upload instead of the shared one, so the 30-second timeout
			// set in post does not apply here. The library's default timeout is used.
			AsyncHttpClient upload_client = new AsyncHttpClient();
			upload_client.setUserAgent("weisanyun");
			upload_client.post(actionUrl, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							gotoHandler(NET_RESULT_ERROR_SERVER, "");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String response = new String(responseBody);
							if (isDebug == 1)
								Log.w("<HTTP>", "req_type:" + req_type);
							if (isDebug == 1)
								Log.w("<HTTP>", "response:" + response);
							gotoHandler(NET_RESULT_OK, response);
						}
					});
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Only sign 1 produces a URL. Any other value returns "". Example: getAbsoluteUrl(1,
	 * "sendSMS") gives server_api_url + "sendSMS".
	 */
	public static String getAbsoluteUrl(int sign, String relativeUrl) {
		String result = "";
		if (sign == 1) {
			result = server_api_url + relativeUrl;
		}
		return result;
	}

	/**
	 * 
	 * @param targetIdx
	 *            获取的ID
	 * @param type
	 *            ID的类型(0为用户, 其他为群)
	 * @param refresh
	 *            是否刷新
	 * @param width
	 * @param height
	 * @return
	 */
	public static String getPortraitURL(long targetIdx, int type,
			boolean refresh, int width, int height) {
		// Type 0 builds the user path uploads/user/<id>/photo.png. Any other type builds a group
		// path grouped into folders by id % 1000, e.g. id 123456 gives
		// uploads/group456/group123456.png. With refresh, the ts query gets
		// MyUtil.getTodayTimestamp(), so the URL changes whenever that value changes. Without
		// refresh, ts is left empty. width and height do not affect the result.
		String imageUrl = "";
		long today = MyUtil.getTodayTimestamp();
		if (type == 0)
			imageUrl = server_resource_url + "uploads/user/" + targetIdx
					+ "/" + "photo.png?ts=" + (refresh ? today : "");
		else
			imageUrl = server_resource_url + "uploads/group"
					+ (targetIdx % 1000) + "/group" + targetIdx + ".png?ts="
					+ (refresh ? today : "");
		return imageUrl;
	}

	/**
	 * 原图头像专用
	 * 
	 * @param targetIdx
	 * @param type
	 * @param refresh
	 * @param width
	 * @param height
	 * @return
	 */
	public static String getLargePortraitURL(long targetIdx, int type,
			boolean refresh, int width, int height) {
		// Same as getPortraitURL except the user file is photo_raw.png. The group path is
		// identical to the one getPortraitURL builds.
		String imageUrl = "";
		long today = MyUtil.getTodayTimestamp();
		if (type == 0)
			imageUrl = server_resource_url + "uploads/user/" + targetIdx
					+ "/" + "photo_raw.png?ts=" + (refresh ? today : "");
		else
			imageUrl = server_resource_url + "uploads/group"
					+ (targetIdx % 1000) + "/group" + targetIdx + ".png?ts="
					+ (refresh ? today : "");
		return imageUrl;
	}

	public static String getPhotoURL(String pathName, int mWidth, int mHeight) {
		String imageUrl = "";
		// When both sizes are 0, the raw variant is used: "a/b.jpg" becomes server_resource_url +
		// "a/b_raw.jpg". If getRawImagePath returns "", only the base URL is left. Any non-zero
		// size returns the plain path, and the sizes never appear in the URL.
		if (mWidth == 0 && mHeight == 0)
			imageUrl = server_resource_url + getRawImagePath(pathName);
		else
			imageUrl = server_resource_url + pathName;
		return imageUrl;
	}

	public static String getImageURL(String pathName) {
		String imageUrl = "";
		imageUrl = server_resource_url + pathName;
		return imageUrl;
	}

	public static String getMediaURL(String pathName) {
		String mediaUrl = "";
		mediaUrl = server_resource_url + pathName;
		return mediaUrl;
	}

	/**
	 * 获取视频缩略图
	 * 
	 * @param videoPath
	 * @param width
	 * @param height
	 * @return
	 */
	public static String getVideoThumbnailURL(String videoPath, int width,
			int height) {
		String fileUrl = "";
		// Blank input returns "".
		if (videoPath == null || videoPath.trim().length() == 0) {
			return fileUrl;
		}
		// Uses the last dot in the whole path. A dot at index 0 or no dot at all (dotPosition < 1)
		// returns "". Example: "video/clip.mp4" gives server_resource_url + "video/clip.jpg".
		int dotPosition = videoPath.lastIndexOf(".");
		if (dotPosition < 1) {
			return fileUrl;
		}
		fileUrl = server_resource_url
				+ (videoPath.substring(0, dotPosition) + ".jpg");
		return fileUrl;
	}

	/**
	 * 加入获取高清晰头像
	 * 
	 * @param imagePath
	 * @return
	 */
	public static String getRawImagePath(String imagePath) {
		// Inserts "_raw" before the last extension: "uploads/p.png" becomes "uploads/p_raw.png". A
		// blank path, or one with no dot past index 0, returns "".
		String fileUrl = "";
		if (imagePath == null || imagePath.trim().length() == 0) {
			return fileUrl;
		}
		int dotPosition = imagePath.lastIndexOf(".");
		if (dotPosition < 1) {
			return fileUrl;
		}
		fileUrl = imagePath.substring(0, dotPosition) + "_raw"
				+ imagePath.substring(dotPosition);
		return fileUrl;
	}

	/**
	 * 根据视频路径获得视频的缩略图
	 * 
	 * @param videoPath
	 * @return
	 */
	public static String getLocalVideoThumbnail(String videoPath) {
		// Same extension swap as getVideoThumbnailURL but with no server prefix, giving a local
		// path: "/sd/v/a.mp4" becomes "/sd/v/a.jpg".
		String fileUrl = "";
		if (videoPath == null || videoPath.trim().length() == 0) {
			return fileUrl;
		}
		int dotPosition = videoPath.lastIndexOf(".");
		if (dotPosition < 1) {
			return fileUrl;
		}
		fileUrl = (videoPath.substring(0, dotPosition) + ".jpg");
		return fileUrl;
	}

	/**
	 * Reports to the Handler stored by the last get or post on this instance. With no handler the
	 * result is dropped. The Bundle always carries "type" (request code), "state" (the NET_RESULT
	 * value) and "content". "relIdx" is added only when non-null. sendMessage queues the message,
	 * so the Handler processes it on its own looper thread, not on the network callback.
	 */
	private void gotoHandler(int type, String content) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("type", req_type);
			data.putInt("state", type);
			data.putString("content", content);
			if (this.relIdx != null) {
				data.putString("relIdx", relIdx);
			}
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
}
