/*
 * Turns a picked uri into a readable local file path. It tries the uri itself first, then the
 * providers' _data column, and last copies the content into the cache directory.
 */
package org.selrivo.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil
{
	/**
	 * Absolute file path for a file:// or content:// uri. When the provider gives no readable
	 * path, the content is copied into the cache directory and that copy's path is returned.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();

		String path = null;
		Uri query = uri;
		String selection = null;
		String[] args = null;
		if (DocumentsContract.isDocumentUri(context, uri))
		{
			// Document ids have the form "type:id", e.g. "image:42" gives type "image" and row 42.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			String authority = uri.getAuthority();
			// Only the primary volume maps straight to a path; other volumes fall through to the
			// query below.
			if ("com.android.externalstorage.documents".equals(authority) && split.length > 1 && "primary".equalsIgnoreCase(split[0]))
			{
				path = Environment.getExternalStorageDirectory() + "/" + split[1];
			}
			else if ("com.android.providers.media.documents".equals(authority) && split.length > 1)
			{
				// Any type other than image or audio is looked up as video.
				query = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				selection = "_id=?";
				args = new String[]{split[1]};
			}
		}
		// Other uris and unmatched documents query the original uri with no selection.
		if (path == null)
			path = queryData(context, query, selection, args);
		// A path that is missing or unreadable is not returned; the cache copy is used instead.
		if (path != null && new File(path).canRead())
			return path;
		return copyToCache(context, uri);
	}

	private static String queryData(Context context, Uri uri, String selection, String[] args)
	{
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e)
		{
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	private static String copyToCache(Context context, Uri uri)
	{
		String name = uri.getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and dash become "_"; a later pick
		// with the same last segment overwrites this copy.
		File file = new File(context.getCacheDir(), "pick_" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_")));
		try
		{
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e)
		{
			// A partly written copy is deleted and null is returned.
			file.delete();
			return null;
		}
	}
}
