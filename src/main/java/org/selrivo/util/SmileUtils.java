/*
 * Turns emoji codes in message text into image spans. Small codes and their drawables are parallel
 * arrays matched by index, as are big names and their drawables. getSmiledText scans the text for
 * every small code and covers each occurrence with an image sized from the text size.
 */
package org.selrivo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.elvorio.sqms.R;

/**
 * Small emoji travel inside message text as codes such as "[smile]"; big emoji are sent as
 * "images/large/<name>.png" and drawn from the drawable of that name.
 */
public class SmileUtils
{
	public static final String[] SMALL_CODES = {"[smile]", "[laugh]", "[wink]", "[love]", "[cool]", "[sad]", "[cry]", "[angry]"};
	public static final int[] SMALL_RES = {R.drawable.emoji_smile, R.drawable.emoji_laugh, R.drawable.emoji_wink, R.drawable.emoji_love,
			R.drawable.emoji_cool, R.drawable.emoji_sad, R.drawable.emoji_cry, R.drawable.emoji_angry};
	public static final String[] BIG_NAMES = {"big_hello", "big_thanks", "big_ok", "big_bye"};
	public static final int[] BIG_RES = {R.drawable.big_hello, R.drawable.big_thanks, R.drawable.big_ok, R.drawable.big_bye};

	/** Returns a new mutable Spannable of text with every small-emoji code drawn as an image of the text size. */
	public static Spannable getSmiledText(Context context, String text, float textSize)
	{
		Spannable span = Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
		// Matches are found in a plain String copy, so indexes stay the same while spans are
		// added.
		String s = span.toString();
		// Example: 14 px text gives 16 px images; the floor of 1 keeps the bounds non-empty at
		// text size 0.
		int size = Math.max(1, (int) (textSize * 1.2f));
		for (int i = 0; i < SMALL_CODES.length; i++)
		{
			int start = s.indexOf(SMALL_CODES[i]);
			while (start >= 0)
			{
				// Each occurrence gets its own drawable with its own bounds.
				Drawable d = context.getResources().getDrawable(SMALL_RES[i]);
				d.setBounds(0, 0, size, size);
				span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, start + SMALL_CODES[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes after the whole code, so "[smile][smile]" gives spans 0–7 and
				// 7–14 and matches never overlap.
				start = s.indexOf(SMALL_CODES[i], start + SMALL_CODES[i].length());
			}
		}
		return span;
	}
}
