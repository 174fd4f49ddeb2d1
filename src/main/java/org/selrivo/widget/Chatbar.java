/*
 * Input bar that switches between a text box and a hold-to-talk button, and toggles an emoji panel
 * and an action panel, with at most one of them open. User actions become listener calls: sent
 * text, big-emoji names, attachment requests, and the voice sequence of init and start, then stop
 * or cancel. The host drives the recording popup back through showVoiceRecordWindow,
 * displayAmplitude, tooShortPopuWindow and dismissPopuWindow. initMyView must run once after
 * construction and after setType, since it wires every listener and reads the type.
 */
package org.selrivo.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvorio.sqms.R;

import org.selrivo.util.SmileUtils;

/**
 * Chat input bar: text or hold-to-talk voice, small/big emoji panel and the "more" panel
 * (album, camera, video, location, file). It also shows the voice-recording popup.
 */
public class Chatbar extends LinearLayout implements View.OnClickListener
{
	/**
	 * The type for which the file action is hidden; any other value from setType shows it.
	 */
	public static final int TYPE_CHATTING = 1;

	public interface OnChattingFuncListener
	{
		void onTextSendRequest(String content);
		void OnVoiceRcdInitReuqest();
		void OnVoiceRcdStartRequest();
		void OnVoiceRcdCancelRequest();
		void OnVoiceRcdStopRequest();
		void OnVideoSendRequest();
		void OnLocationSendRequest();
		void OnAlbumSendRequest();
		void OnCameraSendRequest();
		void onLargeEmojiRequest(String emoji);
		void OnFileSendRequest();
	}

	private OnChattingFuncListener mListener;
	/**
	 * Read only in initMyView, so setType has no effect once that has run.
	 */
	private int mType = TYPE_CHATTING;
	/**
	 * mRecording is true from press until release or reset; mCancelZone is true while the finger
	 * is far enough above the button.
	 */
	private boolean mVoiceMode = false, mRecording = false, mCancelZone = false;

	private EditText etContent;
	private TextView tvVoice, tvHoldTalk, tvTabSmall, tvTabBig;
	private View btnSend, tvMore, llFace, llMore, tvFile;
	private GridView gvSmall, gvBig;

	private PopupWindow mRcdWindow;
	private ProgressBar pbLevel;
	private TextView tvRcdHint;
	/**
	 * One shared instance, so removeCallbacks can cancel a pending delayed dismiss.
	 */
	private final Runnable mDismissRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			dismissPopuWindow();
		}
	};

	public Chatbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		// The bar keeps focus while its text box is hidden, so the screen always has a focused view.
		setFocusableInTouchMode(true);
		// The layout is inflated as this bar's children, so every lookup below finds its views
		// inside the bar.
		LayoutInflater.from(context).inflate(R.layout.lyt_chatbar, this, true);
		etContent = (EditText) findViewById(R.id.etChatbarContent);
		tvVoice = (TextView) findViewById(R.id.tvChatbarVoice);
		tvHoldTalk = (TextView) findViewById(R.id.tvChatbarHoldTalk);
		tvTabSmall = (TextView) findViewById(R.id.tvChatbarTabSmall);
		tvTabBig = (TextView) findViewById(R.id.tvChatbarTabBig);
		btnSend = findViewById(R.id.btnChatbarSend);
		tvMore = findViewById(R.id.tvChatbarMore);
		llFace = findViewById(R.id.llChatbarFace);
		llMore = findViewById(R.id.llChatbarMore);
		tvFile = findViewById(R.id.tvChatbarFile);
		gvSmall = (GridView) findViewById(R.id.gvChatbarSmall);
		gvBig = (GridView) findViewById(R.id.gvChatbarBig);
	}

	public void setOnChatBarSendListener(OnChattingFuncListener listener)
	{
		mListener = listener;
	}

	public void setType(int type)
	{
		mType = type;
	}

	public void setHint(String hint)
	{
		etContent.setHint(hint);
	}

	public void initMyView()
	{
		int[] ids = {R.id.tvChatbarVoice, R.id.tvChatbarFace, R.id.tvChatbarMore, R.id.btnChatbarSend, R.id.tvChatbarTabSmall,
				R.id.tvChatbarTabBig, R.id.tvChatbarAlbum, R.id.tvChatbarCamera, R.id.tvChatbarVideo, R.id.tvChatbarLocation, R.id.tvChatbarFile};
		for (int id : ids)
			findViewById(id).setOnClickListener(this);
		// The plain chat screen sends no files.
		tvFile.setVisibility(mType == TYPE_CHATTING ? View.GONE : View.VISIBLE);

		etContent.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touching the text box closes both panels; returning false lets the EditText
				// handle the touch itself and bring up the keyboard.
				llFace.setVisibility(View.GONE);
				llMore.setVisibility(View.GONE);
				return false;
			}
		});
		etContent.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Whitespace-only text counts as empty and swaps the send button back for the more
				// button.
				boolean empty = s.toString().trim().length() == 0;
				btnSend.setVisibility(empty ? View.GONE : View.VISIBLE);
				tvMore.setVisibility(empty ? View.VISIBLE : View.GONE);
			}
		});

		gvSmall.setAdapter(new EmojiAdapter(SmileUtils.SMALL_RES, 32));
		gvSmall.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// getSelectionStart is -1 when there is no cursor, and the emoji then goes in at
				// the start.
				int start = Math.max(etContent.getSelectionStart(), 0);
				// The inserted text is the code itself carrying an image span, so the sent text
				// still contains codes such as "[smile]".
				etContent.getText().insert(start, SmileUtils.getSmiledText(getContext(), SmileUtils.SMALL_CODES[position], etContent.getTextSize()));
			}
		});
		gvBig.setAdapter(new EmojiAdapter(SmileUtils.BIG_RES, 70));
		gvBig.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Big emoji are not inserted; their name goes straight to the listener.
				if (mListener != null)
					mListener.onLargeEmojiRequest(SmileUtils.BIG_NAMES[position]);
			}
		});
		showEmojiTab(true);

		tvHoldTalk.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return onHoldTalkTouch(event);
			}
		});
		// Starts in text mode, which also sets the first send/more state.
		setVoiceMode(false);
		requestFocus();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.tvChatbarVoice)
		{
			setVoiceMode(!mVoiceMode);
		}
		else if (id == R.id.tvChatbarFace)
		{
			// Visibility is read before dropChatView hides the panel, so a second tap closes it
			// and brings back the keyboard.
			boolean show = llFace.getVisibility() != View.VISIBLE;
			if (mVoiceMode)
				setVoiceMode(false);
			dropChatView();
			if (show)
				llFace.setVisibility(View.VISIBLE);
			else
				showKeyboard();
		}
		else if (id == R.id.tvChatbarMore)
		{
			// Same toggle as the emoji panel, but closing this one does not show the keyboard.
			boolean show = llMore.getVisibility() != View.VISIBLE;
			dropChatView();
			if (show)
				llMore.setVisibility(View.VISIBLE);
		}
		else if (id == R.id.btnChatbarSend)
		{
			String content = etContent.getText().toString();
			// Whitespace-only text is not sent; the box is cleared only after the listener has
			// been called.
			if (content.trim().length() > 0 && mListener != null)
			{
				mListener.onTextSendRequest(content);
				etContent.setText("");
			}
		}
		else if (id == R.id.tvChatbarTabSmall || id == R.id.tvChatbarTabBig)
		{
			showEmojiTab(id == R.id.tvChatbarTabSmall);
		}
		else if (mListener != null)
		{
			// The remaining ids are the action panel's buttons; the panel closes before the
			// request, and without a listener nothing happens at all.
			llMore.setVisibility(View.GONE);
			if (id == R.id.tvChatbarAlbum)
				mListener.OnAlbumSendRequest();
			else if (id == R.id.tvChatbarCamera)
				mListener.OnCameraSendRequest();
			else if (id == R.id.tvChatbarVideo)
				mListener.OnVideoSendRequest();
			else if (id == R.id.tvChatbarLocation)
				mListener.OnLocationSendRequest();
			else if (id == R.id.tvChatbarFile)
				mListener.OnFileSendRequest();
		}
	}

	private void setVoiceMode(boolean voice)
	{
		mVoiceMode = voice;
		dropChatView();
		// Hiding the text box keeps its text, which is back when text mode returns.
		etContent.setVisibility(voice ? View.GONE : View.VISIBLE);
		tvHoldTalk.setVisibility(voice ? View.VISIBLE : View.GONE);
		tvVoice.setText(voice ? R.string.chatbar_keyboard : R.string.chatbar_voice);
		if (voice)
			requestFocus();
		// In voice mode the more button always shows, whatever text is stored.
		boolean empty = voice || etContent.getText().toString().trim().length() == 0;
		btnSend.setVisibility(empty ? View.GONE : View.VISIBLE);
		tvMore.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private void showEmojiTab(boolean small)
	{
		gvSmall.setVisibility(small ? View.VISIBLE : View.GONE);
		gvBig.setVisibility(small ? View.GONE : View.VISIBLE);
		tvTabSmall.setSelected(small);
		tvTabBig.setSelected(!small);
	}

	private void showKeyboard()
	{
		etContent.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etContent, 0);
	}

	// Press starts recording, sliding well above the button arms cancel, release sends or cancels.
	private boolean onHoldTalkTouch(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mRecording = true;
				mCancelZone = false;
				tvHoldTalk.setSelected(true);
				tvHoldTalk.setText(R.string.chatbar_release_to_send);
				if (mListener != null)
				{
					// Init always comes right before start.
					mListener.OnVoiceRcdInitReuqest();
					mListener.OnVoiceRcdStartRequest();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mRecording)
				{
					// y is relative to the button's top, so this means more than 50dp above it,
					// e.g. below -150 px at density 3.
					mCancelZone = event.getY() < -dp(50);
					showVoiceRecording();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mRecording)
				{
					// A system cancel always discards the recording, even outside the cancel zone.
					boolean cancel = mCancelZone || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
					// State is reset before the listener runs, so a resetVoiceRecordingButton call
					// from inside it finds no recording and does nothing.
					stopHoldTalk();
					if (mListener != null)
					{
						if (cancel)
							mListener.OnVoiceRcdCancelRequest();
						else
							mListener.OnVoiceRcdStopRequest();
					}
				}
				break;
		}
		// Every event is consumed, so the button keeps getting the moves and the up of a press it
		// accepted.
		return true;
	}

	private void stopHoldTalk()
	{
		mRecording = false;
		mCancelZone = false;
		tvHoldTalk.setSelected(false);
		tvHoldTalk.setText(R.string.chatbar_hold_to_talk);
	}

	/** Ends a recording that reached its time limit as if the button had been released. */
	public void resetVoiceRecordingButton()
	{
		if (mRecording)
		{
			// Takes the same path as a release outside the cancel zone.
			stopHoldTalk();
			if (mListener != null)
				mListener.OnVoiceRcdStopRequest();
		}
	}

	/** Closes the emoji and more panels and the keyboard. */
	public void dropChatView()
	{
		llFace.setVisibility(View.GONE);
		llMore.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the text box's window token, even when the box itself is
		// hidden.
		imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
	}

	/** Shows the recording popup over the area above the bar, height pixels tall. */
	public void showVoiceRecordWindow(int height)
	{
		// Otherwise a pending "too short" dismiss from the last recording would close the new
		// popup.
		removeCallbacks(mDismissRunnable);
		int h = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
		// Created once and reused; the height only takes effect here at creation or through the
		// update below.
		if (mRcdWindow == null)
		{
			View content = LayoutInflater.from(getContext()).inflate(R.layout.lyt_voice_record, null);
			pbLevel = (ProgressBar) content.findViewById(R.id.pbChatbarLevel);
			tvRcdHint = (TextView) content.findViewById(R.id.tvChatbarRcdHint);
			mRcdWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, h);
		}
		pbLevel.setProgress(0);
		showVoiceRecording();
		// A popup already showing is resized; otherwise it is shown only while the bar is attached
		// to a window, and nothing appears if it is not.
		if (mRcdWindow.isShowing())
			mRcdWindow.update(ViewGroup.LayoutParams.MATCH_PARENT, h);
		else if (getWindowToken() != null)
			mRcdWindow.showAtLocation(this, Gravity.BOTTOM | Gravity.LEFT, 0, getHeight());
	}

	/** Recording state of the popup: the level bar and the slide-up (or release-to-cancel) hint. */
	public void showVoiceRecording()
	{
		// Before the first showVoiceRecordWindow there are no popup views to update.
		if (mRcdWindow == null)
			return;
		pbLevel.setVisibility(View.VISIBLE);
		tvRcdHint.setText(mCancelZone ? R.string.chatbar_release_to_cancel : R.string.chatbar_slide_up_cancel);
		// Resource 0 removes the cancel background.
		tvRcdHint.setBackgroundResource(mCancelZone ? R.drawable.chatbar_rcd_cancel_bg : 0);
	}

	public void displayAmplitude(int amplitude)
	{
		if (pbLevel != null)
			pbLevel.setProgress(Math.max(0, Math.min(amplitude, pbLevel.getMax())));
	}

	/** Shows "too short" for a second, then closes the popup. */
	public void tooShortPopuWindow()
	{
		if (mRcdWindow == null || !mRcdWindow.isShowing())
			return;
		// INVISIBLE keeps the level bar's space, so the hint does not move.
		pbLevel.setVisibility(View.INVISIBLE);
		tvRcdHint.setText(R.string.chatbar_too_short);
		tvRcdHint.setBackgroundResource(0);
		removeCallbacks(mDismissRunnable);
		// Any earlier pending dismiss is replaced, so the popup closes one second after the last
		// call.
		postDelayed(mDismissRunnable, 1000);
	}

	public void dismissPopuWindow()
	{
		removeCallbacks(mDismissRunnable);
		if (mRcdWindow != null && mRcdWindow.isShowing())
			mRcdWindow.dismiss();
	}

	public void onDestory()
	{
		dismissPopuWindow();
		// Dropping the popup makes the next showVoiceRecordWindow inflate a new one.
		mRcdWindow = null;
	}

	private int dp(int value)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Item positions match the indexes of the code and name arrays in SmileUtils, which both click
	 * handlers rely on.
	 */
	private class EmojiAdapter extends BaseAdapter
	{
		private final int[] res;
		private final int size;

		EmojiAdapter(int[] res, int sizeDp)
		{
			this.res = res;
			// Converted to pixels once per adapter.
			this.size = dp(sizeDp);
		}

		@Override
		public int getCount()
		{
			return res.length;
		}

		@Override
		public Object getItem(int position)
		{
			return res[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view is reused, and its size and image are set again every time since it
			// may have shown another emoji.
			ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
			iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			iv.setImageResource(res[position]);
			return iv;
		}
	}
}
