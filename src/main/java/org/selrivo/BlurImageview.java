/*
 * Makes a blurred, opaque copy of a bitmap. BlurImages shrinks the source to an eighth on each
 * side, runs two rounds of horizontal then vertical box blur, and wraps the result in a drawable.
 * A null or empty bitmap yields null.
 */
package org.selrivo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// Blurred copy of a picture, used as a banner background.
public class BlurImageview {

	private static final int RADIUS = 4;

	public static Drawable BlurImages(Bitmap src, Context context) {
		if (src == null || src.getWidth() < 1 || src.getHeight() < 1) {
			return null;
		}
		// E.g. 800x400 becomes 100x50; a side shorter than 8 pixels is kept at 1.
		int w = Math.max(1, src.getWidth() / 8), h = Math.max(1, src.getHeight() / 8);
		Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
		int[] px = new int[w * h];
		small.getPixels(px, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			px = boxBlur(px, w, h, true);
			px = boxBlur(px, w, h, false);
		}
		Bitmap out = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
		return new BitmapDrawable(context.getResources(), out);
	}

	// one box-blur pass along rows (horizontal) or columns
	private static int[] boxBlur(int[] in, int w, int h, boolean horizontal) {
		int[] out = new int[in.length];
		int lines = horizontal ? h : w, len = horizontal ? w : h;
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++) {
				int r = 0, g = 0, b = 0, n = 0;
				// The window spans RADIUS on each side, 9 pixels inside the image, and is clipped
				// at the edges. n counts the samples actually taken, e.g. 5 at index 0.
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
					int c = in[horizontal ? l * w + k : k * w + l];
					r += (c >> 16) & 0xFF;
					g += (c >> 8) & 0xFF;
					b += c & 0xFF;
					n++;
				}
				// Alpha is forced to opaque.
				out[horizontal ? l * w + i : i * w + l] = 0xFF000000 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}
}
