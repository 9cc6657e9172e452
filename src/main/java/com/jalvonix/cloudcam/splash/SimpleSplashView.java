/*
 * Shows a light splash screen with a speech bubble, a fox head image, a headline whose starred
 * phrases are enlarged, and a start button, plus a hidden intro video with a skip button. Pressing
 * start logs the tap and, 100 ms later, either plays the video in landscape for an English locale
 * or hides the splash and asks MainView to clear it. Video completion, a playback error and skip
 * each restore portrait and hide the video, the skip button and this view; skip goes through
 * stop(), which also clears the splash in MainView. onPause and onResume pause and resume
 * playback.
 */
package com.jalvonix.cloudcam.splash;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.RoundedTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splash screen introducing the user to the app, optionally playing an intro video.
 */
public class SimpleSplashView extends ViewGroup {
	private VideoView demoVideo;
	private RoundedTextView closeButton;
	private ImageView foxHead;
	private RoundedTextView speechBubble;
	private TextView mainText;
	private RoundedTextView startButton;

	/**
	 * Enlarges text and also lowers it: after the superclass scales the paint, the baseline moves
	 * by a fifth of the extra ascent. With a factor of 1.3 and a scaled ascent of -50 px, (0.3 *
	 * -50) / 5 = -3, so baselineShift grows by 3 px.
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
			// Measuring applies the same shift as drawing, so line metrics match the drawn text.
			ds.baselineShift -= (int) ((getSizeChange() - 1.0f) * ds.ascent() / 5f);
		}
	}

	/**
	 * Turns each pair of '*' characters into an enlarged run and removes the asterisks. An
	 * unpaired trailing '*' ends the scan and stays in the text. For "a*bc*d" it records start 1
	 * and end 3, yields "abcd" and enlarges "bc".
	 */
	private Spannable getEnlargedText(final String str) {
		char DELIMITER = '*';
		List<Integer> starts = new ArrayList<>();
		List<Integer> ends = new ArrayList<>();

		int pos = 0;

		while (str.indexOf(DELIMITER, pos) != -1) {
			int start = str.indexOf(DELIMITER, pos);
			int end = str.indexOf(DELIMITER, start + 1);

			if (end < 0) {
				break;
			}

			// shift indices by the number of delimiters removed before them
			starts.add(start - starts.size() - ends.size());
			// The stored indices are positions in the final string, and the end also subtracts the
			// start just added. For "*a*b*c*" the pairs (0,2) and (4,6) become (0,1) and (2,3).
			ends.add(end - starts.size() - ends.size());

			pos = end + 1;
		}

		// remove DELIMITER characters from the string
		String newStr = str;
		// The stored indices already discount every asterisk removed before them, so removing the
		// pairs in recorded order, start before end, deletes exactly the delimiters.
		for (int i = 0; i < starts.size(); i++) {
			newStr = newStr.substring(0, starts.get(i)) + newStr.substring(starts.get(i) + 1);
			newStr = newStr.substring(0, ends.get(i)) + newStr.substring(ends.get(i) + 1);
		}

		// add sizing information to spannable string (using adjusted indices from the code above)
		Spannable spanText = new SpannableString(newStr);
		for (int i = 0; i < starts.size(); i++) {
			spanText.setSpan(new BaselineAdjustedRelativeSizeSpan(1.3f), starts.get(i), ends.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spanText;
	}

	public SimpleSplashView(final Context context) {
		super(context);

		setContentDescription("Splash Page");

		final Formatting fmt = Formatting.getInstance(context);
		setBackgroundColor(0xFFF9F9F9);

		int bubbleWidth = scale(900, true);
		// Bubble sizes are in units of a 1242-wide layout. The tip length is the hypotenuse of a
		// 60 by 180 offset, about 189 units, before scaling and dp conversion.
		float angle = (float) Math.asin(-1.0f / 15.0f);
		float incidentAngle = (float) Math.atan(-1.0f / 3.0f) - angle;
		int tipLength = scale((int) Math.hypot(60.0, 180.0), true);
		speechBubble = RoundedTextView.textOnly(context, "", 0, 0, fmt.normal, 0).setSpeechBubble(0xFFF57D3C, bubbleWidth, tipLength, angle,
				incidentAngle);
		addView(speechBubble);

		foxHead = new ImageView(context);
		foxHead.setImageResource(R.drawable.splash_5_5in_fox_head);
		addView(foxHead);

		mainText = new TextView(context);
		mainText.setTextColor(0xFFFFFFFF);
		mainText.setTextSize(32);
		mainText.setTypeface(fmt.bold);
		mainText.setGravity(Gravity.CENTER);
		mainText.setText(getEnlargedText(getContext().getString(R.string.splash_title)));
		addView(mainText);

		startButton = RoundedTextView.textOnly(context, context.getString(R.string.splash_start_button), 20.0f, 0xFFFFFFFF, fmt.normal, Gravity.CENTER)
				.setBubble(0xFF37B4C8, 10, 30, 14);
		addView(startButton);

		// Video
		demoVideo = new VideoView(context);
		MediaController mediaController = new MediaController(context);
		demoVideo.setMediaController(mediaController);
		// Loads the video from a raw resource of this package. It stays hidden until the start
		// button plays it.
		demoVideo.setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.intro_video_en));
		demoVideo.setVisibility(GONE);
		// These listeners read closeButton, which is assigned further down. They can only fire
		// after playback starts from the start button, and the field is set by then.
		demoVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				closeButton.setVisibility(GONE);
				demoVideo.setVisibility(GONE);
				setVisibility(GONE);
				RestClient.getInstance(context).postLog(null, "intro_video/end", "location", "splash");
			}
		});
		demoVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				Trace.warn("SimpleSplashView: intro_video could not be played. error type: " + what + ", error code: " + extra);
				MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				closeButton.setVisibility(GONE);
				demoVideo.setVisibility(GONE);
				setVisibility(GONE);
				RestClient.getInstance(context).postLog(null, "intro_video/error", "location", "splash");
				// Returning true marks the error as handled, so the player does not also call the
				// completion listener and log an end event for a failed video.
				return true;
			}
		});
		addView(demoVideo);

		closeButton = RoundedTextView.textOnly(context, getContext().getString(R.string.splash_skip), 16.0f, 0x4C000000, fmt.bold, Gravity.CENTER)
				.setBubble(0, 0, 20, 20);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				RestClient.getInstance(context).postLog(null, "intro_video/skip", "location", "splash");
				// A skip logs both a skip event and an end event, so an end is recorded for
				// skipped playback as well as for completed playback.
				RestClient.getInstance(context).postLog(null, "intro_video/end", "location", "splash");
				stop();
			}
		});
		closeButton.setVisibility(GONE); // Visibility toggle this later, when video plays
		closeButton.setContentDescription("Skip Intro Video Button");
		addView(closeButton);

		startButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Darkens the button right away as press feedback. The delayed runnable does the
				// actual transition, and the "start_now" log is posted before that runnable runs.
				startButton.setBackgroundPaintColor(0xFF2E7A8C);
				startButton.invalidate();

				postDelayed(new Runnable() {
					public void run() {
						Locale current = Locale.getDefault();
						// Only an English default locale plays the video, which is the English
						// intro. Other locales go straight past the splash.
						if (current.getLanguage().equals("en")) {
							RestClient.getInstance(context).postLog(null, "intro_video/start", "location", "splash");
							MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
							demoVideo.setVisibility(VISIBLE);
							closeButton.setVisibility(VISIBLE);
							demoVideo.start();
						} else {
							setVisibility(GONE);
							if (MainView.instance != null) {
								MainView.instance.clearSplash();
							}
						}
					}
				}, 100);

				RestClient.getInstance(context).postLog(null, "start_now", "location", "splash");
			}
		});

	}

	/**
	 * Maps a length from a 1242-pixel-wide layout onto the current screen width, optionally also
	 * multiplying by 160/densityDpi. With screenWidth 1080, 900 becomes 782 px; with conversion at
	 * 480 dpi it becomes 260.
	 */
	private int scale(int pixels, boolean convertToDp) {
		Formatting fmt = Formatting.getInstance(getContext());
		float scale = fmt.screenWidth / 1242.0f;
		if (convertToDp) {
			scale *= (160.0f / getContext().getResources().getDisplayMetrics().densityDpi);
		}
		return (int) (pixels * scale);
	}

	public void onPause() {
		demoVideo.pause();
	}

	public void onResume() {
		// Restarts only while the video is visible, that is, after start was pressed in English
		// and before the video ends, fails or is skipped.
		if (demoVideo.getVisibility() == VISIBLE) {
			demoVideo.start();
		}
	}

	public void stop() {
		// Stops playback, restores portrait, hides the video, the skip button and this view, then
		// clears the splash in MainView if one exists.
		demoVideo.stopPlayback();
		MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		closeButton.setVisibility(GONE);
		demoVideo.setVisibility(GONE);
		setVisibility(GONE);
		if (MainView.instance != null) {
			MainView.instance.clearSplash();
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		final int w = right - left, h = bottom - top;
		final Formatting fmt = Formatting.getInstance(getContext());
		final int pad = fmt.pixels(16);

		int[] wh = Formatting.getViewSize(speechBubble);
		// yGap is the bubble's height minus its width. Adding it to both edges moves the bubble
		// down by that amount from a bottom edge at h - scale(990).
		int yGap = wh[1] - wh[0];
		speechBubble.layout((w - wh[0]) / 2, (h - scale(990, false) - wh[1] + yGap), (w + wh[0]) / 2, (h - scale(990, false) + yGap));

		wh[0] = scale(foxHead.getDrawable().getIntrinsicWidth(), false);
		wh[1] = scale(foxHead.getDrawable().getIntrinsicHeight(), false);
		// Scales the fox head from its intrinsic size and puts its bottom at h - scale(300),
		// exactly where the start button's top is placed next.
		foxHead.layout((w - wh[0]) / 2, h - scale(300, false) - wh[1], (w + wh[0]) / 2, h - scale(300, false));

		wh = Formatting.getViewSize(startButton);
		int x = (w - wh[0]) / 2, y = h - scale(300, false);
		startButton.layout(x, y, x + wh[0], y + wh[1]);

		wh = new int[2];
		wh[0] = w - pad * 2;
		wh[1] = Formatting.getViewHeight(mainText, wh[0]);
		x = (w - wh[0]) / 2;
		// The headline spans the view width less 16 dp of padding on each side, with its vertical
		// center scale(1525) above the bottom.
		y = h - scale(1525, false) - wh[1] / 2;
		mainText.layout(x, y, x + wh[0], y + wh[1]);

		// The video fills the whole view. The skip button is laid out after it, in the top right
		// corner.
		Formatting.measureView(demoVideo, w, h);
		demoVideo.layout(0, 0, w, h);

		wh = Formatting.getViewSize(closeButton);
		x = w - wh[0];
		y = 0;
		closeButton.layout(x, y, x + wh[0], y + wh[1]);
	}
}
