// Stand-in for the app's server (YAChatManage): friend (号友) and team (团队) endpoints, user profiles and reports.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.Store.User;

class FriendApi {
	// my side of a pair: friendship, my remark, my blacklist, hiding my moments, my team block
	static class Side {
		boolean friend;
		String comment = "";
		int black, hideMe, block;
	}

	static class Req {
		long from, to;
		String checkInfo;
		int status;	// 0 waiting, 1 accepted, 3 deleted
	}

	static Map<String, Side> sides;
	static List<Req> requests;
	static List<JSONObject> reports;

	static void register(Map<String, Api> m) {
		Store.RESETS.add(() -> {
			sides = new HashMap<>();
			requests = new ArrayList<>();
			reports = new ArrayList<>();
		});
		m.put("getMsgFriendList", (p, f) -> {
			User me = Store.auth(p);
			return list("list", me, s -> s.friend);
		});
		m.put("requestAddMsgFriend", (p, f) -> {
			User me = Store.auth(p);
			User to = Store.users.get(idx(p, "friendIdx"));
			if (to == null || to == me)
				throw Api.fail("-2", "该用户不存在");
			if (!"41".equals(p.get("platformId")))
				throw Api.fail("-3", "平台号不一样");
			if (side(me, to).friend)
				throw Api.fail("-4", "已经是好友了");
			if (pending(me, to) != null)
				throw Api.fail("-5", "已经发送过请求了");
			Req r = new Req();
			r.from = me.userIdx;
			r.to = to.userIdx;
			r.checkInfo = AccountApi.need(p, "checkInfo");
			requests.add(r);
			Store.push(to.userIdx, push(109, me, to));
			return Api.ok();
		});
		m.put("requestMsgFriendList", (p, f) -> {
			User me = Store.auth(p);
			JSONArray list = new JSONArray();
			for (int i = requests.size() - 1; i >= 0; i--) {
				Req r = requests.get(i);
				if (r.to == me.userIdx && r.status != 3) {
					JSONObject o = brief(Store.users.get(r.from));
					o.put("checkInfo", r.checkInfo);
					o.put("friendStatus", r.status);
					list.add(o);
				}
			}
			return withList("list", list);
		});
		m.put("permitAddMsgFriend", (p, f) -> {
			User me = Store.auth(p);
			User from = Store.users.get(idx(p, "friendIdx"));
			Req r = from == null ? null : pending(from, me);
			if (r == null)
				throw Api.fail("-2", "没有该申请");
			r.status = 1;
			side(me, from).friend = side(from, me).friend = true;
			Store.push(from.userIdx, push(110, me, from));
			return Api.ok();
		});
		m.put("removeMyMsgFriend", (p, f) -> {
			User me = Store.auth(p);
			User other = user(p, "friendIdx");
			side(me, other).friend = side(other, me).friend = false;
			for (Req r : requests)
				if ((r.from == me.userIdx && r.to == other.userIdx) || (r.from == other.userIdx && r.to == me.userIdx))
					r.status = 3;
			return Api.ok();
		});
		// addFriend 1: the user takes no friend requests
		m.put("getMemberByPhone", (p, f) -> {
			Store.auth(p);
			User u = Store.byPhone(AccountApi.need(p, "phoneNum"));
			if (u == null)
				throw Api.fail("-2", "该手机号未注册");
			if (u.addFriend == 1)
				throw Api.fail("-3", "该用户拒绝了添加好友申请");
			JSONObject o = Api.ok();
			o.put("info", brief(u));
			return o;
		});
		// status 1 friend, 0 my request waiting, 3 can be asked
		m.put("getMemberFromPhoneNums", (p, f) -> {
			User me = Store.auth(p);
			JSONArray list = new JSONArray();
			for (Object x : JSON.parseArray(AccountApi.need(p, "phoneNums"))) {
				JSONObject c = (JSONObject) x;
				User u = Store.byPhone(mobile(c.getString("phoneNum")));
				if (u == null || u == me || list.stream().anyMatch(o -> ((JSONObject) o).getLongValue("userIdx") == u.userIdx))
					continue;
				JSONObject o = brief(u);
				o.put("phoneName", c.getString("phoneName"));
				o.put("phoneNum", u.userPhone);
				o.put("status", side(me, u).friend ? 1 : pending(me, u) != null ? 0 : 3);
				list.add(o);
			}
			return withList("list", list);
		});
		m.put("getUserInfo", (p, f) -> {
			User me = Store.auth(p);
			User u = user(p, "targetIdx");
			Side mine = side(me, u), theirs = side(u, me);
			JSONObject o = u.info();
			for (String k : new String[] { "userToken", "installId", "noFriendIdx", "parentPhone", "weixin", "weixinQR", "qrcode" })
				o.remove(k);
			o.put("isMsgFriend", mine.friend ? 1 : 0);
			o.put("friendComment", mine.comment);
			o.put("isBlack", mine.black);
			o.put("isShowMe", mine.hideMe);
			o.put("meShowTa", theirs.hideMe);
			o.put("isShowAction", u.showAction == 1 ? 0 : 1);	// 1: strangers may not see the moments
			JSONObject r = Api.ok();
			r.put("info", o);
			return r;
		});
		m.put("setMsgFriendComment", (p, f) -> {
			User me = Store.auth(p);
			side(me, user(p, "friendIdx")).comment = p.getOrDefault("comment", "").trim();
			return Api.ok();
		});
		m.put("setMsgFriendBlack", (p, f) -> {
			User me = Store.auth(p);
			side(me, user(p, "friendIdx")).black = AccountApi.flag(p, "isBlack");
			return Api.ok();
		});
		m.put("getMsgFriendBlackList", (p, f) -> list("list", Store.auth(p), s -> s.black == 1));
		m.put("setShowMeAction", (p, f) -> {
			User me = Store.auth(p);
			side(me, user(p, "friendIdx")).hideMe = AccountApi.flag(p, "isShowMe");
			return Api.ok();
		});
		m.put("getMyActionBlackList", (p, f) -> list("list", Store.auth(p), s -> s.hideMe == 1));
		// the team: the people I referred, and my referrer as patInfo
		m.put("getFriendList", (p, f) -> {
			User me = Store.auth(p);
			JSONArray list = new JSONArray();
			for (User u : Store.users.values())
				if (u.parentIdx == me.userIdx)
					list.add(brief(u));
			JSONObject o = withList("friendList", list);
			User parent = Store.users.get(me.parentIdx);
			if (parent != null)
				o.put("patInfo", brief(parent));
			return o;
		});
		m.put("getFriendInfo", (p, f) -> {
			User me = Store.auth(p);
			User u = user(p, "friendIdx");
			JSONObject o = brief(u);
			o.put("userImages", u.userImages);
			o.put("content", u.userSign);
			o.put("isBlock", side(me, u).block);
			JSONObject r = Api.ok();
			r.put("info", o);
			return r;
		});
		m.put("setBlockFriend", (p, f) -> {
			User me = Store.auth(p);
			side(me, user(p, "friendIdx")).block = AccountApi.flag(p, "state");
			return Api.ok();
		});
		m.put("getFriendBlockList", (p, f) -> list("list", Store.auth(p), s -> s.block == 1));
		m.put("setUserReport", (p, f) -> {
			User me = Store.auth(p);
			User u = user(p, "friendIdx");
			if (reports.stream().anyMatch(r -> r.getLongValue("userIdx") == me.userIdx && r.getLongValue("friendIdx") == u.userIdx))
				throw Api.fail("-2", "您已经投诉过该用户");
			JSONObject r = new JSONObject(true);
			r.put("userIdx", me.userIdx);
			r.put("friendIdx", u.userIdx);
			r.put("content", AccountApi.need(p, "content"));
			reports.add(r);
			return Api.ok();
		});
	}

	static Side side(User me, User other) {
		return sides.computeIfAbsent(me.userIdx + ":" + other.userIdx, k -> new Side());
	}

	// me has other on my blacklist (setMsgFriendBlack) or blocked as a team member (setBlockFriend)
	static boolean blocks(User me, User other) {
		Side s = sides.get(me.userIdx + ":" + other.userIdx);
		return s != null && (s.black == 1 || s.block == 1);
	}

	static Req pending(User from, User to) {
		for (Req r : requests)
			if (r.from == from.userIdx && r.to == to.userIdx && r.status == 0)
				return r;
		return null;
	}

	static long idx(Map<String, String> p, String key) {
		return Long.parseLong(AccountApi.need(p, key));
	}

	static User user(Map<String, String> p, String key) {
		User u = Store.users.get(idx(p, key));
		if (u == null)
			throw Api.fail("-2", "该用户不存在");
		return u;
	}

	// a contacts-book number as a plain mainland mobile number: digits only, without the 86 / 0086 prefix
	static String mobile(String s) {
		String d = s == null ? "" : s.replaceAll("\\D", "");
		return d.length() > 11 && d.matches("(00)?861\\d{10}") ? d.substring(d.length() - 11) : d;
	}

	// a FriendItem row; title is my remark for the user
	static JSONObject brief(User u) {
		JSONObject o = new JSONObject(true);
		o.put("userIdx", u.userIdx);
		o.put("userName", u.userName);
		o.put("userPhone", u.userPhone);
		o.put("userSign", u.userSign);
		o.put("title", "");
		return o;
	}

	static JSONObject list(String key, User me, java.util.function.Predicate<Side> which) {
		JSONArray list = new JSONArray();
		for (User u : Store.users.values()) {
			Side s = sides.get(me.userIdx + ":" + u.userIdx);
			if (s != null && which.test(s)) {
				JSONObject o = brief(u);
				o.put("title", s.comment);
				list.add(o);
			}
		}
		return withList(key, list);
	}

	static JSONObject withList(String key, JSONArray list) {
		JSONObject o = Api.ok();
		o.put(key, list);
		return o;
	}

	static JSONObject push(int type, User from, User to) {
		JSONObject o = new JSONObject(true);
		o.put("type", type);
		o.put("platformId", "41");
		o.put("userIdx", from.userIdx);
		o.put("userName", from.userName);
		o.put("friendIdx", to.userIdx);
		return o;
	}
}
