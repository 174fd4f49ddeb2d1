/*
 * Static helpers shared across the app: lenient text-to-number parsing, phone and version checks,
 * local-time date formatting, view and intent shortcuts, picture resizing, and SharedPreferences
 * access. The logged-in user is kept in two places, and the user methods keep them in step. One is
 * the UserItem on the MyGlobal application object. The other is a JSON copy stored under key
 * "user" in the PREF_LOGIN file. loadUserInfo fills the in-memory user from that copy and then
 * reloads the blocked and muted id lists; those lists depend on the user idx, so the user must be
 * set first. processLogout cuts both copies down to the phone number and restarts at
 * splashActivity.
 */
package org.selrivo;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.elvorio.sqms.GlobalConst;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.items.Macro;
import com.elvorio.sqms.items.UserItem;
import com.elvorio.sqms.splashActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.selrivo.crop.ImageUtil;

public final class MyUtil
{
	private static final String PREF_LOGIN = "login_wsy";		// saved user (JSON under "user")
	/**
	 * Separate preference file, read and written only by readSecurePrefer and saveSecurePrefer.
	 */
	private static final String PREF_SECURE = "secure_wsy";
	/**
	 * Key in the default preference file that holds the last version string passed to
	 * saveCurrentVersion.
	 */
	private static final String KEY_VERSION = "app_version";

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private MyUtil() {}

	/* ---------- strings and numbers ---------- */

	public static boolean isEmpty(String s)
	{
		// Whitespace counts as content here. isValid is the trimming variant, so " " is not empty
		// but is not valid either.
		return s == null || s.length() == 0;
	}

	public static boolean isValid(String s)
	{
		return s != null && s.trim().length() > 0;
	}

	public static String getStrFromObj(Object o)
	{
		// null becomes "" rather than "null", so callers can concatenate or compare without
		// checking for null.
		return o == null ? "" : o.toString();
	}

	public static String getStringFromObj(Object o)
	{
		return getStrFromObj(o);
	}

	public static int getIntFromObj(Object o)
	{
		// Goes through the long parser, so "7.9" gives 7 and unparsable text gives 0.
		return (int) getLongFromObj(o);
	}

	public static long getLongFromObj(Object o)
	{
		// Number objects skip text parsing; longValue truncates, so a Double 2.7 yields 2.
		if (o instanceof Number)
			return ((Number) o).longValue();
		return o == null ? 0 : getLongFromString(o.toString());
	}

	public static int getIntFromString(String s)
	{
		return (int) getLongFromString(s);
	}

	public static long getLongFromString(String s)
	{
		// Whole numbers parse directly. Anything Long.parseLong rejects, including null (the trim
		// throws), falls back to the double parser: "12.8" gives 12, while "abc" or null gives 0.
		try
		{
			return Long.parseLong(s.trim());
		} catch (Exception e)
		{
			return (long) getDoubleFromString(s);
		}
	}

	public static double getDoubleFromString(String s)
	{
		try
		{
			// null, blank or non-numeric text gives 0, so a real 0 cannot be told apart from a
			// failed parse.
			return Double.parseDouble(s.trim());
		} catch (Exception e)
		{
			return 0;
		}
	}

	public static String getString(double value, int decimals)
	{
		// decimals sets the digits after the point, with rounding: getString(3.14159, 2) builds
		// "%.2f" and gives "3.14". Locale.US keeps a dot as the separator on devices whose locale
		// uses a comma.
		return String.format(java.util.Locale.US, "%." + decimals + "f", value);
	}

	public static boolean isMobile(String s)
	{
		// Accepts exactly 11 digits that start with 1 followed by 3 to 9, and nothing else.
		// "13912345678" passes; "12912345678" and "1391234567" fail.
		return s != null && s.matches("^1[3-9]\\d{9}$");
	}

	// contact numbers: spaces, dashes and a +86 / 0086 prefix are tolerated
	public static boolean checkMobileNO(String phone)
	{
		if (phone == null)
			return false;
		// Brackets are stripped too. For example, "+86 139-1234-5678" becomes "+8613912345678",
		// and cutting the prefix leaves "13912345678", which isMobile accepts.
		String p = phone.replaceAll("[\\s\\-()]", "");
		if (p.startsWith("+86"))
			p = p.substring(3);
		else if (p.startsWith("0086"))
			p = p.substring(4);
		return isMobile(p);
	}

	public static String getEncriptPhone(String phone)
	{
		if (phone == null)
			return "";
		if (phone.length() < 7)
			return phone;
		// Keeps the first 3 and last 4 characters, so "13912345678" shows as "139****5678".
		// Strings shorter than 7 characters come back unmasked.
		return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	// dotted versions compared numerically, a - b
	public static int compareVersion(String a, String b)
	{
		String[] x = (a == null ? "" : a.trim()).split("\\.");
		String[] y = (b == null ? "" : b.trim()).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			// Missing parts and non-numeric parts both count as 0, so "1.0" equals "1". "1.10"
			// against "1.9" returns 10 - 9 = 1, a numeric rather than a string order.
			int d = (i < x.length ? getIntFromString(x[i]) : 0) - (i < y.length ? getIntFromString(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	public static String getMD5(String s)
	{
		// Lower-cases whatever MD5Util.MD5 returns, so callers always get one letter case.
		return MD5Util.MD5(s).toLowerCase();
	}

	// URL-safe Base64 of the UTF-8 bytes, for shop link parameters
	public static String passport_encrypt(String s)
	{
		try
		{
			// URL_SAFE uses '-' and '_' in place of '+' and '/'. NO_PADDING drops the trailing '='
			// and NO_WRAP avoids line breaks. null is encoded as empty input, and an encoding
			// failure returns "".
			return Base64.encodeToString((s == null ? "" : s).getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (Exception e)
		{
			return "";
		}
	}

	/* ---------- dates ---------- */

	public static long getNowTimestamp()
	{
		return System.currentTimeMillis();
	}

	// today's 00:00 in ms: stable within a day
	public static long getTodayTimestamp()
	{
		// Uses the device's default time zone, so the value shifts with the zone setting.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static Date TimeStamp2Date(String ts)
	{
		long ms = getLongFromString(ts);
		// Zero, negative or unparsable text gives null rather than the epoch.
		return ms > 0 ? new Date(ms) : null;
	}

	public static String getDateYMD(long ms)
	{
		// Creates a new formatter on every call because SimpleDateFormat is not thread-safe.
		// Output uses the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	public static long getTimeFromString(String ymd)
	{
		try
		{
			// A parse failure, including null, gives 0. On success the result is local midnight of
			// that day.
			return new SimpleDateFormat("yyyy-MM-dd").parse(ymd).getTime();
		} catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Shared by the getDate* methods: reads one Calendar field in the default time zone.
	 */
	private static int datePart(long ms, int field)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return c.get(field);
	}

	public static int getDateY(long ms)
	{
		return datePart(ms, Calendar.YEAR);
	}

	public static int getDateM(long ms)
	{
		// Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
		return datePart(ms, Calendar.MONTH) + 1;
	}

	public static int getDateD(long ms)
	{
		return datePart(ms, Calendar.DAY_OF_MONTH);
	}

	public static int getAge(String birthdayYMD)
	{
		long ms;
		try
		{
			ms = new SimpleDateFormat("yyyy-MM-dd").parse(birthdayYMD).getTime();
		} catch (Exception e)
		{
			return 0;
		}
		long now = System.currentTimeMillis();
		// Takes the year difference and subtracts one when this year's birthday has not yet come.
		// Born on month 6 day 15 and checked on month 6 day 14, twenty-four years later, this
		// gives 24 - 1 = 23.
		int age = getDateY(now) - getDateY(ms);
		if (getDateM(now) < getDateM(ms) || (getDateM(now) == getDateM(ms) && getDateD(now) < getDateD(ms)))
			age--;
		// A birthday in the future would give a negative age, so it is clamped to 0, the same
		// result an unparsable string gets.
		return Math.max(age, 0);
	}

	// "HH:mm" today, "yesterday HH:mm", "MM-dd HH:mm" this year, else the full date
	public static String getChatDateTime(Context ctx, Date date)
	{
		long now = System.currentTimeMillis();
		// Days are compared as formatted yyyy-MM-dd strings in local time. A message from 23:59
		// the previous evening therefore counts as yesterday even a few minutes later.
		String ymd = getDateYMD(date.getTime());
		String hm = new SimpleDateFormat("HH:mm").format(date);
		if (ymd.equals(getDateYMD(now)))
			return hm;
		if (ymd.equals(getDateYMD(now - 24L * 3600 * 1000)))
			return ctx.getString(R.string.label_zuotian) + " " + hm;
		if (getDateY(now) == getDateY(date.getTime()))
			return new SimpleDateFormat("MM-dd HH:mm").format(date);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/* ---------- screen, views, dialogs ---------- */

	public static int convertDipToPixels(Context ctx, float dp)
	{
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at
		// density 1.5 is 4.5, and adding 0.5 gives 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context ctx)
	{
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getCharacterWidth(String text, int textSizePx)
	{
		// Measures with a fresh Paint using the default typeface at textSizePx pixels. null text
		// measures 0.
		Paint p = new Paint();
		p.setTextSize(textSizePx);
		return text == null ? 0 : p.measureText(text);
	}

	// onRefreshComplete is ignored inside onRefresh, so it is posted
	public static void postRefreshComplete(final PullToRefreshBase<?> view)
	{
		// A null view is ignored.
		if (view != null)
			view.post(new Runnable() {
				public void run()
				{
					view.onRefreshComplete();
				}
			});
	}

	public static void showToast(String text, Context ctx)
	{
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	public static void showOkToastText(Context ctx, String text)
	{
		// Behaves exactly like showToast, with the arguments in the other order.
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	public static void showQuestionView(Context ctx, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative)
	{
		// Either listener may be null; the button then just closes the dialog.
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, onPositive).setNegativeButton(negativeText, onNegative).show();
	}

	// false keeps an AlertDialog open after its button was clicked
	public static void setDialogCloseState(DialogInterface dialog, boolean canClose)
	{
		try
		{
			// Sets the private mShowing field of Dialog by reflection. If the field cannot be
			// found or set, the exception is swallowed and nothing changes.
			Field f = Dialog.class.getDeclaredField("mShowing");
			f.setAccessible(true);
			f.set(dialog, canClose);
		} catch (Exception e)
		{
		}
	}

	public static void copyToClipboard(Context ctx, String text)
	{
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// getSystemService may return null, in which case nothing is copied. "text" is only the
		// clip's label.
		if (cm != null)
			cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static void gotoHandler(int type, int state, String content, Handler handler)
	{
		if (handler == null)
			return;
		// The receiver must read "type", "state" and "content" from getData(), because what, arg1
		// and arg2 are left unset.
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putInt("state", state);
		b.putString("content", content);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public static void gotoIntentCallPhone(Context ctx, String url)
	{
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		startView(ctx, new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
	}

	public static void gotoIntentCallEmail(Context ctx, String mailtoUrl, String subject, String body)
	{
		// A null subject or body is left out instead of being added as an empty extra.
		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl));
		if (subject != null)
			it.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null)
			it.putExtra(Intent.EXTRA_TEXT, body);
		startView(ctx, it);
	}

	private static void startView(Context ctx, Intent it)
	{
		try
		{
			// NEW_TASK lets callers pass a non-Activity context such as the application. Failures,
			// for example when no app handles the intent, are swallowed without any feedback.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
		} catch (Exception e)
		{
		}
	}

	/* ---------- system state ---------- */

	public static boolean canConnect(Context ctx, boolean showToast)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager or no active network counts as offline.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		boolean ok = ni != null && ni.isConnected();
		if (!ok && showToast)
			Toast.makeText(ctx, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
		return ok;
	}

	public static boolean isAppIsInBackground(Context ctx)
	{
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Returns false only when a foreground process lists this package. A missing manager or
		// process list reports the app as in the background.
		List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
		if (list != null)
			for (ActivityManager.RunningAppProcessInfo p : list)
				if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && p.pkgList != null)
					for (String pkg : p.pkgList)
						if (pkg.equals(ctx.getPackageName()))
							return false;
		return true;
	}

	// opens and closes the microphone once so the permission question comes up early; throws when refused
	public static void verifyRecordAuth()
	{
		// getMinBufferSize returns a negative error code when the format is unsupported, so the
		// buffer size is floored at 1024 bytes.
		int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 1024));
		try
		{
			rec.startRecording();
			rec.stop();
		} finally
		{
			// Released in finally so the microphone is freed even when startRecording throws.
			rec.release();
		}
	}

	/* ---------- files and images ---------- */

	public static boolean checkAlreadyDowned(String filePath)
	{
		File f = new File(filePath == null ? "" : filePath);
		// An empty file counts as not downloaded. A null path checks "" and gives false.
		return f.isFile() && f.length() > 0;
	}

	public static void DeleteFile(String path)
	{
		// The result of delete is ignored, so a missing file or a failed delete goes unreported.
		if (!isEmpty(path))
			new File(path).delete();
	}

	public static void copy(String srcPath, String destPath) throws IOException
	{
		File dest = new File(destPath);
		// Creates the destination folders first. Both streams are closed in finally, output before
		// input, even when the copy throws.
		if (dest.getParentFile() != null)
			dest.getParentFile().mkdirs();
		InputStream in = new FileInputStream(srcPath);
		try
		{
			OutputStream out = new FileOutputStream(dest);
			try
			{
				ImageUtil.copyStream(in, out);
			} finally
			{
				out.close();
			}
		} finally
		{
			in.close();
		}
	}

	// per-user folder for saved pictures: <cache>/save/<user>/<kind>_<target>/<yyyyMM>/
	public static String getMonthPath(Context ctx, long userIdx, int kind, long targetIdx)
	{
		// The month comes from the current clock, so pictures saved either side of a month change
		// go to different folders. For example, user 12, kind 1, target 34 gives cache_path +
		// "save/12/1_34/" + yyyyMM + "/". The result of mkdirs is not checked.
		String dir = MyGlobal.cache_path + "save/" + userIdx + "/" + kind + "_" + targetIdx + "/"
				+ new SimpleDateFormat("yyyyMM").format(new Date()) + "/";
		new File(dir).mkdirs();
		return dir;
	}

	// height / width of the image file, 1 when it cannot be read
	public static float getImageRate(String imagePath)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// A bounds-only decode reads the header without allocating pixels. An 800x600 file gives
		// 600 / 800 = 0.75.
		BitmapFactory.decodeFile(imagePath, o);
		return (o.outWidth > 0 && o.outHeight > 0) ? (float) o.outHeight / o.outWidth : 1f;
	}

	public static void saveBitmapToFile(Bitmap bmp, String path)
	{
		try
		{
			// An IOException while writing is swallowed.
			Utils.saveBitmap2File(bmp, path, Bitmap.CompressFormat.JPEG);
		} catch (IOException e)
		{
		}
	}

	/**
	 * The longest side, in pixels, that both compressImage methods produce.
	 */
	private static final int MAX_SIDE = 1280;

	// re-encodes the picture as JPEG, at most MAX_SIDE px on its longer side
	public static void compressImage(File file) throws IOException
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		o.inSampleSize = 1;
		// Keeps halving only while the next halving would still leave the longer side at or above
		// MAX_SIDE, so the exact scaling is left to the Bitmap overload. A 4000x3000 file stops at
		// sample 2, is decoded at 2000x1500 and is then scaled to 1280x960. An unreadable file
		// leaves outWidth at -1, so the loop stops at 1, decodeFile returns null and the file is
		// left untouched.
		while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= MAX_SIDE)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), o);
		if (bmp != null)
			compressImage(bmp, file);
	}

	public static void compressImage(Bitmap bitmap, File file) throws IOException
	{
		if (bitmap == null)
			return;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		Bitmap bmp = bitmap;
		// Scales only when the picture is too big: 2000x1500 gives r = 0.64 and 1280x960.
		// Math.max(1, ...) stops a very thin picture from scaling to a zero-length side.
		if (Math.max(w, h) > MAX_SIDE)
		{
			float r = (float) MAX_SIDE / Math.max(w, h);
			bmp = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * r)), Math.max(1, (int) (h * r)), true);
		}
		OutputStream out = new FileOutputStream(file);
		try
		{
			// Quality 80. A bitmap already within MAX_SIDE is written at its own size.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally
		{
			out.close();
		}
	}

	/* ---------- preferences ---------- */

	private static SharedPreferences prefs(Context ctx, String name)
	{
		// MODE_PRIVATE keeps the file readable only by this app.
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static boolean getBooleanPreferences(Context ctx, String key)
	{
		// A missing key reads as false.
		return prefs(ctx, GlobalConst.PREFERENCE_NAME).getBoolean(key, false);
	}

	// switches that start "on"
	public static boolean getBooleanPreferences1(Context ctx, String key)
	{
		return prefs(ctx, GlobalConst.PREFERENCE_NAME).getBoolean(key, true);
	}

	public static void putBooleanPreferences(Context ctx, String key, boolean value)
	{
		// commit writes synchronously on the calling thread, and its success flag is ignored; the
		// other put methods here work the same way.
		prefs(ctx, GlobalConst.PREFERENCE_NAME).edit().putBoolean(key, value).commit();
	}

	public static String getStringPreferences(Context ctx, String key)
	{
		// A missing key reads as an empty string, never null.
		return prefs(ctx, GlobalConst.PREFERENCE_NAME).getString(key, "");
	}

	public static void putStringPreferences(Context ctx, String key, String value)
	{
		prefs(ctx, GlobalConst.PREFERENCE_NAME).edit().putString(key, value).commit();
	}

	public static String readSecurePrefer(Context ctx, String key)
	{
		return prefs(ctx, PREF_SECURE).getString(key, "");
	}

	public static void saveSecurePrefer(Context ctx, String key, String value)
	{
		prefs(ctx, PREF_SECURE).edit().putString(key, value).commit();
	}

	// non-zero while this app version has not been started before (first install included)
	public static int isStartNewVersion(Context ctx)
	{
		// Compares the stored string with MyHttpConnection.version and returns 1 until
		// saveCurrentVersion stores that same value.
		return MyHttpConnection.version.equals(prefs(ctx, GlobalConst.PREFERENCE_NAME).getString(KEY_VERSION, "")) ? 0 : 1;
	}

	public static void saveCurrentVersion(Context ctx)
	{
		prefs(ctx, GlobalConst.PREFERENCE_NAME).edit().putString(KEY_VERSION, MyHttpConnection.version).commit();
	}

	/* ---------- logged-in user ---------- */

	private static MyGlobal global(Context ctx)
	{
		// Requires the Application subclass to be MyGlobal; any other application class makes this
		// cast throw.
		return (MyGlobal) ctx.getApplicationContext();
	}

	private static void saveLogin(Context ctx, JSONObject obj)
	{
		// Replaces the whole stored user JSON.
		prefs(ctx, PREF_LOGIN).edit().putString("user", obj.toJSONString()).commit();
	}

	private static void saveLoginField(Context ctx, String key, String value)
	{
		// Read-modify-write of a single field, so the other saved fields stay. With nothing
		// stored, "{}" starts an object that holds only this key.
		JSONObject obj = JSON.parseObject(prefs(ctx, PREF_LOGIN).getString("user", "{}"));
		obj.put(key, value);
		saveLogin(ctx, obj);
	}

	// restores the saved user (or an empty one) and its blocked / muted lists
	public static void loadUserInfo(Context ctx)
	{
		MyGlobal myglobal = global(ctx);
		UserItem user = null;
		try
		{
			// SupportNonPublicField lets fastjson fill private fields of UserItem. A parse error
			// leaves user null, which is then replaced by a blank UserItem.
			user = JSON.parseObject(prefs(ctx, PREF_LOGIN).getString("user", "{}"), UserItem.class, Feature.SupportNonPublicField);
		} catch (Exception e)
		{
		}
		myglobal.user = user != null ? user : new UserItem();
		// Must come after the assignment above, because the muted-group key uses the new user's
		// idx.
		loadIdxLists(ctx, myglobal);
	}

	private static void loadIdxLists(Context ctx, MyGlobal myglobal)
	{
		// Both lists are cleared first so repeated loads do not duplicate entries. Blocked friends
		// use one app-wide key, while muted groups are stored per user under "noGroupIdx_" plus
		// the user idx.
		myglobal.arrBlockFriend.clear();
		myglobal.arrBlockFriend.addAll(Utils.getStringArrayFromStr(getStringPreferences(ctx, "noFriendIdx")));
		myglobal.arrNoNotifyGroup.clear();
		myglobal.arrNoNotifyGroup.addAll(Utils.getStringArrayFromStr(getStringPreferences(ctx, "noGroupIdx_" + myglobal.user.getUserIdx())));
	}

	public static void loadLoginInfo(Context ctx)
	{
		MyGlobal myglobal = global(ctx);
		// Reloads only when there is no user or its phone is empty. An in-memory user with a phone
		// is kept even if the stored copy differs.
		if (myglobal.user == null || isEmpty(myglobal.user.getUserPhone()))
			loadUserInfo(ctx);
	}

	public static void saveUserInfo(Context ctx)
	{
		MyGlobal myglobal = global(ctx);
		if (myglobal.user == null)
			return;
		// Stores the whole user as fastjson serializes it, then refreshes the id lists in case the
		// user idx changed.
		saveLogin(ctx, (JSONObject) JSON.toJSON(myglobal.user));
		loadIdxLists(ctx, myglobal);
	}

	public static void saveUserPasswordInfo(Context ctx)
	{
		// Updates only this field in the stored JSON and keeps the rest of the saved user;
		// saveUserPhoneInfo does the same for the phone.
		saveLoginField(ctx, "userPassword", global(ctx).user.getUserPassword());
	}

	public static void saveUserPhoneInfo(Context ctx)
	{
		saveLoginField(ctx, "userPhone", global(ctx).user.getUserPhone());
	}

	// the saved copy only: the in-memory password is still used for shop links
	public static void clearUserPassword(Context ctx)
	{
		saveLoginField(ctx, "userPassword", "");
	}

	// true when result was a code handled here (-1, or -102/-103/-104 which also log out)
	public static boolean processErrorResult(Context ctx, String result, String msg)
	{
		int text;
		// Each known code maps to its message string. An unknown code returns false with no toast,
		// leaving the handling to the caller.
		if (GlobalConst.RESULT_ERROR_PARAM.equals(result))
			text = R.string.result_error_param;
		else if (GlobalConst.RESULT_ERROR_DONGJIE.equals(result))
			text = R.string.result_error_dongjie;
		else if (GlobalConst.RESULT_ERROR_BUCUNZAI.equals(result))
			text = R.string.result_error_bucunzai;
		else if (GlobalConst.RESULT_ERROR_OTHER.equals(result))
			text = R.string.result_error_other;
		else
			return false;
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
		if (!GlobalConst.RESULT_ERROR_PARAM.equals(result))
			processLogout(ctx);
		return true;
	}

	// forced logout: only the phone stays saved; the task is cleared and splash shows Login / Register
	public static void processLogout(Context ctx)
	{
		if (ctx == null)
			return;
		MyGlobal myglobal = global(ctx);
		String phone = myglobal.user == null ? "" : myglobal.user.getUserPhone();
		// The stored user is replaced by an object holding only userPhone, so the next
		// loadUserInfo yields a blank user with the phone filled in.
		JSONObject obj = new JSONObject();
		obj.put("userPhone", phone);
		saveLogin(ctx, obj);
		myglobal.user = new UserItem();
		myglobal.user.setUserPhone(phone);

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
		// Local broadcasts reach only receivers registered in this process: first the logout
		// notice, then the request for open activities to finish.
		lbm.sendBroadcast(new Intent(Macro.AccountLogout));
		lbm.sendBroadcast(new Intent(Macro.FinishActivity));

		Intent it = new Intent(ctx, splashActivity.class);
		it.putExtra("call_type", 1);
		// CLEAR_TASK works only together with NEW_TASK and removes every activity in the task
		// before the splash screen starts. call_type 1 is passed to splashActivity.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(it);
	}
}
