/*
 * Draws a rounded, filled backdrop behind an icon followed by a text label, and sizes itself to
 * wrap them. onMeasure and onLayout both call runLayout, which positions the two children and
 * returns the size that encloses them, so measuring also lays the children out. onDraw paints the
 * backdrop first, and the children are drawn over it.
 */
package com.jalvonix.cloudcam.photos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

/**
 * Rounded button with an orange X icon and a "Close" label.
 */
public class CloseButton extends ViewGroup {
	private RectF rect = new RectF();

	private ImageView imageView;
	private TextView textView;
	private Paint backgroundPaint = new Paint();

	public CloseButton (Context context) {
		super (context);

		Formatting formatting = Formatting.getInstance (context);

		backgroundPaint.setColor (0xffcccfd1);

		// Setting a background drawable also clears the view group's will-not-draw flag, which
		// lets onDraw below run.
		setBackgroundColor (0x00000000);

		imageView = new ImageView (context);
		imageView.setImageResource (R.drawable.x_orange);
		addView (imageView);

		textView = new TextView (context);
		textView.setTextSize (24);
		textView.setTypeface (formatting.bold);
		textView.setText ("Close");
		textView.setTextColor (0xfff56624);
		textView.setGravity (Gravity.CENTER_HORIZONTAL);
		addView (textView);
	}

	@Override
	public void onDraw (Canvas canvas) {
		int w = getWidth ();
		int h = getHeight ();
		// The corner radius is a third of the height. With h = 90 the radius is 30, and the shape
		// is drawn only when the width is at least 60.
		int r = h / 3;

		if (w >= r * 2 && h >= r * 2) {
			rect.set (0, 0, w, h);
			canvas.drawRoundRect (rect, r, r, backgroundPaint);
		}

		super.onDraw (canvas);
	}

	@Override
	protected void onMeasure (int wSpec, int hSpec) {
		int width = MeasureSpec.getSize (wSpec);
		int height = MeasureSpec.getSize (hSpec);

		// Spec modes are ignored: the measured size is always the content size from runLayout.
		int[] wh = runLayout (width, height);

		width = wh[0];
		height = wh[1];

		setMeasuredDimension (width, height);
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		runLayout (right - left, bottom - top);
	}

	private int[] runLayout (int width, int height) {
		Formatting formatting = Formatting.getInstance (getContext ());

		int padding = formatting.pixels (15);
		int border = formatting.pixels (5);

		Formatting.getViewSize (imageView);
		
		formatting.layoutCenterY (imageView, border, 0, height, R.drawable.x_orange);

		int[] wh = Formatting.getViewSize (textView);
		// The label starts padding pixels right of the icon and is centred vertically. With height
		// 60 and a text height of 30 it spans 15 to 45.
		textView.layout (imageView.getRight () + padding, (height - wh[1]) / 2,
			imageView.getRight () + padding + wh[0], (wh[1] + height) / 2);

		// The width ends border pixels past the label. The height is that of the taller child.
		return new int[] {textView.getRight () + border,
			Math.max (imageView.getHeight (), textView.getHeight ())};
	}
}
