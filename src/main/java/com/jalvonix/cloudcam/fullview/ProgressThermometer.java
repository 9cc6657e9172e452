/*
 * Draws a progress bar for downloading or compressing an asset's full-size file. A fill view
 * slides sideways on an endless one-second animation, a white mask covers the ends and everything
 * past the current fraction, an overlay image frames the bar, and a label with an optional
 * checkmark sits in the middle. setValue maps a State to label, colors and two captions handed to
 * a SetCaptions callback. The two complete states schedule a switch to the matching trigger state
 * after two seconds. While a GetProgress callback is set, each animation frame polls it and
 * redraws the mask.
 */
package com.jalvonix.cloudcam.fullview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

// Progress bar which also displays a label and a completion checkmark.
public class ProgressThermometer extends ViewGroup {
	public static interface SetCaptions { void exec(String left, String right); }

	// Callback to get in-progress data.
	public static interface GetProgress { float eval(); }
	private GetProgress getProgress;

	public static enum State {
		downloadTrigger,
		downloadProgress,
		downloadComplete,

		compressionTrigger,
		compressionProgress,
		compressionComplete,
	}
	
	/**
	 * autoAdvanceState is the target of the pending delayed switch and previousState the last
	 * state shown. autoAdvanceId is a time token the delayed runnable checks, so a stale runnable
	 * does nothing.
	 */
	private State autoAdvanceState = null;
	private State previousState = null;
	private long autoAdvanceId;

	private View barFill;
	private View barMask;
	private ImageView barOverlay;
	private TextView text;
	private ImageView checkmark;

	/**
	 * Distance the fill slides each cycle, and how far the fill and mask reach left of the bar
	 * (the mask also reaches right).
	 */
	private static int PROGRESS_PERIOD = 29;
	private static int SHOW_COMPLETE_DURATION = 2000;

	private Path path;
	private Paint paint;
	/**
	 * Fraction of the bar left uncovered; setValue clamps it into 0..1.
	 */
	private float fill;
	/**
	 * The endless sweep, cancelled while the view is out of its window and started again when it
	 * returns. Null below API 11.
	 */
	private ObjectAnimator animator;

	// Called by the ObjectAnimator through the "interpolationPoint" property.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setInterpolationPoint(float f) {
		// f runs linearly from 0 to 1 each second, so the shift climbs from 0 to 29 pixels, then
		// snaps back; for f = 0.5 it is (int) 14.5 = 14.
		barFill.setTranslationX((int)(PROGRESS_PERIOD * f));

		// Only in-progress states pass a callback; the delayed switch passes null, which stops the
		// polling.
		if (getProgress != null) {
			fill = getProgress.eval();
			barMask.invalidate();
		}

	}

	public ProgressThermometer(Context context) {
		super(context);

		setWillNotDraw(false);

		barFill = new View(context);
		addView(barFill);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The property name is resolved to setInterpolationPoint at runtime, so renaming that
			// method stops the animation.
			ObjectAnimator oa = ObjectAnimator.ofFloat(this, "interpolationPoint", new float[] { 0, 1 });
			oa.setDuration(1 * 1000);
			// A null interpolator makes the sweep linear.
			oa.setRepeatCount(ValueAnimator.INFINITE);
			oa.setInterpolator(null);
			oa.start();
			animator = oa;
		}

		paint = new Paint();
		paint.setColor(0xffffffff);

		path = new Path();

		barMask = new View(context) {
			@Override
			public void onDraw(Canvas canvas) {
				// Coordinates are in the mask's own space, which starts PROGRESS_PERIOD left of
				// the bar. With h = 30 the left shape reaches 29 + 15 = 44 at the bottom, and its
				// curve controls use x0 = -1 and y0 = 5 (integer division).
				int w = barMask.getWidth();
				int h = barMask.getHeight();
				int x0, y0;

				path.reset();
				path.moveTo(0, 0);
				path.lineTo(0, h);
				path.lineTo(PROGRESS_PERIOD + h / 2, h);

				x0 = -h / 20; y0 = h / 6;
				path.cubicTo(PROGRESS_PERIOD + x0, h - y0, PROGRESS_PERIOD + x0, y0, PROGRESS_PERIOD + h / 2, 0);

				path.moveTo(w, 0);
				path.lineTo(w, h);
				path.lineTo(-PROGRESS_PERIOD + w - h / 2, h);

				x0 = w + h / 20; y0 = h / 6;
				path.cubicTo(-PROGRESS_PERIOD + x0, h - y0, -PROGRESS_PERIOD + x0, y0, -PROGRESS_PERIOD + w - h / 2, 0);

				canvas.drawPath(path, paint);
				// w includes the extra PROGRESS_PERIOD on both sides, so fill = 0.5 leaves
				// uncovered everything left of the mask's midpoint.
				canvas.drawRect(fill * w, 0, w, h, paint);
			}
		};
		
		addView(barMask);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			barMask.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		barOverlay = new ImageView(context);
		barOverlay.setImageResource(R.drawable.percentage_bar);
		addView(barOverlay);

		text = new TextView(context);
		text.setTextColor(0xff323c46);
		text.setTextSize(16);
		text.setTypeface(Formatting.getInstance(context).condensedBold);
		addView(text);

		checkmark = new ImageView(context);
		checkmark.setImageResource(R.drawable.ic_checkmark);
		checkmark.setBackgroundColor(0);
		checkmark.setVisibility(View.GONE);
		addView(checkmark);
	}
	
	// abstracts values from the model and passes them all to the view
	public void setValue(final GetProgress newGetProgress, final SetCaptions setCaptions, final State state, boolean newAsset, final long fullSize, final long compressedSize) {
		// A new asset always renders and drops any pending switch. Otherwise, calling again with
		// the state already shown returns early, so repeated updates don't reset text or timers.
		if (newAsset) {
			autoAdvanceState = null;
			previousState = state;
		} else {
			if (previousState == state) {
				return;
			}
			previousState = state;
		}

		getProgress = newGetProgress;

		// No callback means a finished state, shown full; a reading of 1.2 becomes 1 and -0.1
		// becomes 0.
		float fill;
		if (newGetProgress != null) {
			fill = newGetProgress.eval();
		} else {
			fill = 1;
		}

		if (fill < 0) {
			fill = 0;
		}
		if (fill > 1) {
			fill = 1;
		}

		this.fill = fill;

		String textValue = "";
		String leftCaption = "";
		String rightCaption = "";
		int textColor = 0xffffffff;
		int backgroundColor = 0;
		int backgroundResource = 0;
		
		boolean showCheckmark = false;
		// This local shadows the field; the two are compared below to decide whether to schedule.
		State autoAdvanceState = null;
		
		// state must be non-null, since a switch on a null enum throws.
		switch (state) {
			// single caption state
			case downloadProgress:
				backgroundResource = R.drawable.progress_bar_fill;
				leftCaption = String.format("Downloading Full Size %s...", Formatting.formatMemory(fullSize));
				break;
			
			// single caption state
			case compressionProgress:
				backgroundResource = R.drawable.progress_bar_fill;
				leftCaption = String.format("Compressing to %s...", Formatting.formatMemory(compressedSize));
				break;

			// auto-advances to compressionTrigger; for a new asset shows compressionTrigger directly
			case downloadComplete:
				// For a new asset this falls through to compressionTrigger, so opening an already
				// compressed... no, an already downloaded asset shows the trigger at once, with no
				// two-second message.
				if (!newAsset) {
					textValue = "Download Complete";
					leftCaption = String.format("Downloaded Full Size %s.", Formatting.formatMemory(fullSize));
					backgroundResource = R.drawable.progress_bar_fill;
					showCheckmark = true;

					autoAdvanceState = State.compressionTrigger;
					break;
				}
			
			case compressionTrigger:			
				textValue = String.format("Compress To Save %s", Formatting.formatMemory(compressedSize));
				leftCaption = "FULL SIZE";
				rightCaption = String.format("SIZE: %s", Formatting.formatMemory(fullSize));
				backgroundColor = 0xfff57d3c;
				break;
			
			// auto-advances to downloadTrigger; for a new asset shows downloadTrigger directly
			case compressionComplete:
				if (!newAsset) {
					textValue = "Compression Complete";
					leftCaption = String.format("Compressed to %s...", Formatting.formatMemory(compressedSize));
					backgroundResource = R.drawable.progress_bar_fill;
					showCheckmark = true;

					autoAdvanceState = State.downloadTrigger;
					break;
				}

			// Reached by fall-through from compressionComplete when the asset is new.
			case downloadTrigger:			
				textValue = String.format("Download Full Size (%s)", Formatting.formatMemory(fullSize));
				leftCaption = "COMPRESSED";
				rightCaption = String.format("SIZE: %s", Formatting.formatMemory(compressedSize));
				textColor = 0xfff57d3c;
				break;
		}

		text.setText(textValue);
		text.setTextColor(textColor);
		
		// The color is set first, and a drawable, when given, replaces it. States with neither get
		// a transparent bar.
		barFill.setBackgroundColor(backgroundColor);
		if (backgroundResource != 0) {
			barFill.setBackgroundResource(backgroundResource);
		}
		
		checkmark.setVisibility(showCheckmark ? View.VISIBLE : View.GONE);

		if (setCaptions != null) {
			setCaptions.exec(leftCaption, rightCaption);
		}

		// A timer is scheduled only when the target differs from the pending one, so repeated
		// calls don't restart it. Any call that takes the else branch zeroes the token, which
		// cancels a pending switch.
		if (autoAdvanceState != null) {
			if (autoAdvanceState != this.autoAdvanceState) {
				final State finalState = autoAdvanceState;
				final long currentTime = Formatting.getTime();
				autoAdvanceId = currentTime;
				this.autoAdvanceState = autoAdvanceState;

				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (autoAdvanceId == currentTime) {
							// previousState differs from finalState, so this call renders instead
							// of returning early.
							setValue(null, setCaptions, finalState, false, fullSize, compressedSize);
						}
					}
				}, SHOW_COMPLETE_DURATION);
			}
		} else {
			autoAdvanceId = 0;
			this.autoAdvanceState = null;
		}

		requestLayout();
	}
	
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The animation is cancelled on detach, so it is started again on reattach.
		if (animator != null && !animator.isStarted()) {
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null) {
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		if (w != 0 && h != 0) {
			int x, y, ww, hh;
			int[] wh;
			Formatting formatting = Formatting.getInstance(getContext());

			int pad = formatting.pixels(20);

			int[] whBar = formatting.dim3xAsset(R.drawable.percentage_bar);
			// The bar spans the width minus padding, and its height follows the overlay drawable's
			// aspect ratio. For example, w = 1080, a pad of 60 and a 300x30 drawable give ww =
			// 960, scale = 3.2 and hh = 96.
			ww = w - pad * 2;
			float scale = (float)ww / whBar[0];
			hh = (int)(whBar[1] * scale);
			x = pad;
			y = (h - hh) / 2;

			Formatting.measureView(barOverlay, ww, hh);
			barOverlay.layout(x, y, x + ww, y + hh);

			Formatting.measureView(barMask, ww, hh);
			// The mask overhangs by PROGRESS_PERIOD on each side, and the fill starts
			// PROGRESS_PERIOD to the left, so sliding it right by up to that amount never shows a
			// gap.
			barMask.layout(x - PROGRESS_PERIOD, y, x + ww + PROGRESS_PERIOD, y + hh);

			Formatting.measureView(barFill, ww, hh);
			barFill.layout(x - PROGRESS_PERIOD, y, x + ww, y + hh);

			wh = Formatting.getViewSize(text);
			x = (w - wh[0]) / 2;
			y = (h - wh[1]) / 2;
			text.layout(x, y, x + wh[0], y + wh[1]);

			wh = formatting.dim3xAsset(checkmark);
			Formatting.measureView(checkmark, wh[0], wh[1]);
			// The checkmark sits 10 pixels left of the text, so the text must be laid out first.
			x = text.getLeft() - wh[0] - 10;
			y = (h - wh[1]) / 2;
			checkmark.layout(x, y, x + wh[0], y + wh[1]);
		}
	}
}
