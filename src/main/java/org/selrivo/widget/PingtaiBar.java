/*
 * Extends Chatbar with a menu button inserted at the front of the row that holds tvChatbarVoice.
 * Tapping it runs dropChatView and then OnShowMenu on the stored listener.
 */
package org.selrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvorio.sqms.R;

import org.selrivo.MyUtil;

// platform chat bar: the Chatbar plus a leading button that switches back to the platform menu row
public class PingtaiBar extends Chatbar
{
	public interface OnChattingFuncListener extends Chatbar.OnChattingFuncListener
	{
		void OnShowMenu();
	}

	private OnChattingFuncListener mMenuListener;

	public PingtaiBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ImageView ivMenu = new ImageView(context);
		ivMenu.setImageResource(R.drawable.pt_icon_menu);
		ivMenu.setScaleType(ImageView.ScaleType.CENTER);
		ivMenu.setContentDescription(context.getString(R.string.label_weisanyun));
		ivMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropChatView();
				if (mMenuListener != null)
					mMenuListener.OnShowMenu();
			}
		});
		// The button goes in at index 0 of tvChatbarVoice's parent, so that view must sit directly
		// inside a LinearLayout in Chatbar's layout.
		LinearLayout row = (LinearLayout) findViewById(R.id.tvChatbarVoice).getParent();
		row.addView(ivMenu, 0, new LinearLayout.LayoutParams(MyUtil.convertDipToPixels(context, 46), MyUtil.convertDipToPixels(context, 40)));
	}

	/**
	 * This overload takes the extended listener. The base class gets it for its own callbacks, and
	 * it is kept here for OnShowMenu. Passing a plain Chatbar listener selects the base method and
	 * leaves mMenuListener null.
	 */
	public void setOnChatBarSendListener(OnChattingFuncListener listener)
	{
		super.setOnChatBarSendListener(listener);
		mMenuListener = listener;
	}
}
