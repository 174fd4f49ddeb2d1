// Stand-in for SwipeMenuListView's cn.swu.swipemenulistview.SwipeMenu: the buttons revealed by swiping one row, for one adapter view type.
package cn.swu.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

	private final Context mContext;
	private final int mViewType;
	private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context, int viewType) {
		mContext = context;
		mViewType = viewType;
	}

	public int getViewType() {
		return mViewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	/** A horizontal row of the item buttons; the listener finds the index via the parent's indexOfChild. */
	public LinearLayout createView(View.OnClickListener listener) {
		LinearLayout row = new LinearLayout(mContext);
		for (SwipeMenuItem item : mItems) {
			TextView tv = new TextView(mContext);
			tv.setGravity(Gravity.CENTER);
			tv.setBackground(item.background);
			tv.setText(item.title);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
			tv.setTextColor(item.titleColor);
			tv.setOnClickListener(listener);
			row.addView(tv, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return row;
	}
}
