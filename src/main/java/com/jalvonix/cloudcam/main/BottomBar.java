/*
 * Draws the black bottom strip with a centred capture button, plus a thumbnail of the newest asset
 * near the lower-left corner with a small badge on it. The thumbnail asks MainView for page 0 and
 * the capture button asks for page 1. As an asset listener, the strip swaps the thumbnail on
 * created or imported assets, reloads the latest asset after a delete, and toggles the badge when
 * badge state changes. isBackupPage picks the thumbnail's empty drawable and its highlight.
 */
package com.jalvonix.cloudcam.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.ui.AssetBadge;
import com.jalvonix.cloudcam.ui.RotateImageView;

public class BottomBar extends ViewGroup implements AssetEventListener {

	private boolean isBackupPage;
	private Paint paint = new Paint();
	private RectF rectF = new RectF();

	public RotateImageView imagePreview;
	private int clickPadding;
	private AssetBadge assetBadge;
	private RotateImageView captureButton;
	private Asset asset;

	public BottomBar(Context context, boolean isBackupPage) {
		super(context);

		this.isBackupPage = isBackupPage;

		setWillNotDraw(false);
		paint.setColor(0xFF000000);
		paint.setAntiAlias(true);
		// This padding widens the preview's touch area, and onLayout grows its bounds by the same
		// amount so the 40-unit image stays in place.
		clickPadding = Formatting.getInstance(context).pixels(10);

		imagePreview = new RotateImageView(context);
		imagePreview.setImageResource(R.drawable.app_icon);
		imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imagePreview.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
		addView(imagePreview);
		imagePreview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainView.instance != null) {
					MainView.instance.showPage(0, false);
				}
			}
		});
		imagePreview.setContentDescription("Camera Image Preview");
		imagePreview.setHighlighted(!isBackupPage);
		
		assetBadge = new AssetBadge(context, 2);
		refreshAssetBadge();
		addView(assetBadge);

		captureButton = new RotateImageView(context);
		captureButton.setImageResource(R.drawable.tab_capture);
		addView(captureButton);
		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainView.instance != null) {
					MainView.instance.showPage(1, false);
				}
			}
		});
		captureButton.setContentDescription("Camera Capture Button");
		

		refreshGalleryImage();
		
		AssetEventDispatcher.getInstance(context).addListener(this);
	}

	/**
	 * Unlike refreshGalleryImage, this leaves the highlight unchanged and falls back to the app
	 * icon, not the empty-gallery drawable, when given null.
	 */
	private void setAsset(Asset asset) {
		this.asset = asset;
		
		if (asset == null) {
			imagePreview.setImageResource(R.drawable.app_icon);
		}
		else {
			Formatting formatting = Formatting.getInstance(getContext());
			int dim = formatting.pixels(40);
			int corner = formatting.pixels(4);
			ImageUtils.showThumbnail(asset, imagePreview, dim, corner);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// A circle of radius 3/7 of the height rises above a rectangle that fills the lower two
		// thirds, forming a bump under the capture button. For example, h = 140 gives radius 60
		// and a rectangle top at y = 46.
		canvas.drawCircle(w/2, h/2, h*3/7, paint);
		rectF.set(0, h/3, w, h);
		canvas.drawRect(rectF, paint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;
		
		Formatting formatting = Formatting.getInstance(getContext());

		formatting.layoutCenter(captureButton, 0, 0, w, h);

		int dim = formatting.pixels(40);
		int left2 = formatting.pixels(12);
		// The 40-unit square sits 12 units in from the left and 12 up from the bottom. Its bounds
		// then grow by clickPadding on every side.
		int top2 = h - dim - formatting.pixels(12);

		imagePreview.layout(left2 - clickPadding, 
				top2 - clickPadding, 
				left2 + dim + clickPadding, 
				top2 + dim + clickPadding);

		int bdim = formatting.pixels(14);
		int pad = formatting.pixels(3);
		// The badge reads imagePreview's new bounds, so it has to be laid out after it, 3 units
		// inside the preview's top-right corner.
		Formatting.measureView(assetBadge, bdim, bdim);
		assetBadge.layout(imagePreview.getRight() - bdim - pad, 
				imagePreview.getTop() + pad, 
				imagePreview.getRight() - pad, 
				imagePreview.getTop() + bdim + pad);
	}
	
	@Override
	public void onAssetEvent(AssetEvent event) {
		// A created or imported event with a null asset matches none of the branches and changes
		// nothing.
		if ((event.type == AssetEvent.Type.created || event.type == AssetEvent.Type.imported) && event.asset != null) {
			setAsset(event.asset);
		}
		else if (event.type == AssetEvent.Type.deleted) {
			refreshGalleryImage();
		}
		else if (event.type == AssetEvent.Type.badge_changed) {
			refreshAssetBadge();
		}
	}

	private void refreshAssetBadge() {
		assetBadge.setVisibility(NativeAssetStore.getBadgeState() ? VISIBLE : GONE);
	}

	private void refreshGalleryImage() {
		// This runs from the constructor and after each delete. A null result means the store has
		// nothing to show.
		asset = AssetStore.getInstance(getContext()).getLatestAsset();
		
		if (asset == null) {
			imagePreview.setHighlighted(false);

			imagePreview.setImageResource(isBackupPage ? R.drawable.tab_photos_empty : R.drawable.tab_photos_empty_active);
		}
		else {
			Formatting formatting = Formatting.getInstance(getContext());
			int dim = formatting.pixels(40);
			int corner = formatting.pixels(4);
			imagePreview.setHighlighted(!isBackupPage);
			ImageUtils.showThumbnail(asset, imagePreview, dim, corner);
		}
	}
	
}
