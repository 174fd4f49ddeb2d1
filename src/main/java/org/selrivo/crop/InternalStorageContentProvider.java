/*
 * Content provider that hands out one writable file in the app's files directory, whatever uri is
 * asked for. Only openFile does real work; getType always reports JPEG, and every query, insert,
 * delete and update returns null or 0.
 */
package org.selrivo.crop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Lets the camera app write its picture into the app's internal wsy_temp.jpg when there is no SD card. */
public class InternalStorageContentProvider extends ContentProvider
{
	/**
	 * openFile ignores the uri, so the file name in it is only descriptive; every uri of this
	 * authority opens the same file.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.elvorio.sqms.internalstorage/wsy_temp.jpg");

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File file = new File(getContext().getFilesDir(), "wsy_temp.jpg");
		try
		{
			// createNewFile leaves an existing file alone, so every request reuses the same file.
			// An IOException is rethrown as FileNotFoundException because that is the only checked
			// exception openFile may throw.
			file.createNewFile();
		} catch (IOException e)
		{
			throw new FileNotFoundException(e.getMessage());
		}
		// Read-write lets the other app write the photo through the descriptor; MODE_CREATE still
		// creates the file if it is gone by now.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}

	@Override
	public String getType(Uri uri)
	{
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
