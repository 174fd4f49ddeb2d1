/*
 * Runs a comment bar that switches between the soft keyboard and a grid of small emoji, inserts
 * the tapped emoji into the text field, and hands non-blank text to a listener. Visibility drives
 * the flow. Becoming visible starts editing. Becoming hidden closes the keyboard and the grid,
 * then reports the close. Every change of the grid's visibility and every layout pass is also
 * reported to the same listener, so the host can reposition around the bar. Set the listener
 * before the bar is shown, or those reports are skipped.
 */
package org.selrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvorio.sqms.R;

import org.selrivo.util.SmileUtils;

/**
 * Comment input bar (moments): text with small emoji and a Send button.
 */
public class ChatbarB extends LinearLayout implements View.OnClickListener
{
	public interface OnChatBarListener
	{
		void onSendText(String content);
		void onChatBarClose();
		/** type: 1 = emoji panel shown, 0 = keyboard / hidden */
		void onChangeChatBarBottom(int type);
		/**
		 * Forwarded from onLayout with the same arguments, after the bar has been laid out.
		 */
		void onSizeChanged(boolean changed, int left, int top, int right, int bottom);
	}

	private EditText etInput;
	private GridView gvEmoji;
	private OnChatBarListener mListener;

	public ChatbarB(Context context)
	{
		this(context, null);
	}

	public ChatbarB(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		// Inflating with attachToRoot true makes this LinearLayout the parent of the layout's
		// views, so the findViewById calls below search its children.
		LayoutInflater.from(context).inflate(R.layout.lyt_chatbar_b, this, true);
		etInput = (EditText) findViewById(R.id.etChatbarBInput);
		gvEmoji = (GridView) findViewById(R.id.gvChatbarBEmoji);
		findViewById(R.id.ivChatbarBEmoji).setOnClickListener(this);
		findViewById(R.id.btnChatbarBSend).setOnClickListener(this);
		etInput.setOnClickListener(this);
		gvEmoji.setAdapter(new EmojiAdapter());
		gvEmoji.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// getSelectionStart returns -1 when the field has no selection; clamping to 0
				// inserts at the front instead of passing a negative index.
				int start = Math.max(etInput.getSelectionStart(), 0);
				// The grid position indexes SMALL_CODES, so the adapter's order must match it. The
				// emoji is sized to the input's text size so it sits in line with the text.
				etInput.getText().insert(start, SmileUtils.getSmiledText(getContext(), SmileUtils.SMALL_CODES[position], etInput.getTextSize()));
			}
		});
	}

	public void setOnChatBarSendListener(OnChatBarListener listener)
	{
		mListener = listener;
	}

	public void setHint(String hint)
	{
		etInput.setHint(hint);
	}

	/** Focuses the input and shows the keyboard. */
	public void startEdit()
	{
		showEmoji(false);
		etInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Showing from hidden calls super first, so the bar is visible before focus and the keyboard
	 * are requested, and then returns so no close report follows. The etInput null checks let this
	 * run before the constructor has assigned the field. onChatBarClose fires only on a
	 * visible-to-hidden change, never when hiding an already hidden bar.
	 */
	@Override
	public void setVisibility(int visibility)
	{
		boolean wasShown = getVisibility() == View.VISIBLE;
		if (visibility == View.VISIBLE && etInput != null && !wasShown)
		{
			super.setVisibility(visibility);
			startEdit();
			return;
		}
		if (visibility != View.VISIBLE && etInput != null)
			closeInput();
		super.setVisibility(visibility);
		if (visibility != View.VISIBLE && wasShown && mListener != null)
			mListener.onChatBarClose();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// The emoji button toggles. With the grid open it returns to the keyboard; otherwise the
		// keyboard is hidden before the grid is shown.
		if (id == R.id.ivChatbarBEmoji)
		{
			if (gvEmoji.getVisibility() == View.VISIBLE)
				startEdit();
			else
			{
				hideKeyboard();
				showEmoji(true);
			}
		}
		else if (id == R.id.etChatbarBInput)
			showEmoji(false);
		else if (id == R.id.btnChatbarBSend)
		{
			// Blank or whitespace-only text is ignored and the bar stays open; the listener
			// receives the untrimmed text.
			String content = etInput.getText().toString();
			if (content.trim().length() == 0)
				return;
			if (mListener != null)
				mListener.onSendText(content);
			etInput.setText("");
			closeInput();
			// Calls super directly, bypassing this class's setVisibility, so no onChatBarClose
			// report is sent after a send.
			super.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (mListener != null)
			mListener.onSizeChanged(changed, l, t, r, b);
	}

	private void showEmoji(boolean show)
	{
		// Returns early when the grid is already in the requested state, so onChangeChatBarBottom
		// is reported only on a real change.
		if ((gvEmoji.getVisibility() == View.VISIBLE) == show)
			return;
		gvEmoji.setVisibility(show ? View.VISIBLE : View.GONE);
		if (mListener != null)
			mListener.onChangeChatBarBottom(show ? 1 : 0);
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
	}

	private void closeInput()
	{
		hideKeyboard();
		showEmoji(false);
	}

	private class EmojiAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return SmileUtils.SMALL_RES.length;
		}

		@Override
		public Object getItem(int position)
		{
			return SmileUtils.SMALL_CODES[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled convertView is always an ImageView made below, so the cast holds; only
			// new cells get their size and scale type set.
			ImageView iv = (ImageView) convertView;
			if (iv == null)
			{
				// 32 dp converted to pixels; at density 2.0 each cell is 64 px tall.
				int size = (int) (32 * getResources().getDisplayMetrics().density);
				iv = new ImageView(getContext());
				iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			iv.setImageResource(SmileUtils.SMALL_RES[position]);
			return iv;
		}
	}
}
