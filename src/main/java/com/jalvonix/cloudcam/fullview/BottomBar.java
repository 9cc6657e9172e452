/*
 * Draws the full-view bottom bar for one asset: a share button on the left, a delete button on the
 * right and a centred caption giving the file size, which becomes a before and after size once the
 * asset is optimized. It registers itself with the asset event dispatcher when built and rewrites
 * the caption when its asset is optimized or restored. setData binds the asset, and the buttons do
 * nothing until one is set.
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

public class BottomBar extends ViewGroup implements AssetEventListener {
	private View divider;
	private ImageView shareButton;
	public ImageView deleteButton;
	private TextView textView;
	Formatting formatting;

	private Asset asset;

	public BottomBar(Context context) {
		super(context);
		this.formatting = Formatting.getInstance(context);

		setBackgroundColor(0xffFFFFFF);

		Formatting formatting = Formatting.getInstance(getContext());
		int pad = formatting.pixels(8);

		{ // divider
			divider = new View(context);
			// Semi-transparent line; onLayout gives it a 1-unit strip along the top edge.
			divider.setBackgroundColor(0x4C323C46);
			addView(divider);
		}

		{ // text view
			textView = new TextView(context);
			textView.setTextSize(16);
			textView.setTypeface(formatting.medium);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(0xff323c46);
			addView(textView);
		}

		{ // delete button
			deleteButton = new ImageView(context);
			deleteButton.setImageResource(R.drawable.delete);
			addView(deleteButton);
			deleteButton.setPadding(pad, pad, pad, pad);
			deleteButton.setContentDescription("Delete Item Button");
			// Deletes directly with no confirmation; FullView replaces this listener with one that
			// asks first.
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (asset != null) asset.delete(getContext());
				}
			});
		}

		{ // share button
			shareButton = new ImageView(context);
			shareButton.setImageResource(R.drawable.ic_action_share_orange);
			addView(shareButton);
			shareButton.setPadding(pad, pad, pad, pad);
			shareButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (asset != null) asset.share(getContext());
				}
			});
		}

		AssetEventDispatcher.getInstance(context).addListener(this);
	}

	public void setData(Asset data) {
		asset = data;
		refresh();
	}

	private void refresh() {
		if (asset != null) {
			boolean optimized = asset.optimized;
			String text;
			if (optimized) {
				// Fills the [was] and [now] placeholders of the compressed caption with the
				// original and transcoded sizes, each formatted by formatMB1.
				text = Formatting.internationalize(getContext(), R.string.fullview_compressed_caption, "[was]",
						Formatting.formatMB1(asset.originalFileSize), "[now]", Formatting.formatMB1(asset.transcodedFileSize));
			}
			else {
				text = Formatting.internationalize(getContext(), R.string.fullview_original_caption, "[size]", Formatting.formatMB1(asset.originalFileSize));
			}
			textView.setText(text);
			// The caption text can change length, so a new layout pass is requested.
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;

		{ // divider
			divider.layout(0, 0, w, formatting.pixels(1));
		}

		{ // share button
			formatting.measureView(shareButton, w, h);
			// Share is an h by h square at the left; delete is the matching square at the right,
			// e.g. w 1080 and h 144 puts it at 936 to 1080.
			shareButton.layout(0, 0, h, h);
		}

		{ // text view
			// The caption spans the whole bar and is centred by its gravity; both buttons were
			// added after it, so they draw on top at the two ends.
			formatting.measureView(textView, w, h);
			textView.layout(0, 0, w, h);
		}

		{ // delete
			deleteButton.layout(w - h, 0, w, h);
		}
	}

	@Override
	public void onAssetEvent(AssetEvent event) {
		// Compares by identity, so only events for the bound asset change the caption.
		if (event.asset == asset) {
			if (event.type == AssetEvent.Type.optimized || event.type == AssetEvent.Type.restored) {
				refresh();
			}
		}
	}
}
