/*
 * Shows a turquoise splash: a background image anchored at the bottom, a title, two teaser lines
 * with an enlarged starred phrase, a gray line estimating how many photos fit in free storage, and
 * a start label. Tapping anywhere on the view hides it; the start label has no listener of its
 * own. Layout sizes the background and places the start label from the image's scaled height, then
 * spreads the text blocks over the space above.
 */
package com.jalvonix.cloudcam.splash;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

/**
 * Splash screen introducing the user to the app.
 */
public class SplashView extends ViewGroup {
	private TextView textWhite0, textWhite1, textWhite2, textGray;
	private TextView startButton;
	private ImageView background;

	/**
	 * Enlarges text and lowers its baseline by a fifth of the scaled paint's extra ascent, the
	 * same way when measuring and when drawing.
	 */
	private static class BaselineAdjustedRelativeSizeSpan extends RelativeSizeSpan {
		public BaselineAdjustedRelativeSizeSpan(final float proportion) {
			super(proportion);
		}

		public BaselineAdjustedRelativeSizeSpan(final Parcel src) {
			super(src);
		}

		@Override
		public void updateDrawState(final TextPaint ds) {
			super.updateDrawState(ds);
			ds.baselineShift -= (int) ((getSizeChange() - 1.0f) * ds.ascent() / 5f);
		}

		@Override
		public void updateMeasureState(final TextPaint ds) {
			super.updateMeasureState(ds);
			ds.baselineShift -= (int) ((getSizeChange() - 1.0f) * ds.ascent() / 5f);
		}
	}

	/**
	 * Uses the first and last '*' as delimiters, removes both and enlarges what lay between; any
	 * asterisks between them stay. For "ab*cd*e", p0 is 2 and p1 is 5, giving "abcde" with "cd" at
	 * [2, 4) enlarged, because removing the first '*' shifts the run left by one.
	 */
	private Spannable getEnlargedText(final String str) {
		char DELIMITER = '*';
		int p0 = str.indexOf(DELIMITER), p1 = str.lastIndexOf(DELIMITER);
		Spannable spanText;
		if (p0 != -1) {
			spanText = new SpannableString(str.substring(0, p0) + str.substring(p0 + 1, p1) + str.substring(p1 + 1));
			spanText.setSpan(new BaselineAdjustedRelativeSizeSpan(1.8f), p0, p1 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spanText = new SpannableString(str);
		}
		return spanText;
	}

	public SplashView(final Context context) {
		super(context);
		setBackgroundColor(0xFF2FCFC2);
		final Formatting fmt = Formatting.getInstance(context);

		background = new ImageView(context);
		background.setImageResource(R.drawable.splash_screen_bg);
		addView(background);

		TextView tv = new TextView(context);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(32);
		tv.setTypeface(fmt.condensedBold);
		tv.setGravity(Gravity.CENTER);
		tv.setText(getContext().getString(R.string.splash_title));
		addView(tv);
		textWhite0 = tv;

		tv = new TextView(context);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(20);
		tv.setTypeface(fmt.medium);
		tv.setText(getEnlargedText(getContext().getString(R.string.splash_teaser_1)));
		addView(tv);
		textWhite1 = tv;

		tv = new TextView(context);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(20);
		tv.setTypeface(fmt.medium);
		tv.setText(getEnlargedText(getContext().getString(R.string.splash_teaser_2)));
		addView(tv);
		textWhite2 = tv;

		String stats = null;
		final long freeSpace = FileUtils.getAvailableStorage(context);
		if (freeSpace > 0) {
			// Estimates one count at 2 MiB per photo and the other at ten times that count, then
			// rounds both up to a multiple of ten. With 1 GiB free, 512 becomes 520 and 5120 stays
			// 5120.
			int nPhotosOriginal = (int) (freeSpace / (2 * 1024 * 1024));
			int nPhotosTranscoded = nPhotosOriginal * 10;
			nPhotosOriginal = (int) Math.ceil(nPhotosOriginal * 0.1) * 10;
			nPhotosTranscoded = (int) Math.ceil(nPhotosTranscoded * 0.1) * 10;
			stats = Formatting.internationalize(context, R.string.splash_statistics, "[free space]", Formatting.formatMB(freeSpace),
					"[fotofox photo count]", Formatting.formatLargeNumber(nPhotosTranscoded), "[normal photo count]",
					Formatting.formatLargeNumber(nPhotosOriginal));
		}
		// stats is still null when free space is zero or negative, and this check also catches a
		// null from internationalize; either way the fallback text is shown.
		if (stats == null) {
			stats = getContext().getString(R.string.splash_statistics_fallback);
		}

		tv = new TextView(context);
		tv.setTextColor(0xFF323C46);
		tv.setTextSize(14);
		tv.setTypeface(fmt.normal);
		tv.setGravity(Gravity.CENTER);
		tv.setText(stats);
		addView(tv);
		textGray = tv;

		tv = new TextView(context);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(20);
		tv.setTypeface(fmt.normal);
		tv.setText(getContext().getString(R.string.splash_start_button));
		addView(tv);
		startButton = tv;

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				setVisibility(GONE);
			}
		});
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		final int w = right - left, h = bottom - top;
		final Formatting fmt = Formatting.getInstance(getContext());
		final int pad = fmt.pixels(16);

		final Drawable backgroundDrawable = background.getDrawable();
		final int iBackgroundWidth = backgroundDrawable.getIntrinsicWidth();
		final int iBackgroundHeight = backgroundDrawable.getIntrinsicHeight();
		// Scales the background to the full width, keeping its aspect ratio, and anchors it to the
		// bottom edge. Its top goes above the view when the scaled height exceeds h.
		final float scale = (1.0f * w) / iBackgroundWidth;
		final int scaledBgHeight = (int) (iBackgroundHeight * scale);
		background.layout(0, h - scaledBgHeight, w, h);

		int[] wh = Formatting.getViewSize(startButton);
		// Centers the start label at 1550/1704 of the scaled background height, measured from the
		// background's top. With a scaled height of 1704 px, that center is 1550 px down.
		int x = (w - wh[0]) / 2, y = background.getTop() + (scaledBgHeight * 1550) / 1704 - wh[1] / 2;
		startButton.layout(x, y, x + wh[0], y + wh[1]);

		final int text0H = Formatting.getViewHeight(textWhite0, w);
		final int[] wh1 = Formatting.getViewSize(textWhite1);
		final int text2H = Formatting.getViewHeight(textGray, w - pad * 2);
		final int[] wh2 = Formatting.getViewSize(textWhite2);
		final int contentH = wh1[1] + text0H + fmt.pixels(8) + text2H + wh2[1];
		// distribute the space left above the background image evenly between the text blocks
		int spacing = (h - ((w * 7) / 8) - contentH) / 3;
		// Clamps negative spacing to zero so the blocks stack without gaps. With h 1920, w 1080
		// and content 600, spacing is (1920 - 945 - 600) / 3 = 125.
		spacing = (spacing < 0) ? 0 : spacing;

		// Each block is placed from the bottom of the one laid out before it, so this order
		// matters: title, first teaser, gray stats 8 dp below it, then the second teaser.
		textWhite0.layout(0, spacing, w, spacing + text0H);
		y = textWhite0.getBottom() + spacing;
		x = (w - wh1[0]) / 2;
		textWhite1.layout(x, y, x + wh1[0], y + wh1[1]);
		textGray.layout(pad, textWhite1.getBottom() + fmt.pixels(8), w - pad, textWhite1.getBottom() + fmt.pixels(8) + text2H);
		x = (w - wh2[0]) / 2;
		y = textGray.getBottom() + spacing;
		textWhite2.layout(x, y, x + wh2[0], y + wh2[1]);
	}
}
