/*
 * Draws a row of page-indicator dots. The setters change the count, spacing or radius and request
 * a new layout, since the measured width depends on them. onDraw centres the row in whatever width
 * the view received.
 */
package org.selrivo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// Page dots: size dots of RADIUS, SPACING apart, centred; the one at position is highlighted.
public class GalleryNavigator extends View
{
	private static final int COLOR_NORMAL = 0xFFB5B5B5;
	private static final int COLOR_SELECTED = 0xFF2E9E4F;

	private int size = 0;
	private int position = 0;
	private int SPACING = 10;
	private int RADIUS = 5;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GalleryNavigator(Context context)
	{
		super(context);
	}

	public GalleryNavigator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GalleryNavigator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setSize(int size)
	{
		this.size = size;
		requestLayout();
	}

	public void setSPACING(int spacing)
	{
		SPACING = spacing;
		requestLayout();
	}

	public void setRADIUS(int radius)
	{
		RADIUS = radius;
		requestLayout();
	}

	public void setPosition(int position)
	{
		// Only stored, with no layout request because the size does not change; the highlight
		// moves at the next draw.
		this.position = position;
	}

	private int dotsWidth()
	{
		// E.g. 3 dots of radius 5 with spacing 10 give 3*10 + 2*10 = 50.
		return (size > 0) ? size * 2 * RADIUS + (size - 1) * SPACING : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = dotsWidth() + getPaddingLeft() + getPaddingRight();
		int h = 2 * RADIUS + getPaddingTop() + getPaddingBottom();
		// resolveSize lets the parent's measure spec cap or override the wanted size.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Starts at the left edge of the centred row plus one radius, the centre of the first dot,
		// then steps one diameter plus one gap for each dot.
		float x = (getWidth() - dotsWidth()) / 2f + RADIUS;
		float y = getHeight() / 2f;
		for (int i = 0; i < size; i++)
		{
			paint.setColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
			canvas.drawCircle(x, y, RADIUS, paint);
			x += 2 * RADIUS + SPACING;
		}
	}
}
