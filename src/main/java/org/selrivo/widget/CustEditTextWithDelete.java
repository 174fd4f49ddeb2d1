/*
 * Keeps a clear icon in the right compound-drawable slot exactly while the field has focus and
 * holds text, and empties the field when a touch is released over that icon. Focus changes and
 * text changes both feed into updateClear. The touch handler acts only when that icon is the one
 * currently in the slot.
 */
package org.selrivo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/** EditText showing a clear button on the right while it has focus and text; tapping it empties the field. */
public class CustEditTextWithDelete extends EditText {
	private Drawable mClear;

	public CustEditTextWithDelete(Context context) {
		super(context);
		init();
	}

	public CustEditTextWithDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustEditTextWithDelete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Index 2 is the right drawable. One set in the layout is reused as the icon; otherwise a
		// platform close icon is used.
		mClear = getCompoundDrawables()[2];
		if (mClear == null)
			mClear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is drawn at 1.2 times the text size; for example, 40 px text gives a 48 by 48
		// px icon.
		int size = (int) (getTextSize() * 1.2f);
		mClear.setBounds(0, 0, size, size);
		updateClear();
	}

	// Callers set their own OnFocusChangeListener, so the icon follows these overrides instead.
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClear();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release counts, and only at or right of the icon's left edge. For example,
		// width 300, right padding 10 and icon width 48 give x >= 242. Returning true consumes the
		// event, so the superclass does not handle it as well.
		if (event.getAction() == MotionEvent.ACTION_UP && mClear != null && getCompoundDrawables()[2] == mClear
				&& event.getX() >= getWidth() - getPaddingRight() - mClear.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void updateClear() {
		// mClear is null for calls that arrive before init has run in the constructor.
		if (mClear == null)
			return;
		Drawable[] d = getCompoundDrawables();
		Drawable right = hasFocus() && length() > 0 ? mClear : null;
		// The drawables are replaced only when the right slot must change, and the other three are
		// kept as they were.
		if (d[2] != right)
			setCompoundDrawables(d[0], d[1], right, d[3]);
	}
}
