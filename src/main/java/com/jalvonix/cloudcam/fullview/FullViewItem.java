/*
 * Shows one asset full screen: setData stores the asset, creates or drops the image view according
 * to the invisible flag, and adds a play button only for videos. setInvisible removes the image
 * view while hidden and rebuilds it when shown, reapplying the stored orientation. A tap plays a
 * video or opens the zoom view with that orientation. onLayout stretches the image over the whole
 * item and centers the play button.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.OptimizedInvisibility;

// A view for a single item on a page: the full-screen image and, for videos, a centered play button.
public class FullViewItem extends ViewGroup implements OptimizedInvisibility {
	private FullViewImageView photo;
	private ImageView playButton;
	private Asset asset;

	private boolean invisible;
	/**
	 * Kept apart from the image view so a rebuilt image and the zoom view both get the last
	 * rotation.
	 */
	private int orientation = 0;

	public FullViewItem(final Context context, boolean invisible) {
		super(context);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (asset != null) {
					if (asset.isVideo) {
						asset.playVideo(v.getContext());
					} else {
						if (MainView.instance != null) {
							MainView.instance.showZoom(asset, orientation);
						}
					}
				}
			}
		});

		this.invisible = invisible;
	}

	public void rotateTo(int orientation) {
		if (photo != null) {
			photo.rotateTo(orientation);
		}
		this.orientation = orientation;
	}

	public void setCaptions(String left, String right) {
		if (photo != null) {
			photo.setCaptions(left, right);
		}
	}

	public Asset getData() {
		return asset;
	}

	/**
	 * The asset must be non-null, since isVideo is read without a check. The play button is
	 * created once and reused; non-videos set it to GONE, and onLayout then skips it.
	 */
	public void setData(Asset asset) {
		this.asset = asset;

		updateImage();

		if (asset.isVideo) {
			if (playButton == null) {
				playButton = new ImageView(getContext());
				playButton.setImageResource(R.drawable.bt_play);
				addView(playButton);
			}
			
			playButton.setVisibility(View.VISIBLE);

		} else {
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setInvisible(boolean state) {
		if (this.invisible != state) {
			this.invisible = state;
			updateImage();
		}
	}

	private void updateImage() {
		if (!invisible) {
			if (photo == null) {
				photo = new FullViewImageView(getContext());
				photo.setScaleWhenRotated(true);
				// Index 0 keeps the image beneath a play button that may already be a child.
				addView(photo, 0);
				// A new image view starts unrotated, so the stored orientation is applied again.
				rotateTo(orientation);
			}

			Formatting formatting = Formatting.getInstance(getContext());
			ImageUtils.showScreenImage(asset, photo, formatting.screenWidth, formatting.screenHeight, null);
		} else {
			if (photo != null) {
				photo.setImageDrawable(null);
				removeView(photo);

				photo = null;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;

		if (photo != null) {
			photo.layout(0, 0, w, h);
		}

		if (playButton != null) {
			if (playButton.getVisibility() == View.VISIBLE) {
				// The button is a 96-unit square centered in the item; if pixels(96) gave 288 on a
				// 1080-wide item, x = (1080 - 288) / 2 = 396.
				int ww = Formatting.getInstance(getContext()).pixels(96);
				int x = (w - ww) / 2;
				int y = (h - ww) / 2;
				playButton.layout(x, y, x + ww, y + ww);
			}
		}
	}
}
