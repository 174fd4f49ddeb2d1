// Stand-in for the app's server (YAChatManage): friend groups (chatType 1) and team groups (chatType 0), group QR images.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import server.Store.User;

public class GroupApi {
	static final int MAX_MEMBERS = 100;
	static final String QR_BASE = "http://www.app-server.example:8080/YAChatManage/clientAPI/";
	static final String APP_DOWNLOAD = "http://www.app-server.example:8080/YAChatManage/App/download?customer_id=41";

	static class Group {
		long groupIdx, makerIdx, makeTime;
		int chatType;
		String groupName, news = "";
		final Set<Long> members = new LinkedHashSet<>();
		final Map<Long, Long> contacts = new HashMap<>();	// team groups in a member's contact list: userIdx -> contIdx
	}

	static Map<Long, Group> groups;
	static Map<String, Long> clearedAt;	// "userIdx/groupIdx" -> time the user cleared that group chat
	static List<JSONObject> reports;

	/** The member userIdx list of a group (empty if there is no such group), for the chat endpoints. */
	public static List<Long> members(long groupIdx) {
		synchronized (Store.class) {
			Group g = groups.get(groupIdx);
			return g == null ? new ArrayList<>() : new ArrayList<>(g.members);
		}
	}

	/** The group's name ("" if there is no such group), for the chat endpoints' group messages. */
	public static String name(long groupIdx) {
		synchronized (Store.class) {
			Group g = groups.get(groupIdx);
			return g == null ? "" : g.groupName;
		}
	}

	/** When the user last cleared this group chat (ms, 0 if never): older messages are not returned to him. */
	public static long clearedAt(long userIdx, long groupIdx) {
		synchronized (Store.class) {
			return clearedAt.getOrDefault(userIdx + "/" + groupIdx, 0L);
		}
	}

	static void register(Map<String, Api> m) {
		Store.RESETS.add(() -> {
			groups = new LinkedHashMap<>();
			clearedAt = new HashMap<>();
			reports = new ArrayList<>();
		});
		m.put("getGroupList", (p, f) -> {
			User u = Store.auth(p);
			JSONArray list = new JSONArray();
			for (Group g : groups.values())
				if (g.chatType == 1 && g.members.contains(u.userIdx))
					list.add(row(g, 0));
			JSONObject o = Api.ok();
			o.put("list", list);
			return o;
		});
		m.put("getGroupContactList", (p, f) -> {
			User u = Store.auth(p);
			JSONArray list = new JSONArray();
			for (Group g : groups.values())
				if (g.contacts.containsKey(u.userIdx))
					list.add(row(g, g.contacts.get(u.userIdx)));
			JSONObject o = Api.ok();
			o.put("contactList", list);
			return o;
		});
		// off my team-group contact list only; I stay a member
		m.put("deleteGroupContact", (p, f) -> {
			User u = Store.auth(p);
			group(p, -1).contacts.remove(u.userIdx);
			return Api.ok();
		});
		m.put("makeGroup", (p, f) -> make(p, 0));
		m.put("makeMsgGroup", (p, f) -> make(p, 1));
		// members see everything; others get name, count, owner and the shown avatars only
		m.put("getGroupInfo", (p, f) -> {
			User u = Store.auth(p);
			Group g = group(p, p.containsKey("chatType") ? Integer.parseInt(p.get("chatType").trim()) : -1);
			boolean member = g.members.contains(u.userIdx);
			List<String> ids = new ArrayList<>();
			for (long idx : g.members)
				if (member || ids.size() < 9)
					ids.add("" + idx);
			JSONObject info = new JSONObject(true);
			info.put("groupIdx", g.groupIdx);
			info.put("makerIdx", g.makerIdx);
			info.put("groupName", g.groupName);
			info.put("title", "");
			info.put("groupCount", g.members.size());
			info.put("members", String.join(",", ids));
			info.put("news", member ? g.news : "");
			info.put("content", member ? g.news : "");
			info.put("isMember", member ? 1 : 0);
			JSONObject o = Api.ok();
			o.put("info", info);
			return o;
		});
		m.put("getGroupMember", (p, f) -> {
			Group g = memberOf(p);
			JSONArray list = new JSONArray();
			for (long idx : g.members) {
				User m1 = Store.users.get(idx);
				JSONObject o = new JSONObject(true);
				o.put("userIdx", idx);
				o.put("userName", m1.userName);
				o.put("userAddress", m1.userAddress);
				o.put("userPhone", m1.security == 1 ? "" : m1.userPhone);
				list.add(o);
			}
			JSONObject o = Api.ok();
			o.put("list", list);
			return o;
		});
		m.put("setGroupName", (p, f) -> {
			ownerOf(p).groupName = AccountApi.need(p, "groupName");
			return Api.ok();
		});
		m.put("setGroupNews", (p, f) -> {
			ownerOf(p).news = p.getOrDefault("groupNews", "").trim();
			return Api.ok();
		});
		m.put("addDelGroupUser", (p, f) -> addDel(p, 0));
		m.put("addDelMsgGroupUser", (p, f) -> addDel(p, 1));
		m.put("uploadGroupIcon", (p, f) -> {
			Group g = ownerOf(p);
			byte[] data = AccountApi.file(f);
			StandInServer.save("uploads/group" + g.chatType + "/group" + g.groupIdx + ".png", data);
			StandInServer.save("uploads/group" + g.groupIdx % 1000 + "/group" + g.groupIdx + ".png", data);
			return Api.ok();
		});
		m.put("outGroup", (p, f) -> {
			Group g = memberOf(p);
			User u = Store.auth(p);
			if (g.makerIdx == u.userIdx)
				throw Api.fail("-3", "群主不能退出群，请解散该群");
			g.members.remove(u.userIdx);
			g.contacts.remove(u.userIdx);
			return Api.ok();
		});
		m.put("dissolveGroup", (p, f) -> {
			Group g = ownerOf(p);
			groups.remove(g.groupIdx);
			for (long idx : g.members)
				if (idx != g.makerIdx)
					Store.push(idx, push(106, g, "群“" + g.groupName + "”已被群主解散"));
			return Api.ok();
		});
		m.put("setGroupReport", (p, f) -> {
			User u = Store.auth(p);
			Group g = groups.get(Long.parseLong(p.getOrDefault("groupIdx", "0").trim()));
			if (g == null)
				throw Api.fail("-1", "该群不存在");
			// -2: the app says "already reported"
			if (reports.stream().anyMatch(r -> r.getLongValue("userIdx") == u.userIdx && r.getLongValue("groupIdx") == g.groupIdx))
				throw Api.fail("-2", "您已经投诉过该群");
			JSONObject r = new JSONObject(true);
			r.put("userIdx", u.userIdx);
			r.put("groupIdx", g.groupIdx);
			r.put("chatType", g.chatType);
			r.put("content", AccountApi.need(p, "content"));
			r.put("logDate", System.currentTimeMillis());
			reports.add(r);
			return Api.ok();
		});
		m.put("setGroupChatNoAll", (p, f) -> {
			Group g = memberOf(p);
			clearedAt.put(Store.auth(p).userIdx + "/" + g.groupIdx, System.currentTimeMillis());
			return Api.ok();
		});
		StandInServer.PAGES.put("checkQRCodeUrl", GroupApi::qrCode);
	}

	static JSONObject make(Map<String, String> p, int chatType) {
		User u = Store.auth(p);
		String name = AccountApi.need(p, "groupName");
		Set<Long> ids = idxList(p, u);
		if (ids.size() + 1 > MAX_MEMBERS)
			throw Api.fail("-3", "超过了最多人数");
		Group g = new Group();
		g.groupIdx = Store.newId();
		g.chatType = chatType;
		g.groupName = name;
		g.makerIdx = u.userIdx;
		g.makeTime = System.currentTimeMillis();
		groups.put(g.groupIdx, g);
		join(g, u.userIdx);
		for (long idx : ids) {
			join(g, idx);
			Store.push(idx, push(105, g, ""));
		}
		JSONObject o = Api.ok();
		o.put("groupIdx", g.groupIdx);
		return o;
	}

	// add: any member of a team group, the owner of a friend group; delete: the owner only
	static JSONObject addDel(Map<String, String> p, int chatType) {
		User u = Store.auth(p);
		Group g = group(p, chatType);
		boolean del = "1".equals(p.getOrDefault("delFlag", "0").trim());
		if (g.makerIdx != u.userIdx && (del || chatType == 1 || !g.members.contains(u.userIdx)))
			throw Api.fail("-3", "只有群主可以操作");
		Set<Long> ids = idxList(p, u);
		if (del) {
			for (long idx : ids)
				if (g.members.remove(idx)) {
					g.contacts.remove(idx);
					JSONObject out = push(104, g, "您已被移出群“" + g.groupName + "”");
					out.put("userIdx", idx);
					Store.push(idx, out);
				}
			return Api.ok();
		}
		ids.removeAll(g.members);
		if (g.members.size() + ids.size() > MAX_MEMBERS)
			throw Api.fail("-3", "超过了最多人数");
		for (long idx : ids) {
			join(g, idx);
			Store.push(idx, push(105, g, ""));
		}
		return Api.ok();
	}

	static void join(Group g, long userIdx) {
		g.members.add(userIdx);
		if (g.chatType == 0)
			g.contacts.put(userIdx, Store.newId());
	}

	// the distinct existing users of idxList, without the caller
	static Set<Long> idxList(Map<String, String> p, User u) {
		Set<Long> ids = new LinkedHashSet<>();
		for (String s : AccountApi.need(p, "idxList").split(",")) {
			long idx = Long.parseLong(s.trim());
			if (Store.users.get(idx) == null)
				throw Api.fail("-1", "用户不存在: " + idx);
			if (idx != u.userIdx)
				ids.add(idx);
		}
		return ids;
	}

	// the group of p.groupIdx (and of chatType unless -1), else -2
	static Group group(Map<String, String> p, int chatType) {
		Group g = groups.get(Long.parseLong(p.getOrDefault("groupIdx", "0").trim()));
		if (g == null || (chatType >= 0 && g.chatType != chatType))
			throw Api.fail("-2", "该群不存在");
		return g;
	}

	static Group memberOf(Map<String, String> p) {
		User u = Store.auth(p);
		Group g = group(p, -1);
		if (!g.members.contains(u.userIdx))
			throw Api.fail("-3", "您不是该群成员");
		return g;
	}

	static Group ownerOf(Map<String, String> p) {
		User u = Store.auth(p);
		Group g = group(p, -1);
		if (g.makerIdx != u.userIdx)
			throw Api.fail("-3", "只有群主可以操作");
		return g;
	}

	static JSONObject row(Group g, long contIdx) {
		JSONObject o = new JSONObject(true);
		o.put("contIdx", contIdx);
		o.put("groupIdx", g.groupIdx);
		o.put("groupName", g.groupName);
		o.put("makeTime", "" + g.makeTime);
		o.put("userIdx", g.makerIdx);
		return o;
	}

	// push payloads as PushIgtReceiver reads them: 104 removed, 105 joined, 106 dissolved
	static JSONObject push(int type, Group g, String message) {
		JSONObject o = new JSONObject(true);
		o.put("type", type);
		o.put("platformId", "41");
		o.put("groupIdx", g.groupIdx);
		o.put("groupName", g.groupName);
		o.put("chatType", g.chatType);
		o.put("message", message);
		return o;
	}

	// checkQRCodeUrl?platformId=41&kind=<k>&idx=<id>: a QR PNG whose text QrcordActivity opens (kind 3 team group, 4 friend group,
	// 0 the app's download page, the "share with friends" one, else a user)
	static void qrCode(HttpExchange ex, String q) throws IOException {
		Map<String, String> p = new HashMap<>();
		StandInServer.form(q, p);
		String text;
		synchronized (Store.class) {
			long idx = Long.parseLong(p.getOrDefault("idx", "0").trim());
			String kind = p.getOrDefault("kind", "");
			Group g = groups.get(idx);
			if (kind.equals("3") || kind.equals("4"))
				text = g == null || g.chatType != (kind.equals("3") ? 0 : 1) ? null : QR_BASE + "group?chatType=" + g.chatType + "&groupIdx=" + idx;
			else
				text = Store.users.get(idx) == null ? null : kind.equals("0") ? APP_DOWNLOAD : QR_BASE + "user?userIdx=" + idx;
		}
		if (text == null) {
			StandInServer.send(ex, 404, "text/plain", "no such code".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
			BufferedImage img = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < bits.getHeight(); y++)
				for (int x = 0; x < bits.getWidth(); x++)
					img.setRGB(x, y, bits.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			StandInServer.send(ex, 200, "image/png", out.toByteArray());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
