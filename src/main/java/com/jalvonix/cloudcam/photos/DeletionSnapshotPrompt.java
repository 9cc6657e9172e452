/*
 * Shows a rounded panel asking to confirm deletion. It holds a title with a count, a full-width
 * preview of one asset, and two half-width buttons side by side. setPhotoCount fills in the title,
 * and setTopAsset loads the preview at the current width. runLayout stacks the children and
 * returns the content height; onMeasure uses it unless the height is exact, and onLayout reruns it
 * with the final width. Both button onDraw overrides reuse the panel's rect and buttonPaint.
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
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.data.Asset;

/**
 * Rounded corner background prompting the user to allow
 * FotoFox to delete photos, showing a preview of the top one.
 */
public class DeletionSnapshotPrompt extends ViewGroup {
	/**
	 * Until setPhotoCount runs, the title shows this template with the literal %d, because the
	 * constructor sets it unformatted.
	 */
	private static final String titleText =  "Allow FotoFox to delete %d photos?";
	private static final String buttonText =  "Delete";
	private static final String cancelText =  "Don't Allow";
	private static final int BUTTON_PADDING = 8;

	private Paint backgroundPaint = new Paint();
	private Paint buttonPaint = new Paint();
	private RectF rect = new RectF();

	public TextView titleTextView, buttonTextView, cancelTextView;
	private ImageView assetView;

	private int photoCount = 0;
	/**
	 * Static, so one value is held for the class as a whole rather than per prompt.
	 */
	private static Asset topAsset;

	public DeletionSnapshotPrompt (Context context) {
		super (context);

		Formatting formatting = Formatting.getInstance (context);

		setBackgroundColor (0x00000000);
		backgroundPaint.setColor (0xEEE3E3E3);
		buttonPaint.setColor (0xEEE3E3E3);

		titleTextView = new TextView (context);
		titleTextView.setTextSize (16);
		titleTextView.setTypeface (formatting.bold);
		titleTextView.setText (titleText);
		titleTextView.setTextColor (0xff000000);
		titleTextView.setGravity (Gravity.CENTER_HORIZONTAL);
		addView (titleTextView);

		assetView = new ImageView(context);
		addView(assetView);

		buttonTextView = new TextView (context) {
			@Override
			public void onDraw (Canvas canvas) {
				int w = getWidth ();
				int h = getHeight ();
				int r = h / BUTTON_PADDING;

				// Same radius rule as the panel's buttons elsewhere: with h = 40 the radius is 5.
				if (w >= r * 2 && h >= r * 2) {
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
		buttonTextView.setTextColor (0xFF067CFF);
		buttonTextView.setGravity (Gravity.CENTER_HORIZONTAL);
		buttonTextView.setPadding (buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		addView (buttonTextView);

		cancelTextView = new TextView (context) {
			@Override
			public void onDraw (Canvas canvas) {
				int w = getWidth ();
				int h = getHeight ();
				int r = h / BUTTON_PADDING;

				if (w >= r * 2 && h >= r * 2) {
					rect.set (0, 0, w, h);
					canvas.drawRoundRect (rect, r, r, buttonPaint);
				}

				super.onDraw (canvas);
			}
		};

		cancelTextView.setTextSize (16);
		cancelTextView.setTypeface (formatting.normal);
		cancelTextView.setText (cancelText);
		cancelTextView.setTextColor (0xFF067CFF);
		cancelTextView.setGravity (Gravity.CENTER_HORIZONTAL);
		cancelTextView.setPadding (buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		addView (cancelTextView);
	}

	public void setPhotoCount (int n) {
		photoCount = n;
		// The count replaces the %d placeholder; n = 3 puts "3" there.
		titleTextView.setText (String.format(titleText, n));
	}

	public void setTopAsset (Asset asset) {
		topAsset = asset;

		// The asset must not be null, since isVideo is read directly. Both helpers get getWidth(),
		// which is 0 before the first layout.
		if (topAsset.isVideo) {
			ImageUtils.showVideoImage (topAsset, assetView, getWidth(), null, true);
		} else {
			ImageUtils.showThumbnail (topAsset, assetView, getWidth(), 0);
		}
	}

	@Override
	public void onDraw (Canvas canvas) {
		int w = getWidth ();
		int h = getHeight ();
		// With w = 600 the radius is 50, so the panel is drawn only when it is at least 100 high.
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

		// Content height is computed unless the spec gives an exact height. A positive exact height
		// is used as given.
		if (height <= 0 || MeasureSpec.getMode (hSpec) != MeasureSpec.EXACTLY) {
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

		int pad = formatting.pixels (20);
		int textPadding = formatting.pixels (14);
		int y = pad;

		int dim;

		dim = Formatting.getViewHeight (titleTextView, w - 2 * textPadding);
		titleTextView.layout (textPadding, y, w - textPadding, y + dim);
		y += dim + pad;

		// The preview is measured as a w by w square, but it is laid out full width at the height
		// getViewHeight reports, with no side padding.
		dim = Formatting.getViewHeight (assetView, w);
		Formatting.measureView (assetView, w, w);
		assetView.layout (0, y, w, y + dim);
		y += dim;

		// Both buttons share the height measured for the delete button at half width. Cancel takes
		// the left half and delete the right half; with w = 601, cancel spans 0 to 300 and delete
		// spans 300 to 601.
		dim = Formatting.getViewHeight (buttonTextView, w/2);
		buttonTextView.layout (w/2, y, w, y + dim);

		cancelTextView.layout(0, y, w/2, y + dim);

		// No bottom margin is added, so the panel ends at the buttons' bottom edge.
		return buttonTextView.getBottom ();
	}
}
