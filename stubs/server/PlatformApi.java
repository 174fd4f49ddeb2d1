// Stand-in for the app's server (YAChatManage): the platform (official account, customer-service agents, material library).
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Store.User;

class PlatformApi {
	static final int PAGE = 20, HOT_PAGE = 10;
	static final long TIMEOUT = 30 * 60 * 1000L;	// an agent's session ends after 30 idle minutes

	static class Agent {
		long idx;
		String name;
		boolean online;
		int capacity;
	}

	// an agent's session with one user; ended = when it closed (0 while open)
	static class Session {
		Agent agent;
		long lastActive, ended;
	}

	static List<JSONObject> msgs;	// every platform message in msgIdx order; userIdx 0 = a post to all users
	static Map<Long, Agent> agents;
	static Map<Long, Session> sessions;	// userIdx -> current or last session
	static Map<Long, Long> unrated;	// userIdx -> agent of the ended session the user may still rate
	static List<Long> queue;	// users waiting for a free agent
	static List<JSONObject> ratings, hotNews;
	static Map<String, String> videos;	// "<userIdx>/<client file base name>" -> stored video path without extension
	static long lastDate;

	static void register(Map<String, Api> m) {
		Store.RESETS.add(PlatformApi::reset);
		StandInServer.PAGES.put("showNewsDetail", PlatformApi::newsPage);
		m.put("getMenuList", (p, f) -> {
			Store.auth(p);
			JSONObject o = Api.ok();
			o.put("menuList", platform().getJSONArray("menuList"));
			return o;
		});
		// new messages after lastIdx, oldest first; a first sync (lastIdx 0) gets the newest page only
		m.put("getMsgPlatformList", (p, f) -> {
			User u = Store.auth(p);
			long last = num(p, "lastIdx");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject x : msgs)
				if (visible(u, x) && x.getLongValue("msgIdx") > last)
					l.add(x);
			return list(last == 0 && l.size() > PAGE ? l.subList(l.size() - PAGE, l.size()) : l);
		});
		// older messages before lastIdx, newest first, a page at a time
		m.put("getMsgPlatformListMore", (p, f) -> {
			User u = Store.auth(p);
			long last = num(p, "lastIdx");
			List<JSONObject> l = new ArrayList<>();
			for (int i = msgs.size() - 1; i >= 0 && l.size() < PAGE; i--)
				if (visible(u, msgs.get(i)) && msgs.get(i).getLongValue("msgIdx") < last)
					l.add(msgs.get(i));
			return list(l);
		});
		m.put("getNewsInfo", (p, f) -> {
			Store.auth(p);
			JSONObject o = Api.ok();
			o.put("newsInfo", news(p.getOrDefault("newsIdx", "")));
			return o;
		});
		m.put("getPlatformMsgInfo", (p, f) -> {
			User u = Store.auth(p);
			long idx = num(p, "msgIdx");
			for (JSONObject x : msgs)
				if (x.getLongValue("msgIdx") == idx && visible(u, x)) {
					JSONObject o = Api.ok();
					o.put("msgInfo", x);
					return o;
				}
			throw Api.fail("-2", "消息不存在");
		});
		// the user's message goes to the agent of the open session, else to a free online agent, else the user queues
		m.put("sendMsgPlatform", (p, f) -> {
			User u = Store.auth(p);
			int type = (int) num(p, "type");
			if (type < 0 || type > 4)
				throw Api.fail("-1", "参数错误: type");
			String content = AccountApi.need(p, "content");
			Session s = open(u.userIdx);
			int waiting = 0;
			if (s == null) {
				Agent free = null;
				boolean online = false;
				for (Agent a : agents.values())
					if (a.online) {
						online = true;
						if (free == null && load(a) < a.capacity)
							free = a;
					}
				if (!online) {
					JSONObject o = new JSONObject(true);
					o.put("result", "-4");
					o.put("msg", "客服不在线");
					o.put("msgDate", date());
					return o;
				}
				if (free != null && (queue.isEmpty() || queue.get(0) == u.userIdx)) {
					queue.remove(Long.valueOf(u.userIdx));
					s = new Session();
					s.agent = free;
					sessions.put(u.userIdx, s);
				} else {
					if (!queue.contains(u.userIdx))
						queue.add(u.userIdx);
					waiting = queue.indexOf(u.userIdx) + 1;
				}
			}
			JSONObject x = add(u.userIdx, u.userIdx, 0, s, type, content, p.getOrDefault("extra", ""));
			JSONObject o = Api.ok();
			o.put("msgIdx", x.get("msgIdx"));
			o.put("msgDate", x.get("msgDate"));
			o.put("adminIdx", x.get("adminIdx"));
			o.put("adminName", x.get("adminName"));
			o.put("noContact", waiting);
			return o;
		});
		// 1: the session with this agent is open; -2 (+msgDate): it has ended; -3: no session with this agent
		m.put("checkAdminKehuTime", (p, f) -> {
			User u = Store.auth(p);
			Session s = sessions.get(u.userIdx);
			if (s == null || s.agent.idx != num(p, "adminIdx"))
				throw Api.fail("-3", "客服不存在");
			if (open(u.userIdx) != null)
				return Api.ok();
			JSONObject o = new JSONObject(true);
			o.put("result", "-2");
			o.put("msg", "客服会话已结束");
			o.put("msgDate", s.ended);
			return o;
		});
		// a rating goes only to the agent of the user's last ended session, once
		m.put("setPlatformZan", (p, f) -> {
			User u = Store.auth(p);
			long idx = num(p, "adminIdx");
			String type = p.getOrDefault("logType", "");
			if (!type.matches("[012]"))
				throw Api.fail("-1", "参数错误: logType");
			open(u.userIdx);
			Long prev = unrated.get(u.userIdx);
			if (prev == null || prev != idx)
				throw Api.fail("-2", "评价失败");
			unrated.remove(u.userIdx);
			JSONObject r = new JSONObject(true);
			r.put("userIdx", u.userIdx);
			r.put("adminIdx", idx);
			r.put("logType", Integer.parseInt(type));
			r.put("logDate", System.currentTimeMillis());
			ratings.add(r);
			return Api.ok();
		});
		m.put("getHotNewsList", (p, f) -> {
			Store.auth(p);
			int from = Math.min((int) Math.max(0, num(p, "pageNum") - 1) * HOT_PAGE, hotNews.size());
			int to = Math.min(from + HOT_PAGE, hotNews.size());
			JSONObject o = Api.ok();
			o.put("isMore", to < hotNews.size() ? "1" : "0");
			o.put("list", new JSONArray(new ArrayList<Object>(hotNews.subList(from, to))));
			return o;
		});
		// isGroup 2 (platform) is served here; other chats go to the chat area's handler
		Api chat = m.get("uploadMsgFile");
		m.put("uploadMsgFile", (p, f) -> {
			if (!"2".equals(p.get("isGroup"))) {
				if (chat == null)
					throw Api.fail("-1", "参数错误: isGroup");
				return chat.call(p, f);
			}
			long uid = num(p, "actionIndex");
			if (!Store.users.containsKey(uid))
				throw Api.fail("-103", "用户不存在");
			byte[] data = AccountApi.file(f);
			String type = p.getOrDefault("fileType", ""), name = p.getOrDefault("fileName", "");
			String key = uid + "/" + name.replaceAll("\\.[^./]*$", "");
			String stem = type.equals("11") && videos.containsKey(key) ? videos.remove(key) : "uploads/platform/" + uid + "/" + Store.newId();
			String path = stem + switch (type) {
				case "1", "11" -> ".jpg";
				case "2" -> ".mp3";
				case "3" -> ".mp4";
				default -> throw Api.fail("-1", "参数错误: fileType");
			};
			StandInServer.save(path, data);
			if (type.equals("1"))
				StandInServer.save(stem + "_raw.jpg", data);
			if (type.equals("3"))
				videos.put(key, stem);
			JSONObject o = Api.ok();
			o.put("filePath", path);
			return o;
		});
		// the operator's console (the app does not call these): a platform post (adminIdx 0; userIdx 0 = all users) or an
		// agent's message in a user's open session; type 5 asks for a rating and ends the session
		m.put("managerSendMsg", (p, f) -> {
			long uid = num(p, "userIdx"), aidx = num(p, "adminIdx");
			int type = (int) num(p, "type");
			String content = p.getOrDefault("content", "");
			Session s = aidx == 0 ? null : open(uid);
			if (aidx != 0 && (s == null || s.agent.idx != aidx) || uid != 0 && !Store.users.containsKey(uid))
				throw Api.fail("-2", "没有该会话");
			if (type == 5 && s == null)
				throw Api.fail("-1", "参数错误: type");
			if (type == 10)
				news(content);
			JSONObject x = add(uid, 0, 1, s, type, content, p.getOrDefault("extra", ""));
			if (type == 5)
				end(uid, s, x.getLongValue("msgDate"));
			JSONObject push = new JSONObject(true);
			push.put("type", "102");
			push.put("platformId", "41");
			push.put("msgIdx", x.get("msgIdx"));
			push.put("name", s == null ? platform().getString("name") : s.agent.name);
			push.put("message", content);
			push.put("kind", type);
			for (long to : uid == 0 ? new ArrayList<>(Store.users.keySet()) : List.of(uid))
				Store.push(to, push);
			JSONObject o = Api.ok();
			o.put("msgIdx", x.get("msgIdx"));
			return o;
		});
		m.put("managerSetOnline", (p, f) -> {
			Agent a = agents.get(num(p, "adminIdx"));
			if (a == null)
				throw Api.fail("-2", "客服不存在");
			a.online = AccountApi.flag(p, "online") == 1;
			return Api.ok();
		});
		// a new material, first in the library; every user gets push 108
		m.put("managerAddHotNews", (p, f) -> {
			JSONObject n = new JSONObject(true);
			n.put("logIdx", Store.newId());
			n.put("adminIdx", 0);
			n.put("title", AccountApi.need(p, "title"));
			for (String k : new String[] { "descript", "filePath", "images", "linkPath" })
				n.put(k, p.getOrDefault(k, ""));
			n.put("linkFlag", 1);
			n.put("makeDate", System.currentTimeMillis());
			n.put("platformIdx", 41);
			hotNews.add(0, n);
			JSONObject push = new JSONObject(true);
			push.put("type", "108");
			push.put("platformId", "41");
			push.put("message", n.getString("title"));
			for (long to : new ArrayList<>(Store.users.keySet()))
				Store.push(to, push);
			return Api.ok();
		});
	}

	static void reset() {
		msgs = new ArrayList<>();
		agents = new LinkedHashMap<>();
		sessions = new HashMap<>();
		unrated = new HashMap<>();
		queue = new ArrayList<>();
		ratings = new ArrayList<>();
		hotNews = new ArrayList<>();
		videos = new HashMap<>();
		lastDate = 0;
		for (Object o : platform().getJSONArray("agents")) {
			JSONObject j = (JSONObject) o;
			Agent a = new Agent();
			a.idx = j.getLongValue("adminIdx");
			a.name = j.getString("adminName");
			a.online = j.getBooleanValue("online");
			a.capacity = j.getIntValue("capacity");
			agents.put(a.idx, a);
		}
		for (Object o : platform().getJSONArray("hotNews")) {
			JSONObject n = ((JSONObject) o).clone();
			n.put("logIdx", Store.newId());
			hotNews.add(n);
		}
		for (Object o : platform().getJSONArray("posts"))
			add(0, 0, 1, null, ((JSONObject) o).getIntValue("fileType"), ((JSONObject) o).getString("msgContent"), "");
	}

	static JSONObject platform() {
		return Store.content.getJSONObject("platform");
	}

	static JSONArray news(String newsIdx) {
		JSONArray a = platform().getJSONObject("news").getJSONArray(newsIdx);
		if (a == null)
			throw Api.fail("-2", "图文不存在");
		return a;
	}

	static boolean visible(User u, JSONObject x) {
		long to = x.getLongValue("userIdx");
		return to == 0 || to == u.userIdx;
	}

	static JSONObject list(List<JSONObject> l) {
		JSONObject o = Api.ok();
		o.put("msgList", new JSONArray(new ArrayList<Object>(l)));
		return o;
	}

	static long num(Map<String, String> p, String key) {
		try {
			return Long.parseLong(p.getOrDefault(key, "").trim());
		} catch (NumberFormatException e) {
			throw Api.fail("-1", "参数错误: " + key);
		}
	}

	// message dates are unique and rising, so the app's paging by date loses none
	static long date() {
		return lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
	}

	static JSONObject add(long userIdx, long senderIdx, int sendType, Session s, int type, String content, String extra) {
		JSONObject x = new JSONObject(true);
		x.put("msgIdx", Store.newId());
		x.put("userIdx", userIdx);
		x.put("fileType", type);
		x.put("senderIdx", senderIdx);
		x.put("sendType", sendType);
		x.put("adminIdx", s == null ? 0 : s.agent.idx);
		x.put("adminName", s == null ? "" : s.agent.name);
		x.put("platformIdx", 41);
		x.put("msgContent", content);
		x.put("extra", extra);
		x.put("msgDate", date());
		msgs.add(x);
		if (s != null)
			s.lastActive = x.getLongValue("msgDate");
		return x;
	}

	// the user's session while it is open; one idle past the timeout is ended first
	static Session open(long userIdx) {
		Session s = sessions.get(userIdx);
		if (s != null && s.ended == 0 && System.currentTimeMillis() - s.lastActive > TIMEOUT)
			end(userIdx, s, s.lastActive + TIMEOUT);
		return s == null || s.ended != 0 ? null : s;
	}

	static void end(long userIdx, Session s, long date) {
		s.ended = date;
		unrated.put(userIdx, s.agent.idx);
	}

	static int load(Agent a) {
		int n = 0;
		for (Session s : sessions.values())
			if (s.agent == a && s.ended == 0 && System.currentTimeMillis() - s.lastActive <= TIMEOUT)
				n++;
		return n;
	}

	// GET showNewsDetail?platformId=41&subNewsIdx=<subIdx>: the article page
	static void newsPage(HttpExchange ex, String q) throws IOException {
		Map<String, String> p = new HashMap<>();
		StandInServer.form(q, p);
		JSONObject n = null;
		synchronized (Store.class) {
			for (Object a : platform().getJSONObject("news").values())
				for (Object o : (JSONArray) a)
					if (((JSONObject) o).getString("subIdx").equals(p.get("subNewsIdx")))
						n = (JSONObject) o;
		}
		if (n == null) {
			StandInServer.send(ex, 404, "text/plain", "no such article".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(n.getString("title")) + "</title></head><body><h3>"
				+ esc(n.getString("title")) + "</h3><p>" + esc(n.getString("makeName")) + " " + esc(n.getString("makeDate")) + "</p><p>"
				+ esc(n.getString("content")) + "</p></body></html>";
		StandInServer.send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
