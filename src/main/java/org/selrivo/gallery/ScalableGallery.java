/*
 * Routes each touch gesture either to the selected ScalableImageView or to the Gallery's own
 * scrolling. The choice is made at finger-down, where a zoomed picture takes the gesture. It can
 * still switch to the image when a second finger lands, and it holds in mToImage until the gesture
 * ends. Flings are turned into one-step key moves.
 */
package org.selrivo.gallery;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.elvorio.sqms.R;

/**
 * Gallery of ScalableImageViews: a zoomed picture or a pinch takes the gesture, otherwise a fling
 * moves exactly one page.
 */
public class ScalableGallery extends Gallery
{
	public Activity parentActivity;
	/**
	 * True while the current gesture belongs to the image; reset at up or cancel.
	 */
	private boolean mToImage = false;

	public ScalableGallery(Context context)
	{
		super(context);
	}

	public ScalableGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private ScalableImageView currentImage()
	{
		View v = getSelectedView();
		if (v instanceof ScalableImageView)
			return (ScalableImageView) v;
		// The selected item may be a container, so the image is looked up inside it by id;
		// anything else gives null and the Gallery handles the touch.
		View iv = v == null ? null : v.findViewById(R.id.ivScallable);
		return iv instanceof ScalableImageView ? (ScalableImageView) iv : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		ScalableImageView iv = currentImage();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			mToImage = iv != null && iv.isZoomed();
		if (!mToImage && iv != null && event.getPointerCount() > 1)
		{
			mToImage = true;
			// The Gallery gets a copy of the event as a cancel, so its half-started scroll ends
			// before the pinch goes to the image; only the copy is recycled.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (mToImage && iv != null)
		{
			iv.handleTouch(event);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				mToImage = false;
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// A positive velocityX (finger moving right) steps to the previous item and a negative one
		// to the next, so a fling moves one item however fast it was.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
