// Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase: a vertical layout wrapping the refreshable view; dragging down at its top (or setRefreshing) calls OnRefreshListener until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Frame the subclass puts into its refreshable view; its label grows while pulling / refreshing. */
	protected final FrameLayout mHeaderFrame;
	private final TextView mLabel;
	private final T mRefreshableView;
	private final int mTouchSlop, mTriggerHeight;
	private OnRefreshListener<T> mListener;
	private boolean mPullEnabled = true, mScrollingWhileRefreshing, mRefreshing, mDragging;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTriggerHeight = (int) (56 * getResources().getDisplayMetrics().density);
		mLabel = new TextView(context);
		mLabel.setGravity(Gravity.CENTER);
		mLabel.setTextColor(0xFF666666);
		mHeaderFrame = new FrameLayout(context);
		mHeaderFrame.addView(mLabel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setHeaderHeight(0);
		mRefreshableView = createRefreshableView(context, attrs);
		// the XML attributes also reached the inner view; keep only the list-specific ones there
		mRefreshableView.setId(View.NO_ID);
		mRefreshableView.setVisibility(View.VISIBLE);
		mRefreshableView.setPadding(0, 0, 0, 0);
		mRefreshableView.setBackground(null);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very top. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
		mScrollingWhileRefreshing = enabled;
	}

	public final void setPullToRefreshEnabled(boolean enabled) {
		mPullEnabled = enabled;
	}

	public final void setRefreshing() {
		if (!mRefreshing)
			startRefresh();
	}

	public final void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderHeight(0);
		}
	}

	private void startRefresh() {
		mRefreshing = true;
		mDragging = false;
		setHeaderHeight(mTriggerHeight);
		if (mListener != null)
			mListener.onRefresh(this);
	}

	private void setHeaderHeight(int h) {
		mLabel.setText(mRefreshing ? com.elvorio.sqms.R.string.ptr_refreshing
				: h >= mTriggerHeight ? com.elvorio.sqms.R.string.ptr_release : com.elvorio.sqms.R.string.ptr_pull);
		mLabel.setVisibility(h > 0 ? View.VISIBLE : View.GONE);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLabel.getLayoutParams();
		lp.height = h;
		mLabel.setLayoutParams(lp);
	}

	private int pullDistance(MotionEvent ev) {
		return Math.max(0, (int) ((ev.getY() - mDownY - mTouchSlop) / 2));
	}

	private boolean checkDrag(MotionEvent ev) {
		if (!mDragging && ev.getY() - mDownY > mTouchSlop && isReadyForPull())
			mDragging = true;
		return mDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing)
			return !mScrollingWhileRefreshing;
		if (!mPullEnabled)
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return checkDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing || !mPullEnabled)
			return mRefreshing;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (checkDrag(ev))
				setHeaderHeight(pullDistance(ev));
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging && pullDistance(ev) >= mTriggerHeight) {
				startRefresh();
				break;
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			setHeaderHeight(0);
			break;
		}
		return true;
	}
}
