/*
 * Stateless static helpers. They include thin delegates to MyUtil for sizes and dates, and a
 * blocking POST and image download through HttpURLConnection that must not run on the UI thread.
 * They also write files after creating their parent folders, build date labels for the moments
 * feed, and build a signing input from RequestParams by reflection. The rest read numbers from
 * view tags.
 */
package com.elvorio.sqms;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.crop.ImageUtil;

public final class Utils
{
	/**
	 * The private constructor blocks instances.
	 */
	private Utils() {}

	public static int convertDipToPixels(Context ctx, float dp)
	{
		return MyUtil.convertDipToPixels(ctx, dp);
	}

	public static int getScreenWidth(Context ctx)
	{
		return MyUtil.getScreenWidth(ctx);
	}

	public static int getScreenHeight(Context ctx)
	{
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean isEmpty(String s)
	{
		return MyUtil.isEmpty(s);
	}

	public static long getCurrentDate()
	{
		return System.currentTimeMillis();
	}

	public static String getDateYYYYMMDDFromLong(long ms)
	{
		return MyUtil.getDateYMD(ms);
	}

	public static int getAgeFromMili(long ms)
	{
		// The age is computed from the date formatted by getDateYMD, not from the raw
		// milliseconds.
		return MyUtil.getAge(MyUtil.getDateYMD(ms));
	}

	public static String convertStreamToString(InputStream in, String charset) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try
		{
			// Bytes are collected first and decoded once at the end, so a multi-byte character
			// split across two reads stays intact; the stream is closed even on failure.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally
		{
			in.close();
		}
		return out.toString(charset);
	}

	// synchronous form-urlencoded POST; returns the response body
	public static String postHttpSSL(Context ctx, String url, List<NameValuePair> params) throws IOException
	{
		StringBuilder body = new StringBuilder();
		if (params != null)
			for (NameValuePair p : params)
			{
				if (body.length() > 0)
					body.append('&');
				// Names and values are URL-encoded and a null value becomes empty, so the pair ("a
				// b", null) is sent as "a+b=".
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			int code = con.getResponseCode();
			// Any non-2xx code throws with the code and the URL, for example "HTTP 404 …"; a 204
			// passes.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + url);
			return convertStreamToString(con.getInputStream(), "UTF-8");
		} finally
		{
			// Disconnect runs even when writing or reading throws.
			con.disconnect();
		}
	}

	// GET without cache, written over destPath; true when a non-empty file arrived
	public static boolean downloadImage_with_Get_Force(String url, String destPath) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setUseCaches(false);
			// Any status other than 200, even another 2xx, returns false before the destination
			// file is opened, so an existing file is left as it was.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			File f = new File(destPath);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			InputStream in = con.getInputStream();
			// FileOutputStream overwrites any existing file at destPath.
			OutputStream out = new FileOutputStream(f);
			try
			{
				ImageUtil.copyStream(in, out);
			} finally
			{
				out.close();
				in.close();
			}
			// A 200 with an empty body still returns false.
			return f.length() > 0;
		} finally
		{
			con.disconnect();
		}
	}

	public static void saveBitmap2File(Bitmap bmp, String path, Bitmap.CompressFormat format) throws IOException
	{
		// A null bitmap writes nothing and creates no folder.
		if (bmp == null)
			return;
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try
		{
			// Quality 90 applies to lossy formats; Android ignores it for PNG.
			bmp.compress(format, 90, out);
		} finally
		{
			out.close();
		}
	}

	public static String getFolderPathFromFile(String filePath)
	{
		String parent = new File(filePath).getParent();
		// Returns "" when the path has no parent: "a.jpg" gives "", while "/x/y/a.jpg" gives
		// "/x/y".
		return parent == null ? "" : parent;
	}

	// new timestamped file in the user's media folder (type 0 = image, 1 = video)
	public static String getOutputMediaFile(long userIdx, int mediaType)
	{
		// Each user gets a folder under MyGlobal.cache_path, created on demand.
		File dir = new File(MyGlobal.cache_path + "media/" + userIdx);
		dir.mkdirs();
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		return new File(dir, (mediaType == GlobalConst.MEDIA_TYPE_VIDEO ? "VID_" + stamp + ".mp4" : "IMG_" + stamp + ".jpg")).getAbsolutePath();
	}

	public static String getPengyouquanDate(Context ctx, long logDate)
	{
		return MyUtil.getChatDateTime(ctx, new Date(logDate));
	}

	// "today" / "yesterday" label, otherwise the day of the month
	public static String getPengyouquanDay(Context ctx, long logDate)
	{
		String ymd = MyUtil.getDateYMD(logDate);
		long now = System.currentTimeMillis();
		// Days are compared as formatted dates, and yesterday is taken as exactly 24 hours before
		// now.
		if (ymd.equals(MyUtil.getDateYMD(now)))
			return ctx.getString(R.string.label_jintian);
		if (ymd.equals(MyUtil.getDateYMD(now - 24L * 3600 * 1000)))
			return ctx.getString(R.string.label_zuotian);
		// Older dates give the two-digit day of the month, so the 5th gives "05".
		return new SimpleDateFormat("dd").format(new Date(logDate));
	}

	public static String getPengyouquanYue(Context ctx, long logDate)
	{
		// Abbreviated month name in the device's configured locale.
		return new SimpleDateFormat("MMM", ctx.getResources().getConfiguration().locale).format(new Date(logDate));
	}

	// values of the request parameters sorted by name, joined (input of ya_sign)
	@SuppressWarnings("unchecked")
	public static String getRequestParamValueList(RequestParams params)
	{
		if (params == null)
			return "";
		try
		{
			// Reads the non-public getParamsList by reflection; if it is missing or fails, the
			// catch returns "".
			Method m = RequestParams.class.getDeclaredMethod("getParamsList");
			m.setAccessible(true);
			List<NameValuePair> list = new ArrayList<NameValuePair>((List<NameValuePair>) m.invoke(params));
			// Values are sorted by name and joined with no separator, so {b=2, a=1} gives "12".
			Collections.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
			StringBuilder sb = new StringBuilder();
			for (NameValuePair p : list)
				sb.append(p.getValue());
			return sb.toString();
		} catch (Exception e)
		{
			return "";
		}
	}

	public static ArrayList<String> getStringArrayFromStr(String csv)
	{
		ArrayList<String> arr = new ArrayList<String>();
		// Parts are trimmed and blank ones dropped: " a, ,b" gives [a, b], and null gives an empty
		// list.
		if (csv != null)
			for (String s : csv.split(","))
				if (s.trim().length() > 0)
					arr.add(s.trim());
		return arr;
	}

	public static int getVTagByPreTag(View v, String prefix)
	{
		return tagNumber(v.getTag(), prefix);
	}

	public static int getVTagByPreTag(View v, int tagKey, String prefix)
	{
		return tagNumber(v.getTag(tagKey), prefix);
	}

	/**
	 * Parses the number after the prefix from the tag's toString. Tag "item_3" with prefix "item_"
	 * gives 3; a null tag, another prefix or a non-number gives -1.
	 */
	private static int tagNumber(Object tag, String prefix)
	{
		if (tag == null || !tag.toString().startsWith(prefix))
			return -1;
		try
		{
			return Integer.parseInt(tag.toString().substring(prefix.length()));
		} catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public static int getVTagInt(View v)
	{
		// No fallback here: a null tag or a tag that is not a number throws.
		return Integer.parseInt(v.getTag().toString());
	}

	public static void hideKeyboard(Context ctx, View v)
	{
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A missing input service or a null view makes this a no-op.
		if (imm != null && v != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
