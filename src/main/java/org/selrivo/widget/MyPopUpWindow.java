/*
 * Builds a drop-down list from PopUpItems by adding one fixed-height, centred text row per item to
 * the content view's llPopupList. The window is sized to the widest title and the row count. Each
 * row dismisses the popup and then reports its item's tag together with the popUpType given at
 * construction, so one listener can tell several popups apart.
 */
package org.selrivo.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvorio.sqms.R;

import java.util.ArrayList;

import org.selrivo.MyUtil;

// popup list of PopUpItems (platform sub-menus); a tap reports the item's tag and closes it
public class MyPopUpWindow extends PopupWindow
{
	public interface OnPopupLtn
	{
		void onSelPopItem(String tag, byte popUpType);
	}

	public MyPopUpWindow(Context ctx, View contentView, final byte popUpType, ArrayList<PopUpItem> items, final OnPopupLtn listener)
	{
		super(contentView);
		LinearLayout list = (LinearLayout) contentView.findViewById(R.id.llPopupList);
		// Rows are 42 dp tall and the window height is rowH times the item count; three items give
		// 126 dp.
		int rowH = MyUtil.convertDipToPixels(ctx, 42);
		float maxWidth = 0;
		for (final PopUpItem item : items)
		{
			TextView tv = new TextView(ctx);
			tv.setText(item.title);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyUtil.convertDipToPixels(ctx, 16));
			tv.setTextColor(ctx.getResources().getColor(R.color.black3));
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine(true);
			tv.setBackgroundResource(R.drawable.row_bg);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null)
						listener.onSelPopItem(item.tag, popUpType);
				}
			});
			list.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH));
			// Width is measured from the title at the 16 dp text size, and the icon's width is not
			// counted; 30 dp is added to the widest title.
			maxWidth = Math.max(maxWidth, MyUtil.getCharacterWidth(item.title, MyUtil.convertDipToPixels(ctx, 16)));
		}
		setWidth((int) maxWidth + MyUtil.convertDipToPixels(ctx, 30));
		setHeight(rowH * items.size());
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
	}

	public void showAsDropDown(View anchor, int x, int y, boolean focusable)
	{
		// Focusability is set before showing because PopupWindow applies it when the window is
		// shown.
		setFocusable(focusable);
		showAsDropDown(anchor, x, y);
	}
}
