// Stand-in for the app's com.handmark.pulltorefresh.library.PullToRefreshChatListView (local library extension): pull-to-refresh around a ChatListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshChatListView extends PullToRefreshAdapterViewBase<ChatListView> {

	public PullToRefreshChatListView(Context context) {
		super(context);
	}

	public PullToRefreshChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ChatListView createListView(Context context, AttributeSet attrs) {
		return new ChatListView(context, attrs);
	}
}
