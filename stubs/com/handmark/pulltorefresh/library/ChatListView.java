// Stand-in for the app's com.handmark.pulltorefresh.library.ChatListView (local library extension): a ListView that keeps the shown rows in place when older rows are prepended while it sits at its top.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ChatListView extends ListView {

	private ListAdapter mData;
	private Object mFirst;
	private int mCount;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			int added = mData.getCount() - mCount;
			// runs after the list's own observer (registered later), so this selection wins
			if (added > 0 && mFirst != null && mData.getItem(added) == mFirst && getFirstVisiblePosition() == 0) {
				View row = getChildAt(getHeaderViewsCount());
				if (row != null)
					setSelectionFromTop(getHeaderViewsCount() + added, row.getTop() - getPaddingTop());
			}
			remember();
		}

		@Override
		public void onInvalidated() {
			remember();
		}
	};

	public ChatListView(Context context) {
		super(context);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void remember() {
		mCount = mData == null ? 0 : mData.getCount();
		mFirst = mCount > 0 ? mData.getItem(0) : null;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mData != null)
			mData.unregisterDataSetObserver(mObserver);
		mData = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		remember();
		super.setAdapter(adapter);
	}
}
