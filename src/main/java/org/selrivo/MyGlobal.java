/*
 * Application object holding app-wide state that all screens share: the signed-in user, the
 * database adapter, the screen size, the open main and chat screens, and notification targets.
 * onCreate runs before any activity and stores the instance that the static helpers need. It also
 * prepares the cache and temp directories and the image loader.
 */
package org.selrivo;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.elvorio.sqms.GlobalConst;
import com.elvorio.sqms.MainActivity;
import com.elvorio.sqms.chattingActivity;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.items.UserItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import org.selrivo.db.DBAdapter;

public class MyGlobal extends Application
{
	public static String cache_path = "";		//ends with "/"
	public static String temp_path = "";		//ends with "/"
	private static MyGlobal app;

	public UserItem user;
	public DBAdapter dbAdp;
	public int SCR_WIDTH;
	public int SCR_HEIGHT;

	public MainActivity mainActivity;			//the running main screen, null when there is none
	public chattingActivity chatWindow;			//the open chat screen
	public NewsItem chat_item;					//the conversation shown in chatWindow
	public Handler chatHandler;					//video upload progress/results go back to the chat screen
	public boolean splash_force = false;
	public NewsItem splash_item;				//notification target to open after startup
	public boolean isCrashedDating = false;

	public ArrayList<String> arrBlockFriend = new ArrayList<String>();
	public ArrayList<String> arrNoNotifyGroup = new ArrayList<String>();
	public int pingtaiNewCount = 0;
	public boolean pingtaiTab = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The static helpers below read app, so they work only after this line has run.
		app = this;

		user = new UserItem();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		SCR_WIDTH = dm.widthPixels;
		SCR_HEIGHT = dm.heightPixels;

		File root = new File(GlobalConst.CACHE_DIR);
		// External CACHE_DIR is used when storage is mounted and the directory exists or can be
		// made; otherwise the cache goes to .wsy under the app's internal files directory.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || (!root.isDirectory() && !root.mkdirs()))
		{
			root = new File(getFilesDir(), ".wsy");
		}
		cache_path = root.getAbsolutePath() + "/";
		temp_path = cache_path + "temp/";
		// temp_path is created up front, so callers can write into it directly.
		new File(temp_path).mkdirs();

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	// "pictures only on Wi-Fi" (pref picMode3G), as set now
	public static boolean picOnlyOnWifi()
	{
		return MyUtil.getBooleanPreferences(app, "picMode3G");
	}

	// whether Wi-Fi is connected now
	public static boolean wifiConnected()
	{
		NetworkInfo wifi = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null on devices without Wi-Fi, which counts as not connected.
		return wifi != null && wifi.isConnected();
	}
}
