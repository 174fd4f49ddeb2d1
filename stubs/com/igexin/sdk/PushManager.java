// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager): gives the install a client id and, on each initialize
// (splash, then the app's keep-alive alarm), fetches from the stand-in server the payloads queued for that client id and
// hands them to the app's push receiver as the SDK's broadcasts (action 10002 + clientid, action 10001 + payload).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
	// the broadcast action the app's receiver is declared for: this prefix + the package name
	public static final String ACTION = "com.igexin.sdk.action.";
	static final String SERVER = "http://127.0.0.1:" + Integer.getInteger("standin.port", 8080) + "/YAChatManage/clientAPI/getPushMessage";
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		final Context app = context.getApplicationContext();
		SharedPreferences pref = app.getSharedPreferences("igexin", Context.MODE_PRIVATE);
		final String cid = pref.getString("clientid", UUID.randomUUID().toString().replace("-", ""));
		pref.edit().putString("clientid", cid).commit();
		Bundle b = new Bundle();
		b.putInt("action", 10002);
		b.putString("clientid", cid);
		deliver(app, b);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final JSONArray list = poll(cid);
				main.post(new Runnable() {
					public void run() {
						for (int i = 0; i < list.size(); i++) {
							JSONObject o = list.getJSONObject(i);
							Bundle b = new Bundle();
							b.putInt("action", 10001);
							b.putByteArray("payload", o.getString("payload").getBytes(StandardCharsets.UTF_8));
							b.putString("taskid", o.getString("taskid"));
							b.putString("messageid", o.getString("messageid"));
							deliver(app, b);
						}
					}
				});
			}
		}).start();
	}

	static void deliver(Context app, Bundle b) {
		app.sendBroadcast(new Intent(ACTION + app.getPackageName()).setPackage(app.getPackageName()).putExtras(b));
	}

	// the server's queue for this client id; nothing when it can't be reached
	static JSONArray poll(String cid) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(SERVER).openConnection();
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(("clientid=" + cid).getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = con.getInputStream()) {
				JSONArray list = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("pushList");
				return list == null ? new JSONArray() : list;
			}
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	// Receipt for a delivered message (actionid 90001-90999): the stand-in keeps none, so it only says whether the ids are there.
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return taskid != null && messageid != null;
	}
}
