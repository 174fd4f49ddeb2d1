/*
 * Wraps the given adapter in LoopAdapter, which reports many times the real page count and maps
 * each virtual position back with a modulo. setAdapter then jumps to the middle of that range, so
 * the user can swipe far in both directions.
 */
package org.selrivo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** ViewPager whose pages wrap around; getAdapter() still returns the caller's adapter with its real count. */
public class LoopViewPager extends ViewPager {
	private static final int LOOPS = 1000;
	private PagerAdapter mReal;

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		mReal = adapter;
		super.setAdapter(adapter == null ? null : new LoopAdapter(adapter));
		// E.g. 3 real pages give 3000 virtual ones and a start at 1500, which is real page 0. With
		// one page or none, the count is used as it is, with no looping and no jump.
		if (adapter != null && adapter.getCount() > 1)
			super.setCurrentItem(adapter.getCount() * (LOOPS / 2), false);
	}

	@Override
	public PagerAdapter getAdapter() {
		// getCurrentItem is not overridden, so it still reports the virtual position, e.g. 1501
		// for real page 1 of 3.
		return mReal;
	}

	// Maps the long virtual page range onto the real pages.
	private static class LoopAdapter extends PagerAdapter {
		private final PagerAdapter real;

		LoopAdapter(PagerAdapter real) {
			this.real = real;
		}

		private int toReal(int position) {
			int n = real.getCount();
			// The check avoids a division by zero when the real adapter is empty.
			return n > 0 ? position % n : position;
		}

		@Override
		public int getCount() {
			int n = real.getCount();
			return n > 1 ? n * LOOPS : n;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return real.instantiateItem(container, toReal(position));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			real.destroyItem(container, toReal(position), object);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			real.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			real.finishUpdate(container);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			real.setPrimaryItem(container, toReal(position), object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return real.isViewFromObject(view, object);
		}
	}
}
