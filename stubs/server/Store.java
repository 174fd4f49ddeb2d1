// Stand-in for the app's server (YAChatManage): the in-memory data. Every handler runs under the Store.class lock.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All state is static and reset rebuilds it: content.json is read again, the maps are emptied,
 * each RESETS callback runs, both id counters go back to 1 and two users are seeded, so the user
 * indices are 1 and 2 after every reset. A user holds at most one token at a time, found through
 * tokens. Retired tokens stay in replacedTokens until the next reset, and that is how auth tells a
 * displaced session apart from an unknown one.
 */
public class Store {
	static class User {
		long userIdx, parentIdx, userBirthday;
		String userPhone, pass, userName, userSign = "", sendSay = "", comefrom = "", userAddress = "";
		String industryIdx = "", constellationIdx = "", userImages = "", noFriendIdx = "";
		int userSex = 1, marryState, security, showAction = 1, addFriend, userState;
		String token, installId = "";

		// userInfo as UserItem.setPropertys reads it (login / register)
		JSONObject info() {
			JSONObject o = new JSONObject(true);
			o.put("userIdx", userIdx);
			o.put("userToken", token == null ? "" : token);
			o.put("userName", userName);
			o.put("userPhone", userPhone);
			o.put("userSign", userSign);
			o.put("userSex", userSex);
			o.put("userBirthday", userBirthday);
			o.put("marryState", marryState);
			o.put("sendSay", sendSay);
			o.put("comefrom", comefrom);
			o.put("userAddress", userAddress);
			o.put("industryIdx", industryIdx);
			o.put("industryName", constantName("0", industryIdx));
			o.put("constellationIdx", constellationIdx);
			o.put("constellationName", constantName("1", constellationIdx));
			o.put("userImages", userImages);
			o.put("security", security);
			o.put("isShowAction", showAction);
			o.put("isAddFriend", addFriend);
			o.put("noFriendIdx", noFriendIdx);
			User parent = users.get(parentIdx);
			o.put("parentPhone", parent == null ? "" : parent.userPhone);
			o.put("weixin", "");
			o.put("weixinQR", "");
			o.put("qrcode", GroupApi.QR_BASE + "checkQRCodeUrl?platformId=41&kind=0&idx=" + userIdx);	// the app QR that About and myQRActivity show
			o.put("userState", userState);
			o.put("third_userIdx", 0);
			o.put("third_weixin_openid", "");
			return o;
		}
	}

	static JSONObject content;
	static Map<Long, User> users;
	static Map<String, Long> tokens;
	static Set<String> replacedTokens;
	static Map<String, String> smsCodes;
	static List<JSONObject> feedback, addresses;
	static long nextUserIdx, nextId;
	static Map<Long, List<JSONObject>> pushes;	// push payloads waiting for each user's device
	static Map<String, List<JSONObject>> installPushes;	// push payloads waiting for an install (client id) whatever user it holds
	static final List<Runnable> RESETS = new ArrayList<>();	// each area's own data, cleared with the store

	/** Queues a push payload for a user, as the server would push it to the user's device. */
	static void push(long userIdx, JSONObject payload) {
		pushes.computeIfAbsent(userIdx, k -> new ArrayList<>()).add(payload);
	}

	static synchronized void reset() {
		try {
			content = JSON.parseObject(new String(Files.readAllBytes(StandInServer.dir.resolve("content.json")), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (Exception e) {
			throw new IllegalStateException("content.json: " + e, e);
		}
		users = new LinkedHashMap<>();
		tokens = new HashMap<>();
		replacedTokens = new HashSet<>();
		smsCodes = new HashMap<>();
		feedback = new ArrayList<>();
		addresses = new ArrayList<>();
		nextUserIdx = 1;
		nextId = 1;
		pushes = new HashMap<>();
		installPushes = new HashMap<>();
		for (Runnable r : RESETS)
			r.run();
		// seed: a top-level user and one in her team
		User a = addUser("13800000001", "123456", "Alice", 0);
		addUser("13800000002", "123456", "Bob", a.userIdx);
	}

	static long newId() {
		return nextId++;
	}

	static User addUser(String phone, String pass, String name, long parentIdx) {
		User u = new User();
		u.userIdx = nextUserIdx++;
		u.userPhone = phone;
		u.pass = pass;
		u.userName = name;
		u.parentIdx = parentIdx;
		users.put(u.userIdx, u);
		return u;
	}

	static User byPhone(String phone) {
		for (User u : users.values())
			if (u.userPhone.equals(phone))
				return u;
		return null;
	}

	// the user of p.userToken, else the forced-logout codes
	static User auth(Map<String, String> p) {
		String t = p.getOrDefault("userToken", "");
		Long idx = tokens.get(t);
		if (idx == null)
			throw replacedTokens.contains(t) ? Api.fail("-104", "您的账号已在其他设备登录") : Api.fail("-103", "用户不存在");
		User u = users.get(idx);
		if (u.userState != 0)
			throw Api.fail("-102", "账号已被冻结");
		return u;
	}

	// a login from another install replaces the token; the old one then answers -104 and its install gets push 103
	static void login(User u, String installId) {
		if (u.token != null && !installId.equals(u.installId)) {
			tokens.remove(u.token);
			replacedTokens.add(u.token);
			u.token = null;
			if (!u.installId.isEmpty()) {
				JSONObject o = new JSONObject(true);
				o.put("type", 103);
				o.put("userIdx", u.userIdx);
				o.put("message", "您的账号已在其他设备登录");
				installPushes.computeIfAbsent(u.installId, k -> new ArrayList<>()).add(o);
			}
		}
		if (u.token == null) {
			u.token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(u.token, u.userIdx);
		}
		installPushes.remove(installId);	// signed in again: a forced logout still waiting there is stale
		u.installId = installId;
	}

	static void logout(User u) {
		tokens.remove(u.token);
		u.token = null;
	}

	static JSONArray constants(String type) {
		JSONArray a = content.getJSONObject("constants").getJSONArray(type);
		return a == null ? new JSONArray() : a;
	}

	static String constantName(String type, String idx) {
		for (Object o : constants(type))
			if (((JSONObject) o).getString("constantIdx").equals(idx))
				return ((JSONObject) o).getString("constantName");
		return "";
	}
}
