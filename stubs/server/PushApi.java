// Stand-in for the app's server (YAChatManage): hands the push SDK stand-in the payloads queued for the user signed in
// with its client id (installId at login) and those queued for the install itself (the forced logout of a displaced
// install), and the friend blocking kept on the server.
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

/**
 * getPushMessage drains, in one call, both the queue kept for the client id and the queues of
 * every signed-in user whose installId equals it, so each payload is handed out only once;
 * setProtectFriend adds or removes one user index in the comma-joined noFriendIdx set.
 */
class PushApi {
	static void register(Map<String, Api> m) {
		m.put("getPushMessage", (p, f) -> {
			String cid = AccountApi.need(p, "clientid");
			List<JSONObject> payloads = new ArrayList<>(Store.installPushes.getOrDefault(cid, new ArrayList<>()));
			Store.installPushes.remove(cid);
			for (User u : Store.users.values())
				if (u.token != null && cid.equals(u.installId)) {
					payloads.addAll(Store.pushes.getOrDefault(u.userIdx, new ArrayList<>()));
					Store.pushes.remove(u.userIdx);
				}
			JSONArray list = new JSONArray();
			for (JSONObject payload : payloads) {
				JSONObject o = new JSONObject(true);
				o.put("taskid", "task_" + payload.getString("type"));
				o.put("messageid", String.valueOf(Store.newId()));
				o.put("payload", payload.toJSONString());
				list.add(o);
			}
			JSONObject o = Api.ok();
			o.put("pushList", list);
			return o;
		});
		m.put("setProtectFriend", (p, f) -> {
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
	}

	static User user(String idx) {
		User u = idx == null || !idx.trim().matches("\\d+") ? null : Store.users.get(Long.parseLong(idx.trim()));
		if (u == null)
			throw Api.fail("-2", "用户不存在");
		return u;
	}
}
