/*
 * Renders a rounded card with a title, a body text and a filled rounded button stacked vertically,
 * each inset by a side margin. runLayout places the three children from top to bottom and returns
 * the total height. onMeasure uses that height only when the spec gives none, and onLayout reruns
 * it with the final width. The button's own onDraw fills a rounded shape under its text, reusing
 * the card's rect and a separate paint.
 */
package com.jalvonix.cloudcam.photos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

/**
 * Rounded corner prompt offering to delete the extra copy kept in the camera roll.
 */
public class DeletionPrompt extends ViewGroup {
	private static final String titleText =  "Delete Extra Copy";
	private static final String bodyText = "We’ve uploaded the full-size photos and videos to a private and secured FotoFox Cloud server.\n\nYou can delete the extra copy in the camera roll to free up space.";
	private static final String buttonText =  "Delete Extra Copy";
	/**
	 * Used twice: as the divisor for the button's corner radius and as the value passed to
	 * formatting.pixels for the button's padding.
	 */
	private static final int BUTTON_PADDING = 8;

	private Paint backgroundPaint = new Paint();
	private Paint buttonPaint = new Paint();
	private RectF rect = new RectF();

	public TextView titleTextView, bodyTextView, buttonTextView;

	public DeletionPrompt (Context context) {
		super (context);

		Formatting formatting = Formatting.getInstance (context);

		setBackgroundColor (0x00000000);
		backgroundPaint.setColor (0xffffffff);
		buttonPaint.setColor (0xff37b4c8);

		titleTextView = new TextView (context);
		titleTextView.setTextSize (16);
		titleTextView.setTypeface (formatting.bold);
		titleTextView.setText (titleText);
		titleTextView.setTextColor (0xff000000);
		titleTextView.setGravity (Gravity.CENTER_HORIZONTAL);
		addView (titleTextView);

		bodyTextView = new TextView (context);
		bodyTextView.setTextSize (16);
		bodyTextView.setTypeface (formatting.normal);
		bodyTextView.setText (bodyText);
		bodyTextView.setTextColor (0xff000000);
		bodyTextView.setGravity (Gravity.CENTER_HORIZONTAL);
		addView (bodyTextView);

		buttonTextView = new TextView (context) {
			@Override
			public void onDraw (Canvas canvas) {
				int w = getWidth ();
				int h = getHeight ();
				// The radius follows the button height; a button 48 pixels high gets a radius of
				// 6.
				int r = h / BUTTON_PADDING;

				if (w >= r * 2 && h >= r * 2) {
					// This reuses the enclosing prompt's rect, which each draw call resets before
					// drawing.
					rect.set (0, 0, w, h);
					canvas.drawRoundRect (rect, r, r, buttonPaint);
				}

				super.onDraw (canvas);
			}
		};

		int buttonPadding = formatting.pixels (BUTTON_PADDING);

		buttonTextView.setTextSize (16);
		buttonTextView.setTypeface (formatting.normal);
		buttonTextView.setText (buttonText);
		buttonTextView.setTextColor (0xffffffff);
		buttonTextView.setGravity (Gravity.CENTER_HORIZONTAL);
		buttonTextView.setPadding (buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		addView (buttonTextView);
	}

	@Override
	public void onDraw (Canvas canvas) {
		int w = getWidth ();
		int h = getHeight ();
		// The radius follows the width. With w = 600 the radius is 50, and the card is drawn only
		// when it is at least 100 high.
		int r = w / 12;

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

		// A positive height from the spec is kept whatever its mode. Only a zero size triggers
		// computing the content height.
		if (height <= 0) {
			height = runLayout (width);
		}

		setMeasuredDimension (width, height);
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		runLayout (right - left);
	}

	/**
	 * Lay out the prompt based on the width available.
	 *
	 * @param w the width the prompt may use
	 * @return the total height of the prompt (if it were measured wrap_content)
	 */
	private int runLayout (int w) {
		Formatting formatting = Formatting.getInstance (getContext ());

		final int pad = formatting.pixels (14);
		int textPadding = formatting.pixels (14);
		// Content starts this far below the top edge. The same amount is added under the button in
		// the returned height.
		int y = formatting.pixels (20);

		// Title and body are both measured at the width left after both side paddings, so their
		// wrapped heights match the width they are laid out at.
		int titleHeight = Formatting.getViewHeight (titleTextView, w - 2 * textPadding);
		titleTextView.layout (textPadding, y, w - textPadding, y + titleHeight);
		y += titleHeight + pad;

		int bodyHeight = Formatting.getViewHeight (bodyTextView, w - 2 * textPadding);
		bodyTextView.layout (textPadding, y, w - textPadding, y + bodyHeight);
		// A double gap separates the body from the button.
		y += bodyHeight + pad + pad;

		int[] dim = new int[] {w - 2 * textPadding,
			Formatting.getViewHeight (buttonTextView, w - 2 * textPadding)};
		// The button spans w minus both side paddings, so its left edge lands at textPadding. For
		// w = 600 and textPadding 28 it runs from 28 to 572.
		buttonTextView.layout ((w - dim[0]) / 2, y, (w + dim[0]) / 2, y + dim[1]);

		return buttonTextView.getBottom () + formatting.pixels (20);
	}
}
