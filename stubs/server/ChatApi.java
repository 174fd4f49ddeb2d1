// Stand-in for the app's server (YAChatManage): one-to-one and group chat messages and chat file uploads.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import server.Store.User;

public class ChatApi {
	static final int PAGE = 20;
	static List<JSONObject> friendMsgs, groupMsgs;	// ascending msgIdx
	static Map<String, Long> clearedAt;	// "userIdx/friendIdx" -> time the user cleared that friend chat
	static Map<String, String> lastVideo;	// uploader dir + client base name -> stored video path without extension
	static Set<Long> withheld;	// msgIdx of one-to-one messages kept from their receiver, who blocks the sender

	static void register(Map<String, Api> m) {
		Store.RESETS.add(() -> {
			friendMsgs = new ArrayList<>();
			groupMsgs = new ArrayList<>();
			clearedAt = new HashMap<>();
			lastVideo = new HashMap<>();
			withheld = new HashSet<>();
		});
		m.put("getFriendChatList", (p, f) -> newer(friendMsgs, friendChat(Store.auth(p), p), p));
		m.put("getGroupChatList", (p, f) -> newer(groupMsgs, groupChat(Store.auth(p), p), p));
		m.put("getFriendChatListMore", (p, f) -> older(friendMsgs, friendChat(Store.auth(p), p), p));
		m.put("getGroupChatListMore", (p, f) -> older(groupMsgs, groupChat(Store.auth(p), p), p));
		m.put("sendMsgFriend", (p, f) -> {
			User u = Store.auth(p);
			User to = Store.users.get(id(p, "receiverIdx"));
			if (to == null)
				throw Api.fail("-2", "用户不存在");
			JSONObject msg = message(u, p);
			msg.put("receiverIdx", to.userIdx);
			friendMsgs.add(msg);
			// a receiver who blacklisted or team-blocked the sender gets neither the message nor the push; one who blocked
			// the sender in the chat settings gets no push
			if (FriendApi.blocks(to, u))
				withheld.add(msg.getLongValue("msgIdx"));
			else if (!Arrays.asList(to.noFriendIdx.split(",")).contains("" + u.userIdx)) {
				JSONObject push = push(100, msg, u.userName);
				push.put("friendIdx", u.userIdx);
				Store.push(to.userIdx, push);
			}
			return sent(msg);
		});
		m.put("sendMsgGroup", (p, f) -> {
			User u = Store.auth(p);
			long groupIdx = id(p, "groupIdx");
			List<Long> members = GroupApi.members(groupIdx);
			if (!members.contains(u.userIdx))
				throw Api.fail("-13", "您已不是该群成员");
			JSONObject msg = message(u, p);
			msg.put("groupIdx", groupIdx);
			msg.put("senderName", u.userName);
			groupMsgs.add(msg);
			for (long member : members)
				if (member != u.userIdx) {
					JSONObject push = push(101, msg, GroupApi.name(groupIdx));
					push.put("groupIdx", groupIdx);
					Store.push(member, push);
				}
			return sent(msg);
		});
		// the message a push announced, if the caller is in that chat
		m.put("getFriendChatInfo", (p, f) -> {
			User u = Store.auth(p);
			JSONObject msg = find(friendMsgs, id(p, "msgIdx"));
			if (msg.getLongValue("senderIdx") != u.userIdx && (msg.getLongValue("receiverIdx") != u.userIdx || withheld.contains(msg.getLongValue("msgIdx"))))
				throw Api.fail("-2", "消息不存在");
			JSONObject info = (JSONObject) msg.clone();
			info.put("senderName", Store.users.get(msg.getLongValue("senderIdx")).userName);
			return withInfo(info);
		});
		m.put("getGroupChatInfo", (p, f) -> {
			User u = Store.auth(p);
			JSONObject msg = find(groupMsgs, id(p, "msgIdx"));
			if (!GroupApi.members(msg.getLongValue("groupIdx")).contains(u.userIdx))
				throw Api.fail("-13", "您已不是该群成员");
			JSONObject info = (JSONObject) msg.clone();
			info.put("groupName", GroupApi.name(msg.getLongValue("groupIdx")));
			return withInfo(info);
		});
		// clear my history with a friend: the list endpoints drop what was sent until now
		m.put("setFriendChatNoAll", (p, f) -> {
			User u = Store.auth(p);
			long friendIdx = id(p, "friendIdx");
			if (Store.users.get(friendIdx) == null)
				throw Api.fail("-2", "用户不存在");
			clearedAt.put(u.userIdx + "/" + friendIdx, System.currentTimeMillis());
			return Api.ok();
		});
		// a picture, voice clip, video or video thumbnail; a thumbnail takes the base name of the video uploaded before it
		m.put("uploadMsgFile", (p, f) -> {
			byte[] data = AccountApi.file(f);
			String name = p.getOrDefault("fileName", "").replaceAll("[^A-Za-z0-9_.-]", "");
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
			String fileType = p.getOrDefault("fileType", "1");
			if (ext.isEmpty())
				ext = fileType.equals("2") ? ".mp3" : fileType.equals("3") ? ".mp4" : ".jpg";
			String dir = "uploads/chat/" + p.getOrDefault("actionIndex", "0") + "/";
			String path;
			if (fileType.equals("11") && lastVideo.containsKey(dir + base))
				path = lastVideo.get(dir + base) + ".jpg";
			else
				path = dir + Store.newId() + "_" + base + ext;
			StandInServer.save(path, data);
			if (fileType.equals("1"))
				StandInServer.save(path.substring(0, path.length() - ext.length()) + "_raw" + ext, data);
			if (fileType.equals("3"))
				lastVideo.put(dir + base, path.substring(0, path.length() - ext.length()));
			JSONObject o = Api.ok();
			o.put("filePath", path);
			return o;
		});
	}

	static Predicate<JSONObject> friendChat(User u, Map<String, String> p) {
		long other = id(p, "senderIdx");
		int chatType = (int) id(p, "chatType");
		long cleared = clearedAt.getOrDefault(u.userIdx + "/" + other, 0L);
		return m -> m.getIntValue("chatType") == chatType && m.getLongValue("msgDate") > cleared
				&& (m.getLongValue("senderIdx") == u.userIdx && m.getLongValue("receiverIdx") == other
						|| m.getLongValue("senderIdx") == other && m.getLongValue("receiverIdx") == u.userIdx && !withheld.contains(m.getLongValue("msgIdx")));
	}

	static Predicate<JSONObject> groupChat(User u, Map<String, String> p) {
		long groupIdx = id(p, "groupIdx");
		if (!GroupApi.members(groupIdx).contains(u.userIdx))
			throw Api.fail("-13", "您已不是该群成员");
		long cleared = GroupApi.clearedAt(u.userIdx, groupIdx);
		return m -> m.getLongValue("groupIdx") == groupIdx && m.getLongValue("msgDate") > cleared;
	}

	// messages after lastIdx, ascending; with lastIdx 0 the newest page
	static JSONObject newer(List<JSONObject> all, Predicate<JSONObject> chat, Map<String, String> p) {
		long lastIdx = id(p, "lastIdx");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject m : all)
			if (chat.test(m) && m.getLongValue("msgIdx") > lastIdx)
				list.add(m);
		return withList(lastIdx == 0 && list.size() > PAGE ? list.subList(list.size() - PAGE, list.size()) : list);
	}

	// up to a page of messages before lastIdx, newest first
	static JSONObject older(List<JSONObject> all, Predicate<JSONObject> chat, Map<String, String> p) {
		long lastIdx = id(p, "lastIdx");
		List<JSONObject> list = new ArrayList<>();
		for (int i = all.size() - 1; i >= 0 && list.size() < PAGE; i--)
			if (chat.test(all.get(i)) && all.get(i).getLongValue("msgIdx") < lastIdx)
				list.add(all.get(i));
		return withList(list);
	}

	static JSONObject message(User u, Map<String, String> p) {
		JSONObject msg = new JSONObject(true);
		msg.put("msgIdx", Store.newId());
		msg.put("fileType", (int) id(p, "type"));
		msg.put("senderIdx", u.userIdx);
		msg.put("msgContent", AccountApi.need(p, "content"));
		msg.put("extra", p.getOrDefault("extra", ""));
		msg.put("msgDate", System.currentTimeMillis());
		msg.put("chatType", (int) id(p, "chatType"));
		return msg;
	}

	static JSONObject push(int type, JSONObject msg, String name) {
		JSONObject o = new JSONObject(true);
		o.put("type", type);
		o.put("msgIdx", msg.get("msgIdx"));
		o.put("chatType", msg.get("chatType"));
		o.put("name", name);
		o.put("message", msg.get("msgContent"));
		return o;
	}

	static JSONObject sent(JSONObject msg) {
		JSONObject o = Api.ok();
		o.put("msgIdx", msg.get("msgIdx"));
		o.put("msgDate", msg.get("msgDate"));
		return o;
	}

	static JSONObject find(List<JSONObject> all, long msgIdx) {
		for (JSONObject m : all)
			if (m.getLongValue("msgIdx") == msgIdx)
				return m;
		throw Api.fail("-2", "消息不存在");
	}

	static JSONObject withInfo(JSONObject info) {
		JSONObject o = Api.ok();
		o.put("msgInfo", info);
		return o;
	}

	static JSONObject withList(List<JSONObject> list) {
		JSONObject o = Api.ok();
		o.put("msgList", new JSONArray(new ArrayList<Object>(list)));
		return o;
	}

	static long id(Map<String, String> p, String key) {
		try {
			return Long.parseLong(AccountApi.need(p, key));
		} catch (NumberFormatException e) {
			throw Api.fail("-1", "参数错误: " + key);
		}
	}
}
