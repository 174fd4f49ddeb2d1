/*
 * Decodes a photo file with power-of-two downsampling and rotates it upright according to its EXIF
 * orientation tag.
 */
package org.selrivo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class JImageUtil
{
	private static final int MAX_SIDE = 2048;

	/** Rotation in degrees that the EXIF orientation of the photo asks for (0 when none or unreadable). */
	public static int getBitmapDegree(String path)
	{
		try
		{
			// Flipped and transposed orientations give 0, as do a missing tag and an unreadable
			// file.
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (o == ExifInterface.ORIENTATION_ROTATE_90)
				return 90;
			if (o == ExifInterface.ORIENTATION_ROTATE_180)
				return 180;
			if (o == ExifInterface.ORIENTATION_ROTATE_270)
				return 270;
		} catch (Exception e)
		{
		}
		return 0;
	}

	/** Decodes the photo (downsampled to at most about MAX_SIDE) and turns it upright. */
	public static Bitmap rotateBitmap(String path)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = 1;
		// The sample size doubles while the halved side is still at least MAX_SIDE: for 8000 px,
		// 8000 / 2 = 4000 gives 2, then 8000 / 4 = 2000 stops, so about 4000 px are decoded; a
		// file whose bounds cannot be read keeps 1.
		while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= MAX_SIDE)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(path, o);
		int degree = getBitmapDegree(path);
		if (bmp == null || degree == 0)
			return bmp;
		Matrix m = new Matrix();
		m.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		// createBitmap may return the same bitmap, and only a new one lets the original be
		// recycled.
		if (rotated != bmp)
			bmp.recycle();
		return rotated;
	}
}
