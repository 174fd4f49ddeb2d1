/*
 * Lets the user pick a rectangle of a picture and writes it out as a JPEG. The source is decoded
 * with power-of-two subsampling and turned upright from its EXIF orientation. CropView then holds
 * the crop rectangle in bitmap pixels and maps it to screen coordinates only for drawing and
 * touch. Save cuts that rectangle, optionally downscales it and writes it to the destination,
 * while Original returns the source path untouched. Extras: "scale" defaults to true,
 * "originalEnabled" shows the Original button, and an aspectX or aspectY of 0 leaves the shape
 * free.
 */
package org.selrivo.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elvorio.sqms.R;

import java.io.File;
import java.io.FileOutputStream;

// Crops the picture at "image-path" to aspectX:aspectY, saves it to "dest-path" and returns that path as "image-path".
public class CropImage extends Activity implements View.OnClickListener {

	/**
	 * Bounds both the decoded picture and the saved output.
	 */
	private static final int MAX_SIDE = 1280;
	private String mSrcPath;
	private String mDestPath;
	private boolean mScale;
	private Bitmap mBitmap;
	private CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		Intent it = getIntent();
		mSrcPath = it.getStringExtra("image-path");
		mDestPath = it.getStringExtra("dest-path");
		// Without a dest-path, saving overwrites the source file.
		if (mDestPath == null) {
			mDestPath = mSrcPath;
		}
		mScale = it.getBooleanExtra("scale", true);
		mBitmap = loadBitmap(mSrcPath);
		// A missing or undecodable source shows a toast and finishes without a result, so the
		// caller receives RESULT_CANCELED.
		if (mBitmap == null) {
			Toast.makeText(this, R.string.grp_crop_shibai, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mCropView = new CropView(this, mBitmap, it.getIntExtra("aspectX", 0), it.getIntExtra("aspectY", 0));
		((FrameLayout) findViewById(R.id.flCropArea)).addView(mCropView,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.btnCropCancel).setOnClickListener(this);
		findViewById(R.id.btnCropSave).setOnClickListener(this);
		View original = findViewById(R.id.btnCropOriginal);
		original.setVisibility(it.getBooleanExtra("originalEnabled", false) ? View.VISIBLE : View.GONE);
		original.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnCropOriginal) {
			// Writes nothing and hands back the source path as it is.
			returnPath(mSrcPath);
		} else if (id == R.id.btnCropSave) {
			if (saveCrop()) {
				returnPath(mDestPath);
			} else {
				Toast.makeText(this, R.string.grp_crop_shibai, Toast.LENGTH_SHORT).show();
			}
		} else {
			// Cancel, and any other clicked view, ends the activity with RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void returnPath(String path) {
		Intent data = new Intent();
		data.putExtra("image-path", path);
		setResult(RESULT_OK, data);
		finish();
	}

	private boolean saveCrop() {
		RectF c = mCropView.crop;
		// Rounds the crop rectangle to whole pixels and clamps it to the bitmap so createBitmap
		// stays in range. On a 1000-wide bitmap, left 899.6 and width 100.7 give x = 900 and w =
		// min(100, 101) = 100.
		int x = Math.max(0, Math.round(c.left)), y = Math.max(0, Math.round(c.top));
		int w = Math.min(mBitmap.getWidth() - x, Math.round(c.width()));
		int h = Math.min(mBitmap.getHeight() - y, Math.round(c.height()));
		if (w < 1 || h < 1 || mDestPath == null) {
			return false;
		}
		Bitmap out = Bitmap.createBitmap(mBitmap, x, y, w, h);
		// f is below 1 only when the cut's longer side exceeds MAX_SIDE; downscaling happens then,
		// and only if "scale" was not turned off.
		float f = (float) MAX_SIDE / Math.max(w, h);
		if (mScale && f < 1) {
			out = Bitmap.createScaledBitmap(out, Math.max(1, (int) (w * f)), Math.max(1, (int) (h * f)), true);
		}
		try {
			File dest = new File(mDestPath);
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(dest);
			out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// decodes at most MAX_SIDE per side and applies the EXIF rotation
	private static Bitmap loadBitmap(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		opt.inSampleSize = 1;
		// Doubles the sample until the longer side fits within MAX_SIDE: 4000x3000 goes through 2
		// and then 4, and is decoded at 1000x750.
		while (Math.max(opt.outWidth, opt.outHeight) / opt.inSampleSize > MAX_SIDE) {
			opt.inSampleSize *= 2;
		}
		opt.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		if (bmp == null) {
			return null;
		}
		int degree = 0;
		try {
			// An unreadable EXIF block leaves the rotation at 0.
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			degree = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (Exception e) {
		}
		// Rotation happens before cropping, so the crop coordinates match the upright picture.
		if (degree != 0) {
			Matrix m = new Matrix();
			m.postRotate(degree);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		}
		return bmp;
	}

	// Shows the picture fitted to the view with a crop frame (bitmap coordinates): drag inside to move, drag the corner to resize.
	static class CropView extends View {
		/**
		 * Crop rectangle in bitmap pixels; saveCrop reads it directly.
		 */
		final RectF crop = new RectF();
		private final Bitmap bmp;
		/**
		 * Width divided by height for a fixed shape, or 0 for a free shape.
		 */
		private final float ratio;
		private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG), shade = new Paint();
		private final RectF shown = new RectF();
		/**
		 * scale is view pixels per bitmap pixel. lastX and lastY are the previous touch point in
		 * bitmap pixels.
		 */
		private float scale = 1, lastX, lastY;
		/**
		 * 0 means no drag, 1 moves the frame and 2 resizes it from the bottom-right corner.
		 */
		private int mode = 0;

		CropView(Context ctx, Bitmap bmp, int aspectX, int aspectY) {
			super(ctx);
			this.bmp = bmp;
			ratio = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0;
			frame.setColor(Color.WHITE);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(2 * ctx.getResources().getDisplayMetrics().density);
			shade.setColor(0x99000000);
			// Starts at 80% of the width, with the height taken from the ratio when one is set.
			// Too tall a frame is cut to the full height and its width recomputed: on a 1000x500
			// bitmap with ratio 1, 800x800 becomes 500x500, centred from (250, 0) to (750, 500).
			float w = bmp.getWidth() * 0.8f, h = ratio > 0 ? w / ratio : bmp.getHeight() * 0.8f;
			if (h > bmp.getHeight()) {
				h = bmp.getHeight();
				w = h * ratio;
			}
			crop.set((bmp.getWidth() - w) / 2, (bmp.getHeight() - h) / 2, (bmp.getWidth() + w) / 2, (bmp.getHeight() + h) / 2);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Fits the whole bitmap and centres it. A 1080x1600 view showing 1000x750 gets scale
			// 1.08 and a shown area of 1080x810, starting 395 px down.
			scale = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
			float ox = (w - bmp.getWidth() * scale) / 2, oy = (h - bmp.getHeight() * scale) / 2;
			shown.set(ox, oy, ox + bmp.getWidth() * scale, oy + bmp.getHeight() * scale);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bmp, null, shown, null);
			float l = shown.left + crop.left * scale, t = shown.top + crop.top * scale;
			float r = shown.left + crop.right * scale, b = shown.top + crop.bottom * scale;
			// The four shade bands are top, bottom, left and right, with the side bands limited to
			// the frame's height so no area is darkened twice.
			canvas.drawRect(shown.left, shown.top, shown.right, t, shade);
			canvas.drawRect(shown.left, b, shown.right, shown.bottom, shade);
			canvas.drawRect(shown.left, t, l, b, shade);
			canvas.drawRect(r, t, shown.right, b, shade);
			canvas.drawRect(l, t, r, b, frame);
			float k = 8 * frame.getStrokeWidth();
			// The corner handle is a square 8 stroke-widths wide at the resize grip.
			canvas.drawRect(r - k, b - k, r, b, frame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Converts the touch into bitmap pixels so it compares directly with crop.
			float x = (e.getX() - shown.left) / scale, y = (e.getY() - shown.top) / scale;
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// The 24 dp grip is converted into bitmap pixels. The corner is tested before
				// contains, so a touch near the corner resizes even when it lands inside the
				// frame.
				float grip = 24 * getResources().getDisplayMetrics().density / scale;
				mode = Math.abs(x - crop.right) < grip && Math.abs(y - crop.bottom) < grip ? 2 : crop.contains(x, y) ? 1 : 0;
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				if (mode == 1) {
					// The move is clamped so the frame stays inside the bitmap. With right at 990
					// on a 1000-wide bitmap, a 30 px drag moves it by only 10.
					float dx = Math.max(-crop.left, Math.min(bmp.getWidth() - crop.right, x - lastX));
					float dy = Math.max(-crop.top, Math.min(bmp.getHeight() - crop.bottom, y - lastY));
					crop.offset(dx, dy);
				} else if (mode == 2) {
					resize(crop.width() + x - lastX, crop.height() + y - lastY);
				}
				invalidate();
			}
			// Updated on every event, DOWN included, so the first MOVE measures from the
			// touch-down point.
			lastX = x;
			lastY = y;
			return true;
		}

		private void resize(float w, float h) {
			// Only the right and bottom edges move, so maxW and maxH are limited by the fixed
			// top-left corner. The minimum side is 32 px, or the bitmap's shorter side if that is
			// smaller.
			float min = Math.min(32, Math.min(bmp.getWidth(), bmp.getHeight()));
			float maxW = bmp.getWidth() - crop.left, maxH = bmp.getHeight() - crop.top;
			// With a ratio, the width is also limited so the height fits. Ratio 2 with top 300 on
			// a 1000x500 bitmap gives maxH 200, so w is at most 400 and h is 200.
			if (ratio > 0) {
				w = Math.max(Math.max(min, min * ratio), Math.min(w, Math.min(maxW, maxH * ratio)));
				h = w / ratio;
			} else {
				w = Math.max(min, Math.min(w, maxW));
				h = Math.max(min, Math.min(h, maxH));
			}
			crop.right = crop.left + w;
			crop.bottom = crop.top + h;
		}
	}
}
