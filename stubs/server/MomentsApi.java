// Stand-in for the app's server (YAChatManage): moments (朋友圈) posts, pictures, likes, comments and the owners' notice lists.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import server.Store.User;

class MomentsApi {
	static final int PAGE = 10;

	static class Action {
		long idx, userIdx, logDate = System.currentTimeMillis();
		String content, images;
		boolean deleted;
		final Set<Long> likes = new LinkedHashSet<>();
		final List<JSONObject> reviews = new ArrayList<>();
	}

	// a like (type 1) or comment (type 2) on an owner's post, unread until getCommentList shows it
	static class Notice {
		long logIdx = Store.newId(), owner, actionIdx, userIdx, logDate = System.currentTimeMillis();
		int type;
		String content = "";
		boolean read;
	}

	static List<Action> actions;	// oldest first
	static List<Notice> notices;

	static void register(Map<String, Api> m) {
		Store.RESETS.add(() -> {
			actions = new ArrayList<>();
			notices = new ArrayList<>();
		});
		// the feed: my posts, my friends' and my team's, newest first
		m.put("getActionList", (p, f) -> {
			User me = Store.auth(p);
			return page(me, p, a -> related(me, Store.users.get(a.userIdx)) && canSee(me, Store.users.get(a.userIdx)));
		});
		// one person's album
		m.put("getMyActionList", (p, f) -> {
			User me = Store.auth(p);
			User owner = Store.users.get(Long.parseLong(AccountApi.need(p, "targetIdx")));
			if (owner == null)
				throw Api.fail("-1", "参数错误");
			return page(me, p, a -> a.userIdx == owner.userIdx && canSee(me, owner));
		});
		m.put("getActionInfo", (p, f) -> {
			User me = Store.auth(p);
			JSONObject o = Api.ok();
			o.put("info", json(action(me, p), me));
			return o;
		});
		m.put("uploadSingleImage", (p, f) -> {
			User u = Store.auth(p);
			String path = "uploads/action/" + u.userIdx + "/" + System.currentTimeMillis() + "_" + Store.newId() + ".jpg";
			StandInServer.save(path, AccountApi.file(f));
			JSONObject o = Api.ok();
			o.put("filePath", path);
			return o;
		});
		m.put("createAction", (p, f) -> {
			User u = Store.auth(p);
			Action a = new Action();
			a.idx = Store.newId();
			a.userIdx = u.userIdx;
			a.content = p.getOrDefault("content", "").trim();
			a.images = p.getOrDefault("images", "").trim();
			if (a.content.isEmpty() && a.images.isEmpty())
				throw Api.fail("-2", "发布失败");
			actions.add(a);
			return Api.ok();
		});
		m.put("setActionLike", (p, f) -> {
			User me = Store.auth(p);
			Action a = action(me, p);
			if (AccountApi.flag(p, "type") == 1) {
				if (a.likes.add(me.userIdx))
					notice(a, a.userIdx, me, 1, "");
			} else if (a.likes.remove(me.userIdx)) {
				notices.removeIf(n -> n.type == 1 && n.actionIdx == a.idx && n.userIdx == me.userIdx);
			}
			return Api.ok();
		});
		// toUserIdx: the user replied to, 0 (or oneself) for a plain comment
		m.put("setActionComment", (p, f) -> {
			User me = Store.auth(p);
			Action a = action(me, p);
			long to = Long.parseLong(p.getOrDefault("toUserIdx", "0").trim());
			User target = to == me.userIdx ? null : Store.users.get(to);
			if (to != 0 && to != me.userIdx && target == null)
				throw Api.fail("-1", "参数错误: toUserIdx");
			JSONObject r = new JSONObject(true);
			r.put("logIdx", Store.newId());
			r.put("actionIdx", a.idx);
			r.put("content", AccountApi.need(p, "content"));
			r.put("type", target == null ? 0 : 1);
			r.put("userIdx", me.userIdx);
			r.put("toUserIdx", target == null ? 0 : target.userIdx);
			r.put("logDate", System.currentTimeMillis());
			a.reviews.add(r);
			notice(a, a.userIdx, me, 2, r.getString("content"));
			if (target != null && target.userIdx != a.userIdx)
				notice(a, target.userIdx, me, 2, r.getString("content"));
			return Api.ok();
		});
		m.put("removeAction", (p, f) -> {
			User me = Store.auth(p);
			Action a = find(p);
			if (a == null || a.deleted)
				throw Api.fail("-3", "删除失败");
			if (a.userIdx != me.userIdx)
				throw Api.fail("-2", "不能删除该动态");
			a.deleted = true;
			notices.removeIf(n -> n.actionIdx == a.idx);
			return Api.ok();
		});
		m.put("getCommentCount", (p, f) -> {
			User me = Store.auth(p);
			JSONObject o = Api.ok();
			o.put("count", notices.stream().filter(n -> n.owner == me.userIdx && !n.read).count());
			return o;
		});
		// my notices, newest first; the ones shown are read
		m.put("getCommentList", (p, f) -> {
			User me = Store.auth(p);
			List<Notice> mine = new ArrayList<>();
			for (int i = notices.size() - 1; i >= 0; i--)
				if (notices.get(i).owner == me.userIdx)
					mine.add(notices.get(i));
			JSONArray list = new JSONArray();
			for (Notice n : slice(mine, p)) {
				n.read = true;
				Action a = find(n.actionIdx);
				JSONObject o = new JSONObject(true);
				o.put("logIdx", n.logIdx);
				o.put("actionIdx", n.actionIdx);
				o.put("actionImage", a.images);
				o.put("actionContent", a.content);
				o.put("logDate", n.logDate);
				o.put("type", n.type);
				o.put("userIdx", n.userIdx);
				o.put("userName", Store.users.get(n.userIdx).userName);
				o.put("content", n.content);
				list.add(o);
			}
			JSONObject o = Api.ok();
			o.put("list", list);
			return o;
		});
		m.put("deleteActionTemp", (p, f) -> {
			User me = Store.auth(p);
			notices.removeIf(n -> n.owner == me.userIdx);
			return Api.ok();
		});
	}

	// same person, friends, or the same team line (referrer / referred)
	static boolean related(User a, User b) {
		return a.userIdx == b.userIdx || a.parentIdx == b.userIdx || b.parentIdx == a.userIdx || FriendApi.side(a, b).friend;
	}

	// strangers only while the owner's showAction is 1; never someone the owner hides his moments from (setShowMeAction)
	static boolean canSee(User viewer, User owner) {
		return viewer == owner || (related(viewer, owner) || owner.showAction == 1) && FriendApi.side(owner, viewer).hideMe == 0;
	}

	static JSONObject page(User me, Map<String, String> p, Predicate<Action> which) {
		List<Action> all = new ArrayList<>();
		for (int i = actions.size() - 1; i >= 0; i--)
			if (!actions.get(i).deleted && which.test(actions.get(i)))
				all.add(actions.get(i));
		JSONArray list = new JSONArray();
		for (Action a : slice(all, p))
			list.add(json(a, me));
		JSONObject o = Api.ok();
		o.put("list", list);
		return o;
	}

	static <T> List<T> slice(List<T> all, Map<String, String> p) {
		int from = (Math.max(1, Integer.parseInt(p.getOrDefault("pageNum", "1").trim())) - 1) * PAGE;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE));
	}

	static Action find(Map<String, String> p) {
		return find(Long.parseLong(AccountApi.need(p, "actionIdx")));
	}

	static Action find(long idx) {
		for (Action a : actions)
			if (a.idx == idx)
				return a;
		return null;
	}

	// a live post the user may see, else -2
	static Action action(User me, Map<String, String> p) {
		Action a = find(p);
		if (a == null || a.deleted || !canSee(me, Store.users.get(a.userIdx)))
			throw Api.fail("-2", "该动态已删除");
		return a;
	}

	static void notice(Action a, long owner, User from, int type, String content) {
		if (owner == from.userIdx)
			return;
		Notice n = new Notice();
		n.owner = owner;
		n.actionIdx = a.idx;
		n.userIdx = from.userIdx;
		n.type = type;
		n.content = content;
		notices.add(n);
	}

	// PengyouqunInfo as the app parses it
	static JSONObject json(Action a, User me) {
		User u = Store.users.get(a.userIdx);
		JSONObject o = new JSONObject(true);
		o.put("actionIdx", a.idx);
		o.put("actionType", 0);
		o.put("content", a.content);
		o.put("imagePath", a.images);
		o.put("isLike", a.likes.contains(me.userIdx) ? 1 : 0);
		o.put("likeCount", a.likes.size());
		o.put("logDate", a.logDate);
		o.put("reviewCount", a.reviews.size());
		o.put("userIdx", u.userIdx);
		o.put("userName", u.userName);
		o.put("userSign", u.userSign);
		JSONArray zan = new JSONArray();
		for (long idx : a.likes) {
			JSONObject z = new JSONObject(true);
			z.put("userIdx", idx);
			z.put("userName", Store.users.get(idx).userName);
			zan.add(z);
		}
		o.put("zanUsers", zan);
		JSONArray reviews = new JSONArray();
		for (JSONObject r : a.reviews) {
			JSONObject c = (JSONObject) r.clone();
			c.put("userName", Store.users.get(r.getLongValue("userIdx")).userName);
			User to = Store.users.get(r.getLongValue("toUserIdx"));
			c.put("toUserName", to == null ? "" : to.userName);
			reviews.add(c);
		}
		o.put("reviewList", reviews);
		return o;
	}
}
