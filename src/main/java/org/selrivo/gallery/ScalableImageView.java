/*
 * Draws its picture through mMatrix: initView fits and centres it, pinches scale it, and finger
 * drags passed in through handleTouch pan it. The image and parent sizes must be set before
 * initView. Scale stays between the fit scale and four times it, and applyMatrix pulls the picture
 * back into place after every change. None of this acts unless the scale type is MATRIX.
 */
package org.selrivo.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Image view that fits its picture with a matrix and can be pinched (up to 4x) and panned. */
public class ScalableImageView extends ImageView
{
	private static final float MAX_ZOOM = 4f;

	/**
	 * parentWidth and parentHeight are used only while the view itself has no size yet.
	 */
	public int parentWidth, parentHeight, imageWidth, imageHeight;

	private final Matrix mMatrix = new Matrix();
	/**
	 * mScale is the current absolute scale and mFitScale the scale that shows the whole picture;
	 * mLastX and mLastY hold the previous pointer centroid.
	 */
	private float mFitScale = 1f, mScale = 1f, mLastX, mLastY;
	private ScaleGestureDetector mScaleDetector;

	public ScalableImageView(Context context)
	{
		super(context);
		init(context);
	}

	public ScalableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// Example: a fit of 0.5 allows 0.5 to 2.0; at mScale 1.8 a factor of 1.5 asks for
				// 2.7, clamped to 2.0, so the matrix is scaled by 2.0 / 1.8 ≈ 1.11 about the focus
				// point.
				float scale = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, mScale * detector.getScaleFactor()));
				float f = scale / mScale;
				mScale = scale;
				mMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	public void setImageWidth(int width)
	{
		imageWidth = width;
	}

	public void setImageHeight(int height)
	{
		imageHeight = height;
	}

	/** Rebuilds the fit-and-centre matrix from the image and parent sizes. */
	public void initView()
	{
		int w = getWidth() > 0 ? getWidth() : parentWidth;
		int h = getHeight() > 0 ? getHeight() : parentHeight;
		if (imageWidth <= 0 || imageHeight <= 0 || w <= 0 || h <= 0)
			return;
		// Example: a 1080x1920 view and a 2000x1000 image give min(0.54, 1.92) = 0.54, a 1080x540
		// picture shifted down by (1920 − 540) / 2 = 690.
		mFitScale = Math.min((float) w / imageWidth, (float) h / imageHeight);
		mScale = mFitScale;
		mMatrix.setScale(mFitScale, mFitScale);
		mMatrix.postTranslate((w - imageWidth * mFitScale) / 2f, (h - imageHeight * mFitScale) / 2f);
		setImageMatrix(mMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (getScaleType() == ScaleType.MATRIX)
			initView();
	}

	boolean isZoomed()
	{
		// The 1% margin keeps float error at the fit scale from counting as zoomed.
		return getScaleType() == ScaleType.MATRIX && mScale > mFitScale * 1.01f;
	}

	/** Pinch and pan; called by ScalableGallery while it leaves the gesture to the image. */
	void handleTouch(MotionEvent e)
	{
		if (getScaleType() != ScaleType.MATRIX)
			return;
		mScaleDetector.onTouchEvent(e);
		// The lifting finger is left out of the centroid, so the remaining fingers do not make the
		// picture jump.
		int skip = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < e.getPointerCount(); i++)
		{
			if (i == skip)
				continue;
			x += e.getX(i);
			y += e.getY(i);
			n++;
		}
		if (n == 0)
			return;
		x /= n;
		y /= n;
		// Panning happens only on moves outside a pinch; during a pinch the scale listener moves
		// the picture about its focus point.
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress())
		{
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			applyMatrix();
		}
		// Updated on every event, down included, so the next move's delta starts from the current
		// centroid.
		mLastX = x;
		mLastY = y;
	}

	// Keeps the picture centred when smaller than the view and its edges outside the view when larger.
	private void applyMatrix()
	{
		if (imageWidth > 0 && imageHeight > 0)
		{
			RectF r = new RectF(0, 0, imageWidth, imageHeight);
			mMatrix.mapRect(r);
			// Example for fix: at view width 1000 a picture spanning 100 to 700 is narrower, so it
			// shifts by (1000 − 700 − 100) / 2 = 100 to span 200–800; a larger picture shifts just
			// enough to close a gap at either edge.
			mMatrix.postTranslate(fix(r.left, r.right, getWidth()), fix(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	private static float fix(float start, float end, int size)
	{
		if (end - start <= size)
			return (size - end - start) / 2f;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
