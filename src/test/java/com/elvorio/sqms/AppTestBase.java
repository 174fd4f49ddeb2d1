/*
 * Shared Robolectric base for the app's tests. Once per class it starts the in-process
 * StandInServer and removes the proxy-auth interceptor from the app's shared HTTP client. Before
 * each test it resets that server and drops the process-wide LocalBroadcastManager. Subclasses run
 * screens on the main looper with idle and waitFor, and reach the server with call, which posts
 * through the app's own Utils.postHttpSSL. signIn builds on call, and openTab starts a tab's
 * activity by hand from its TabHost spec.
 */
package com.elvorio.sqms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

import server.StandInServer;

/** Runs the app under Robolectric against the stand-in server, started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Base that call appends a method name to, so it must end in a slash: SERVER + "loginUser"
	 * gives .../clientAPI/loginUser.
	 */
	protected static final String SERVER = "http://www.app-server.example:8080/YAChatManage/clientAPI/";

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/**
	 * The app's one AsyncHttpClient shares a single HttpContext between its parallel calls. Under httpclient 4.5, which
	 * this build puts where Android's own Apache HTTP stands, the proxy-auth interceptor reads the connection that the
	 * last call left in that context: if that call has ended meanwhile, its connection is shut down and this call fails
	 * ("Connection has been shut down"), so a pushed message was now and then never fetched. No proxy is used here.
	 */
	@BeforeClass
	public static void noProxyAuthOnTheSharedContext() throws Exception {
		// get(null) below reads the field with no receiver, so it must be static; it is reached by
		// reflection because it is not visible from this package.
		Field client = MyHttpConnection.class.getDeclaredField("client");
		client.setAccessible(true);
		((AbstractHttpClient) ((AsyncHttpClient) client.get(null)).getHttpClient()).removeRequestInterceptorByClass(RequestProxyAuthentication.class);
	}

	@Before
	public void resetServer() {
		// Runs before every test, so each one starts from the server's reset state instead of what
		// the previous test left behind.
		StandInServer.reset();
	}

	/** support-v4's LocalBroadcastManager is one per process: a fresh one keeps earlier tests' screens from receiving this test's local broadcasts. */
	@Before
	public void freshLocalBroadcasts() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the static instance cleared, the next getInstance call builds a new manager that
		// has no registered receivers.
		instance.set(null, null);
	}

	protected static void idle() {
		// Runs the main-looper tasks that are due now; delayed tasks stay queued, which is why the
		// subclass uses idleFor where playback waits on a delay.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds (HTTP replies arrive from other threads), or fails after 20 s. */
	protected static void waitFor(BooleanSupplier cond) {
		// The deadline uses wall-clock time, not looper time, because replies come from real
		// background threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling before each check lets callbacks that HTTP threads posted to the main looper
			// run and make cond true.
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// At 20 ms per round the loop polls about 20000 / 20 = 1000 times before it gives
				// up.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static MyGlobal app() {
		return (MyGlobal) RuntimeEnvironment.getApplication();
	}

	/** Posts a call to the stand-in server the way the app's Utils.postHttpSSL does; args are name, value pairs. */
	protected static JSONObject call(String name, String... args) throws Exception {
		// args are read in pairs, so an odd count throws on args[i + 1]; ("phone", p, "pass", q)
		// gives two pairs.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i += 2)
			params.add(new BasicNameValuePair(args[i], args[i + 1]));
		// Added after the caller's pairs on every call.
		params.add(new BasicNameValuePair("platformId", "41"));
		// The reply body is parsed as one JSON object, and callers read fields such as userInfo,
		// msgList or groupIdx from it.
		return JSON.parseObject(Utils.postHttpSSL(app(), SERVER + name, params));
	}

	/** Opens the screen of the main screen's tab with this tag (Robolectric's TabHost does not start tab activities itself). */
	protected static <T extends Activity> T openTab(MainActivity main, String tag, Class<T> cls) {
		// A tag with no spec gives a null intent, so the activity is still built, only without the
		// tab's intent.
		return Robolectric.buildActivity(cls, shadowOf(main.getTabHost()).getSpecByTag(tag) == null ? null
				: shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent()).setup().get();
	}

	/** Signs a seed or registered user in as the login screen does on success: userInfo into MyGlobal.user, saved. */
	protected static void signIn(String phone, String pass) throws Exception {
		// installId is sent empty here, unlike the subclass's direct login of the second user.
		JSONObject rep = call("loginUser", "phone", phone, "pass", pass, "installId", "");
		// Order follows the login screen: the userInfo properties first, then the password taken
		// from the argument, then the save, which persists what was just set.
		app().user.setPropertys(rep.getJSONObject("userInfo"));
		app().user.setUserPassword(pass);
		MyUtil.saveUserInfo(app());
	}
}
