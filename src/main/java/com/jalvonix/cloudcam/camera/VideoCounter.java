package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

import java.util.Locale;

/**
 * Recording time as mm:ss. While visible it updates once a second. The count starts when the view
 * becomes visible and is held at 00:00 while the parent CameraView is not recording.
 */
public class VideoCounter extends TextView {

	private long start;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (getVisibility() != VISIBLE) {
				return;
			}
			long now = SystemClock.elapsedRealtime();
			if (!isRecording()) {
				start = now;
			}
			long seconds = (now - start) / 1000;
			setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
			postDelayed(this, 1000);
		}
	};

	public VideoCounter(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(18);
		setTypeface(Formatting.getInstance(context).light);
		setGravity(Gravity.CENTER);
		setText("00:00");
	}

	private boolean isRecording() {
		if (!(getParent() instanceof CameraView)) {
			return false;
		}
		CameraInterface preview = ((CameraView) getParent()).preview;
		return preview != null && preview.isRecording();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		removeCallbacks(tick);
		if (visibility == VISIBLE) {
			start = SystemClock.elapsedRealtime();
			tick.run();
		}
	}
}
