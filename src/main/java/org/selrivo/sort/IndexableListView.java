/*
 * Draws section labels down the right edge over the normal list and turns touches on that strip
 * into jumps to a section's first position. The bar exists only when fast scroll is enabled and
 * the adapter is a SectionIndexer with sections. mTouched holds the section being touched, which
 * is highlighted and also drawn large in the middle until the finger lifts.
 */
package org.selrivo.sort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/** ListView with an index bar of the adapter's sections (SectionIndexer) on the right; touching a letter jumps to it. */
public class IndexableListView extends ListView {
	private boolean mIndexOn;
	/**
	 * Index of the section under the finger, or -1 when none.
	 */
	private int mTouched = -1;
	private Paint mPaint;

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Shows the index bar instead of the platform fast scroller (also runs from the super constructor).
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// mIndexOn has no initializer, so a value set while the ListView constructor runs is kept;
		// the platform fast scroller is never switched on because super is not called.
		mIndexOn = enabled;
		mTouched = -1;
		invalidate();
	}

	private SectionIndexer indexer() {
		ListAdapter a = getAdapter();
		return mIndexOn && a instanceof SectionIndexer ? (SectionIndexer) a : null;
	}

	private Object[] sections() {
		SectionIndexer s = indexer();
		Object[] r = s == null ? null : s.getSections();
		// An empty section array counts as no bar.
		return r == null || r.length == 0 ? null : r;
	}

	private float barWidth() {
		return 24 * getResources().getDisplayMetrics().density;
	}

	private int sectionAt(float y, int n) {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: with 1000 px of inner height and 26 sections, a touch at y 500 gives 500 × 26 /
		// 1000 = 13; touches above or below clamp to the first or last section.
		int s = h <= 0 ? 0 : (int) ((y - getPaddingTop()) * n / h);
		return Math.max(0, Math.min(n - 1, s));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Object[] s = sections();
		if (s == null)
			return;
		float density = getResources().getDisplayMetrics().density;
		if (mPaint == null) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setTextAlign(Paint.Align.CENTER);
		}
		// Each label gets an equal slice of the padded height.
		float cell = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / s.length;
		float x = getWidth() - barWidth() / 2;
		// Text takes 80% of a slice but never more than 12dp.
		mPaint.setTextSize(Math.min(cell * 0.8f, 12 * density));
		for (int i = 0; i < s.length; i++) {
			mPaint.setColor(i == mTouched ? 0xFF2E9E4F : 0xFF666666);
			// The baseline sits at the slice top plus (slice + text size) / 2, which puts the text
			// roughly in the middle of its slice.
			canvas.drawText(String.valueOf(s[i]), x, getPaddingTop() + cell * i + (cell + mPaint.getTextSize()) / 2, mPaint);
		}
		if (mTouched >= 0 && mTouched < s.length) {
			// Large preview of the touched letter in the middle of the list.
			float box = 64 * density, cx = getWidth() / 2f, cy = getHeight() / 2f;
			mPaint.setColor(0x99000000);
			canvas.drawRect(cx - box / 2, cy - box / 2, cx + box / 2, cy + box / 2, mPaint);
			mPaint.setColor(0xFFFFFFFF);
			mPaint.setTextSize(40 * density);
			canvas.drawText(String.valueOf(s[mTouched]), cx, cy + 14 * density, mPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A down in the bar strip is intercepted so child rows never see the touch that starts an
		// index drag.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && sections() != null && ev.getX() >= getWidth() - barWidth())
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Object[] s = sections();
		if (s != null) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			boolean inBar = ev.getX() >= getWidth() - barWidth();
			// Once a drag has started in the bar, moves keep selecting sections even after the
			// finger leaves the strip.
			if ((action == MotionEvent.ACTION_DOWN && inBar) || (action == MotionEvent.ACTION_MOVE && mTouched >= 0)) {
				int sec = sectionAt(ev.getY(), s.length);
				// The list jumps and redraws only when the section under the finger changes.
				if (sec != mTouched) {
					mTouched = sec;
					setSelection(indexer().getPositionForSection(sec));
					invalidate();
				}
				return true;
			}
			// Lifting the finger ends the drag and hides the preview; the up is consumed so the
			// list does not treat it as a click.
			if (mTouched >= 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
				mTouched = -1;
				invalidate();
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}
}
