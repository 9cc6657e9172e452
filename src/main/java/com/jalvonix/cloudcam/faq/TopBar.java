/*
 * Draws the FAQ screen's header: an orange bar with a centred title and a close button at its left
 * edge that asks the main view to go back. The title and button are positioned by hand in
 * onLayout.
 */
package com.jalvonix.cloudcam.faq;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.main.MainView;

public class TopBar extends ViewGroup {
	private Formatting formatting;

	private TextView titleText;
	private ImageView backButton;

	private int pad;

	public TopBar(Context context) {
		super(context);
		formatting = Formatting.getInstance(context);
		pad = formatting.pixels(12);

		setBackgroundColor(0xfff57d3c);

		{ // title
			TextView text = new TextView(context);
			text.setTextColor(0xffffffff);
			text.setTypeface(formatting.light);
			text.setTextSize(20);
			addView(text);
			titleText = text;
			titleText.setText(context.getString(R.string.faq_title));
		}

		{ // back button
			backButton = new ImageView(context);
			backButton.setImageResource(R.drawable.bt_close);
			addView(backButton);
			backButton.setPadding(pad, pad, pad, pad);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MainView mainView = MainView.instance;
					// MainView.instance may be null, in which case the tap does nothing.
					if (mainView != null) {
						mainView.onBackPressed();
					}
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;

		{ // title
			int[] wh = Formatting.getViewSize(titleText);
			// Centres the title using its measured size; e.g. a bar 1080 wide and a title 300 wide
			// gives x = 390.
			int x = (w - wh[0]) / 2;
			int y = (h - wh[1]) / 2;
			titleText.layout(x, y, x + wh[0], y + wh[1]);
		}

		{ // back button
			// The button is a square as tall as the bar, with the 12-unit padding keeping the icon
			// inset.
			int buttonWidthHeight = h;
			backButton.layout(0, 0, buttonWidthHeight, buttonWidthHeight);
		}
	}
}
