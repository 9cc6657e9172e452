/*
 * Builds an orange title bar with a back arrow at the left and a centered title that starts as the
 * settings title. Tapping the arrow calls MainView's back handling only when a MainView instance
 * exists, and setText replaces the title at any time.
 */
package com.jalvonix.cloudcam.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.main.MainView;

/**
 * A top navigation / tool bar, containing a back button and the title of the current section.
 */
public class TopBar extends ViewGroup {

	private TextView tv;
	private ImageView backButton;

	public TopBar(final Context context) {
		super(context);
		setBackgroundColor(0xFFF57D3C);
		final Formatting fmt = Formatting.getInstance(context);
		final int pad = fmt.pixels(12);

		backButton = new ImageView(context);
		backButton.setImageResource(R.drawable.caret_left_white);
		// Insets the arrow inside its square cell; the bottom inset is one and a half times the
		// top, so a pad of 24 px gives 12, 24, 24 and 36 px on the left, top, right and bottom.
		backButton.setPadding(pad / 2, pad, pad, (pad * 3) / 2);
		addView(backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (MainView.instance != null) {
					MainView.instance.onBackPressed();
				}
			}
		});

		tv = new TextView(context);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(20);
		tv.setTypeface(fmt.light);
		tv.setGravity(Gravity.CENTER);
		addView(tv);

		setText(getContext().getString(R.string.settings_title));
	}

	public void setText(final String str) {
		tv.setText(str);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		final int w = getWidth(), h = getHeight();
		// The arrow gets a square as tall as the bar. The title spans the full width, so it is
		// centered in the bar rather than in the space right of the arrow.
		backButton.layout(0, 0, h, h);
		Formatting.measureView(tv, w, h);
		tv.layout(0, 0, w, h);
	}
}
