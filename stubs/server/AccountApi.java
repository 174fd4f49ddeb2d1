// Stand-in for the app's server (YAChatManage): account, bootstrap, settings, profile and address endpoints.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Random;

import server.Store.User;

class AccountApi {
	static final Random RANDOM = new Random();

	static void register(Map<String, Api> m) {
		m.put("loginUser", (p, f) -> {
			User u = Store.byPhone(p.getOrDefault("phone", ""));
			if (u == null || !u.pass.equals(p.get("pass")))
				throw Api.fail("-2", "手机号或密码错误");
			if (u.userState != 0)
				throw Api.fail("-102", "账号已被冻结");
			Store.login(u, p.getOrDefault("installId", ""));
			return withUser(u);
		});
		// checkFlag 0: the phone must not be registered yet (register, change phone); 1: it must be (password)
		m.put("sendSMS", (p, f) -> {
			String phone = need(p, "phone");
			boolean known = Store.byPhone(phone) != null;
			if ("1".equals(p.get("checkFlag")) && !known)
				throw Api.fail("-2", "该手机号未注册");
			if (!"1".equals(p.get("checkFlag")) && known)
				throw Api.fail("-3", "该手机号已注册");
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			Store.smsCodes.put(phone, code);
			JSONObject o = Api.ok();
			o.put("code", code);
			return o;
		});
		m.put("registerUser", (p, f) -> {
			String phone = need(p, "phone"), pass = need(p, "pass"), name = need(p, "nickname");
			if (Store.byPhone(phone) != null)
				throw Api.fail("-2", "该手机号已注册");
			String suggest = p.getOrDefault("suggest", "").trim();
			User parent = suggest.isEmpty() ? null : Store.byPhone(suggest);
			if (!suggest.isEmpty() && parent == null)
				throw Api.fail("-3", "推荐人不存在");
			User u = Store.addUser(phone, pass, name, parent == null ? 0 : parent.userIdx);
			Store.smsCodes.remove(phone);
			Store.login(u, p.getOrDefault("installId", ""));
			return withUser(u);
		});
		m.put("findUserPass", (p, f) -> {
			User u = Store.byPhone(p.getOrDefault("phone", ""));
			if (u == null)
				throw Api.fail("-2", "该手机号未注册");
			u.pass = need(p, "pass");
			return Api.ok();
		});
		m.put("resetUserPass", (p, f) -> {
			Store.auth(p).pass = need(p, "pass");
			return Api.ok();
		});
		m.put("changeUserPhone", (p, f) -> {
			User u = Store.auth(p);
			String phone = need(p, "phone");
			User other = Store.byPhone(phone);
			if (other != null && other != u)
				throw Api.fail("-2", "该手机号已注册");
			u.userPhone = phone;
			return Api.ok();
		});
		m.put("logoutUser", (p, f) -> {
			Long idx = Store.tokens.get(p.getOrDefault("userToken", ""));
			if (idx != null)
				Store.logout(Store.users.get(idx));
			return Api.ok();
		});
		m.put("getTabMenuInfo", (p, f) -> {
			Store.auth(p);
			return withContent("menuInfo", "menuInfo");
		});
		m.put("getSplashInfo", (p, f) -> withContent("info", "splashInfo"));
		m.put("checkVersion", (p, f) -> {
			Store.auth(p);
			return withContent("versionInfo", "versionInfo");
		});
		m.put("getHelpList", (p, f) -> withContent("helpList", "helpList"));
		m.put("getConstantList", (p, f) -> {
			Store.auth(p);
			JSONObject o = Api.ok();
			o.put("list", Store.constants(p.getOrDefault("type", "0")));
			return o;
		});
		m.put("sendFeedback", (p, f) -> {
			User u = Store.auth(p);
			JSONObject fb = new JSONObject(true);
			fb.put("userIdx", u.userIdx);
			fb.put("content", need(p, "content"));
			fb.put("logDate", System.currentTimeMillis());
			Store.feedback.add(fb);
			return Api.ok();
		});
		m.put("setPhoneHidden", (p, f) -> {
			User u = Store.auth(p);
			u.security = flag(p, "security");
			return Api.ok();
		});
		m.put("updateUserInfo", (p, f) -> {
			User u = Store.auth(p);
			String type = p.getOrDefault("type", "");
			if (type.equals("7"))
				u.showAction = flag(p, "content");
			else if (type.equals("8"))
				u.addFriend = flag(p, "content");
			else
				throw Api.fail("-1", "参数错误");
			return Api.ok();
		});
		m.put("setUserInfo", (p, f) -> {
			User u = Store.auth(p);
			u.userName = p.getOrDefault("name", u.userName);
			u.userSex = Integer.parseInt(p.getOrDefault("sex", "" + u.userSex).trim());
			if (p.getOrDefault("birthday", "").trim().matches("\\d{4}-\\d{2}-\\d{2}"))
				u.userBirthday = new SimpleDateFormat("yyyy-MM-dd").parse(p.get("birthday").trim()).getTime();
			u.userAddress = p.getOrDefault("address", u.userAddress);
			u.userSign = p.getOrDefault("sign", u.userSign);
			u.sendSay = p.getOrDefault("sendSay", u.sendSay);
			u.marryState = Integer.parseInt(p.getOrDefault("marryState", "" + u.marryState).trim());
			u.comefrom = p.getOrDefault("comefrom", u.comefrom);
			u.industryIdx = p.getOrDefault("industryIdx", u.industryIdx);
			u.constellationIdx = p.getOrDefault("constellIdx", u.constellationIdx);
			u.userImages = p.getOrDefault("images", u.userImages);
			return Api.ok();
		});
		// type 0: avatar (photo.png + photo_raw.png), 1: moments cover (photo_action.png)
		m.put("uploadUserImage", (p, f) -> {
			User u = Store.auth(p);
			byte[] data = file(f);
			String dir = "uploads/user/" + u.userIdx + "/";
			String path = dir + ("1".equals(p.get("type")) ? "photo_action.png" : "photo.png");
			StandInServer.save(path, data);
			if (!"1".equals(p.get("type")))
				StandInServer.save(dir + "photo_raw.png", data);
			JSONObject o = Api.ok();
			o.put("filePath", path);
			return o;
		});
		// an album/banner picture: the app keeps fileName and later sends the list as setUserInfo images
		m.put("uploadUserPortrait", (p, f) -> {
			User u = Store.auth(p);
			byte[] data = file(f);
			String name = System.currentTimeMillis() + "_" + Store.newId() + ".jpg";
			StandInServer.save("uploads/user/" + u.userIdx + "/portrait/" + name, data);
			JSONObject o = Api.ok();
			o.put("fileName", name);
			return o;
		});
		m.put("getUserAddressList", (p, f) -> {
			User u = Store.auth(p);
			JSONArray list = new JSONArray();
			for (JSONObject a : Store.addresses)
				if (a.getLongValue("userIdx") == u.userIdx)
					list.add(a.clone());
			JSONObject o = Api.ok();
			o.put("addressList", list);
			return o;
		});
		// address fields as AddressItem names them; add answers the new addressIdx
		m.put("addUserAddress", (p, f) -> {
			User u = Store.auth(p);
			JSONObject a = new JSONObject(true);
			a.put("addressIdx", Store.newId());
			a.put("userIdx", u.userIdx);
			// the first address becomes the default
			a.put("defaultFlag", Store.addresses.stream().anyMatch(b -> b.getLongValue("userIdx") == u.userIdx) ? 0 : 1);
			fill(a, p);
			Store.addresses.add(a);
			if (a.getIntValue("defaultFlag") == 1)
				makeDefault(u, a);
			JSONObject o = Api.ok();
			o.put("addressIdx", a.get("addressIdx"));
			o.put("defaultFlag", a.get("defaultFlag"));
			return o;
		});
		m.put("editUserAddress", (p, f) -> {
			User u = Store.auth(p);
			JSONObject a = address(u, p.get("addressIdx"));
			fill(a, p);
			if (a.getIntValue("defaultFlag") == 1)
				makeDefault(u, a);
			return Api.ok();
		});
		m.put("setUserAddressDefault", (p, f) -> {
			User u = Store.auth(p);
			makeDefault(u, address(u, p.get("addressIdx")));
			return Api.ok();
		});
		m.put("deleteUserAddress", (p, f) -> {
			User u = Store.auth(p);
			Store.addresses.remove(address(u, p.get("addressIdx")));
			return Api.ok();
		});
	}

	static JSONObject withUser(User u) {
		JSONObject o = Api.ok();
		o.put("userInfo", u.info());
		return o;
	}

	static JSONObject withContent(String key, String contentKey) {
		Object v = Store.content.get(contentKey);
		if (v == null)
			throw Api.fail("-2", "暂无信息");
		JSONObject o = Api.ok();
		o.put(key, v);
		return o;
	}

	static String need(Map<String, String> p, String key) {
		String v = p.getOrDefault(key, "").trim();
		if (v.isEmpty())
			throw Api.fail("-1", "参数错误: " + key);
		return v;
	}

	static int flag(Map<String, String> p, String key) {
		String v = need(p, key);
		if (!v.equals("0") && !v.equals("1"))
			throw Api.fail("-1", "参数错误: " + key);
		return Integer.parseInt(v);
	}

	static byte[] file(Map<String, Api.Upload> f) {
		Api.Upload up = f.get("file");
		if (up == null || up.data().length == 0)
			throw Api.fail("-4", "上传失败");
		return up.data();
	}

	static JSONObject address(User u, String idx) {
		for (JSONObject a : Store.addresses)
			if (a.getLongValue("userIdx") == u.userIdx && a.getString("addressIdx").equals(idx))
				return a;
		throw Api.fail("-2", "地址不存在");
	}

	static void fill(JSONObject a, Map<String, String> p) {
		for (String k : new String[] { "userName", "userPhone", "userAddress", "detailAddress", "userEmail" })
			a.put(k, p.getOrDefault(k, a.containsKey(k) ? a.getString(k) : ""));
		if (p.containsKey("defaultFlag"))
			a.put("defaultFlag", flag(p, "defaultFlag"));
	}

	static void makeDefault(User u, JSONObject a) {
		for (JSONObject b : Store.addresses)
			if (b.getLongValue("userIdx") == u.userIdx)
				b.put("defaultFlag", b == a ? 1 : 0);
	}
}
