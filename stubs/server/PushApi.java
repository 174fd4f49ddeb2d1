// Stand-in for the app's server (YAChatManage): hands the push SDK stand-in the payloads queued for the user signed in
// with its client id (installId at login). Also the least of the chat message store the pushes point at, each added only
// where no other area has registered that endpoint.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Store.User;

class PushApi {
	static final List<JSONObject> messages = new ArrayList<>();	// friend and group messages (a group one has groupIdx)

	static void register(Map<String, Api> m) {
		Store.RESETS.add(messages::clear);
		m.put("getPushMessage", (p, f) -> {
			String cid = AccountApi.need(p, "clientid");
			JSONArray list = new JSONArray();
			for (User u : Store.users.values())
				if (u.token != null && cid.equals(u.installId)) {
					for (JSONObject payload : Store.pushes.getOrDefault(u.userIdx, new ArrayList<>())) {
						JSONObject o = new JSONObject(true);
						o.put("taskid", "task_" + payload.getString("type"));
						o.put("messageid", String.valueOf(Store.newId()));
						o.put("payload", payload.toJSONString());
						list.add(o);
					}
					Store.pushes.remove(u.userIdx);
				}
			JSONObject o = Api.ok();
			o.put("pushList", list);
			return o;
		});
		m.putIfAbsent("sendMsgFriend", (p, f) -> {
			User u = Store.auth(p);
			User to = user(p.get("receiverIdx"));
			JSONObject msg = message(u, p);
			msg.put("receiverIdx", to.userIdx);
			JSONObject push = push(100, msg);
			push.put("name", u.userName);
			push.put("friendIdx", u.userIdx);
			Store.push(to.userIdx, push);
			return sent(msg);
		});
		// no group members here: the group's pushes come from the groups area
		m.putIfAbsent("sendMsgGroup", (p, f) -> {
			JSONObject msg = message(Store.auth(p), p);
			msg.put("groupIdx", Long.parseLong(AccountApi.need(p, "groupIdx")));
			return sent(msg);
		});
		m.putIfAbsent("getFriendChatInfo", (p, f) -> {
			User u = Store.auth(p);
			JSONObject msg = find(p.get("msgIdx"));
			if (msg.containsKey("groupIdx") || (msg.getLongValue("senderIdx") != u.userIdx && msg.getLongValue("receiverIdx") != u.userIdx))
				throw Api.fail("-2", "消息不存在");
			return info(msg, null);
		});
		m.putIfAbsent("getGroupChatInfo", (p, f) -> {
			Store.auth(p);
			JSONObject msg = find(p.get("msgIdx"));
			if (!String.valueOf(msg.get("groupIdx")).equals(p.get("groupIdx")))
				throw Api.fail("-2", "消息不存在");
			return info(msg, "");
		});
		m.putIfAbsent("setProtectFriend", (p, f) -> {
			User u = Store.auth(p);
			String idx = String.valueOf(user(p.get("friendIdx")).userIdx);
			Set<String> ids = new LinkedHashSet<>(Arrays.asList(u.noFriendIdx.split(",")));
			ids.remove("");
			if (AccountApi.flag(p, "state") == 1)
				ids.add(idx);
			else
				ids.remove(idx);
			u.noFriendIdx = String.join(",", ids);
			return Api.ok();
		});
		m.putIfAbsent("setFriendChatNoAll", (p, f) -> {
			Store.auth(p);
			user(p.get("friendIdx"));
			return Api.ok();
		});
		m.putIfAbsent("setGroupChatNoAll", (p, f) -> {
			Store.auth(p);
			AccountApi.need(p, "groupIdx");
			return Api.ok();
		});
	}

	static User user(String idx) {
		User u = idx == null || !idx.trim().matches("\\d+") ? null : Store.users.get(Long.parseLong(idx.trim()));
		if (u == null)
			throw Api.fail("-2", "用户不存在");
		return u;
	}

	static JSONObject message(User u, Map<String, String> p) {
		JSONObject msg = new JSONObject(true);
		msg.put("msgIdx", Store.newId());
		msg.put("fileType", Integer.parseInt(p.getOrDefault("type", "0").trim()));
		msg.put("senderIdx", u.userIdx);
		msg.put("senderName", u.userName);
		msg.put("msgContent", p.getOrDefault("content", ""));
		msg.put("extra", p.getOrDefault("extra", ""));
		msg.put("msgDate", System.currentTimeMillis());
		msg.put("chatType", Integer.parseInt(p.getOrDefault("chatType", "0").trim()));
		messages.add(msg);
		return msg;
	}

	static JSONObject push(int type, JSONObject msg) {
		JSONObject o = new JSONObject(true);
		o.put("type", type);
		o.put("message", msg.getString("msgContent"));
		o.put("msgIdx", msg.get("msgIdx"));
		o.put("chatType", msg.get("chatType"));
		return o;
	}

	static JSONObject sent(JSONObject msg) {
		JSONObject o = Api.ok();
		o.put("msgIdx", msg.get("msgIdx"));
		o.put("msgDate", msg.get("msgDate"));
		return o;
	}

	static JSONObject find(String msgIdx) {
		for (JSONObject msg : messages)
			if (msg.getString("msgIdx").equals(msgIdx))
				return msg;
		throw Api.fail("-2", "消息不存在");
	}

	static JSONObject info(JSONObject msg, String groupName) {
		JSONObject info = (JSONObject) msg.clone();
		if (groupName != null)
			info.put("groupName", groupName);
		JSONObject o = Api.ok();
		o.put("msgInfo", info);
		return o;
	}
}
