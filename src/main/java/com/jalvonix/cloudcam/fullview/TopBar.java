/*
 * Top bar of the full-screen view: a back button at the left, centered location and time captions,
 * a right-hand button that toggles compress or download for the shown asset, and a bottom divider.
 * setData fills in the captions, and refresh picks the button label from the asset's progress and
 * optimized flag. The constructor registers the bar with the asset event dispatcher. Events for
 * the shown asset refresh the button; optimized and restored events also swap the captions for a
 * completion message for three seconds.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.main.MainView;

public class TopBar extends ViewGroup implements AssetEventListener {
	private View divider;
	private TextView locationText;
	private TextView timeText;
	private TextView completeText;
	private TextView optimizeRestoreText;

	public ImageView backButton;

	private TextView optimizeRestoreButton;

	private Asset asset;
	Formatting formatting;
	/**
	 * Enlarges the touch area of the back and toggle buttons; onLayout shifts both outward by the
	 * same amount, so their visible content still lines up with the 8-unit margin.
	 */
	private int clickPadding;

	public TopBar(final Context context) {
		super(context);

		setBackgroundColor(0xffffffff);

		formatting = Formatting.getInstance(context);
		clickPadding = formatting.pixels(10);
		TextView text;

		divider = new View(context);
		
		divider.setBackgroundColor(0x4c323c46);
		addView(divider);

		text = new TextView(context);
		text.setTextColor(0xff000000);
		text.setTextSize(14);
		text.setTypeface(formatting.normal);
		text.setGravity(Gravity.CENTER);
		addView(text);
		// Covers the whole bar and only gets text from showTempMessage.
		completeText = text;

		text = new TextView(context);
		text.setTextColor(0xff000000);
		text.setTextSize(18);
		text.setTypeface(formatting.normal);
		text.setGravity(Gravity.CENTER);
		addView(text);
		locationText = text;

		text = new TextView(context);
		text.setTextColor(0xff000000);
		text.setTextSize(12);
		text.setTypeface(formatting.normal);
		text.setGravity(Gravity.CENTER);
		addView(text);
		timeText = text;
		
		text = new TextView(context);
		text.setTextColor(0xff000000);
		text.setTextSize(12);
		text.setTypeface(formatting.normal);
		text.setGravity(Gravity.CENTER);
		addView(text);
		optimizeRestoreText = text;

		ImageView back = new ImageView(context);
		back.setImageResource(R.drawable.caret_left_grey_small);
		back.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
		addView(back);
		back.setContentDescription("FullView Gallery Button");

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainView.instance != null) {
					MainView.instance.onBackPressed();
				}
			}
		});
		backButton = back;

		text = new TextView(context);
		text.setTextColor(0xfff57d3c);
		text.setTextSize(12);
		text.setTypeface(formatting.normal);
		text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		addView(text);
		text.setPadding(clickPadding, 0, clickPadding, 0);
		optimizeRestoreButton = text;
		optimizeRestoreButton.setText(context.getString(R.string.fullview_download_button));
		
		optimizeRestoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button does nothing until setData has supplied an asset.
				if (asset != null) {
					asset.userInitiatedToggle(context);
				}
			}
		});

		// Events for any asset arrive here; onAssetEvent filters them down to asset.
		AssetEventDispatcher.getInstance(context).addListener(this);
	}

	/**
	 * asset must be non-null. A createdTs of 0 is treated as having no time, so the time caption is
	 * blank.
	 */
	public void setData(Asset asset) {
		this.asset = asset;

		// without a city, show the date and time instead
		String captions = asset.getCity(getContext());
		// An empty city means no location is known, so the date takes the large line and the time
		// the small one. A createdTs of 0 blanks both.
		if ("".equals(captions)) {
			if (asset.createdTs == 0) {
				locationText.setText("");
				timeText.setText("");
			} else {
				locationText.setText(Formatting.formatItemDate(asset.createdTs));
				timeText.setText(Formatting.formatItemTime(asset.createdTs));
			}
		} else {
			locationText.setText(captions);
			if (asset.createdTs == 0) {
				timeText.setText("");
			} else {
				timeText.setText(Formatting.formatItemTimestamp(asset.createdTs));
			}
		}
		refresh();
	}

	private void refresh() {
		if (asset != null) {
			
			// while an operation is in progress, offer to cancel it
			float progress = asset.getProgress(getContext());
			// Both 0 and 1 count as idle; only a value strictly between them offers cancel.
			if (progress > 0 && progress < 1) {
				optimizeRestoreButton.setText(getContext().getString(R.string.fullview_ask_cancel_button));
				optimizeRestoreButton.setTextSize(16);
			}
			else {
				// Optimized assets offer a download, with smaller 12-unit text; other assets offer
				// compression.
				if (asset.optimized) {
					optimizeRestoreButton.setText(getContext().getString(R.string.fullview_download_button));
					optimizeRestoreButton.setTextSize(12);
				} else {
					optimizeRestoreButton.setText(getContext().getString(R.string.fullview_compress_button));
					optimizeRestoreButton.setTextSize(16);
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {	
		int w = r - l;
		int h = b -t;

		int x, y, ww, hh;
		
		int pad = formatting.pixels(8);
		
		// The back button is a square as tall as the bar. Its x is pad - clickPadding, so its
		// padded icon starts at pad; with pad = 8 and clickPadding = 10 units, x is 2 units left
		// of the edge.
		ww = h; hh = ww;
		x = pad - clickPadding; y = 0;
		backButton.layout(x, y, x + ww, y + hh);

		int hh1 = Formatting.getViewHeight(locationText, w);
		int hh2 = Formatting.getViewHeight(timeText, w);
		
		// The two caption lines are centered as one block; h = 150, hh1 = 50 and hh2 = 40 give y =
		// 30.
		x = 0; y = (h - hh1 - hh2) / 2;
		locationText.layout(x, y, w, y + hh1);
		y = locationText.getBottom();
		timeText.layout(x, y, w, y + hh2);

		Formatting.measureView(completeText, w, h);
		completeText.layout(0, 0, w, h);

		optimizeRestoreText.layout(0, 0, w, h);
		
		hh = h;
		ww = formatting.pixels(150);
		Formatting.measureView(optimizeRestoreButton, ww, hh);
		// The button's right edge is w - pad + clickPadding. Its right padding then puts the
		// right-aligned text at w - pad, mirroring the back button.
		x = w - ww - pad + clickPadding; y = 0;
		optimizeRestoreButton.layout(x, y, x + ww, y + hh);

		divider.layout(0, h - formatting.pixels(1), w, h);
	}

	@Override 
	public void onAssetEvent(AssetEvent e) {
		// Matches by reference, so events carrying a different Asset object are ignored.
		if (e.asset == asset) {
			refresh();
			if (e.type == AssetEvent.Type.optimized) {
				showTempMessage(getContext().getString(R.string.fullview_compress_complete));
			} else if (e.type == AssetEvent.Type.restored) {
				showTempMessage(getContext().getString(R.string.fullview_download_complete));				
			}
		}
	}

	private void showTempMessage(String s) {
		completeText.setText(s);
		completeText.setVisibility(View.VISIBLE);
		locationText.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				completeText.setVisibility(View.GONE);
				locationText.setVisibility(View.VISIBLE);
				timeText.setVisibility(View.VISIBLE);
			}
		}, 3000);
	}
}
