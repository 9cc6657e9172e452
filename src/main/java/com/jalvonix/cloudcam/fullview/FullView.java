/*
 * Hosts the full-screen viewer: an AssetViewPager filling the screen, with a top bar, a thin
 * progress bar and a bottom bar laid over it. Page changes and asset events both lead into
 * setData, which binds the current asset to the pager and both bars and updates the progress bar.
 * Deleting goes through a confirmation dialog, then the asset's delete and an event dispatch.
 * Deleted, created and imported events reload the pager, and when no asset is left the view hides
 * itself and switches the main view to page 1.
 */
package com.jalvonix.cloudcam.fullview;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.ProgressBarSimple;

public class FullView extends ViewGroup implements AssetEventListener, ViewPager.OnPageChangeListener {
	public Asset asset;

	Formatting formatting;

	/**
	 * Both bars fade from alpha 1 to 0 over 3.5 seconds, slowing as they go.
	 */
	private final static long fadeDuration = 3500;
	private final static Interpolator fadeInterpolator = new DecelerateInterpolator(2);

	public AssetViewPager viewPager;
	private TopBar topBar;
	private ProgressBarSimple progressBar;
	private BottomBar bottomBar;

	private ObjectAnimator topBarFade;
	private ObjectAnimator bottomBarFade;

	public FullView(Context context) {
		super(context);
		formatting = Formatting.getInstance(context);

		setBackgroundColor(0xff000000);

		{ // view pager
			viewPager = new AssetViewPager(context);
			addView(viewPager);
			// Page selection drives setData, so swiping rebinds the bars to the new asset.
			viewPager.setOnPageChangeListener(this);
		}

		{ // top bar
			topBar = new TopBar(context);
			addView(topBar);

			// Returns the main view to page 0 and closes the full view; nothing happens if
			// MainView.instance is null.
			topBar.backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (MainView.instance != null) {
						MainView.instance.showPage(0, false);
						MainView.instance.hideFullView();
					}
				}
			});
		}

		{ // progress bar
			progressBar = new ProgressBarSimple(context);
			progressBar.setBackgroundColor(0xff000000);
			addView(progressBar);
			progressBar.setVisibility(GONE);
		}

		{ // bottom bar
			bottomBar = new BottomBar(context);
			addView(bottomBar);

			// Replaces the bottom bar's own delete listener, so deletion asks for confirmation
			// first.
			bottomBar.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteConfirmation();
				}
			});
		}

		// ObjectAnimator and view alpha need Honeycomb or later; on older versions the animators
		// stay null and showTopBottomBars falls back to visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			{ // top bar fade animator
				topBarFade = ObjectAnimator.ofFloat(topBar, "alpha", new float[] { 1, 0 });
				topBarFade.setDuration(fadeDuration);
				topBarFade.setInterpolator(fadeInterpolator);
			}

			{ // bottom bar fade animator
				bottomBarFade = ObjectAnimator.ofFloat(bottomBar, "alpha", new float[] { 1, 0 });
				bottomBarFade.setDuration(fadeDuration);
				bottomBarFade.setInterpolator(fadeInterpolator);
			}
		}

		// listen to events
		AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
		dispatcher.addListener(this);
	}

	public void setData(Asset data) {
		asset = data;

		if (data == null) {
			Trace.warn("ImageFullView.setData asset == null");
		}
		else {
			// Moves the pager without animation; when the call came from onPageSelected the pager
			// is already at that item.
			viewPager.setItem(data);
			topBar.setData(data);
			bottomBar.setData(data);

			refreshProgress();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;

		// 48 units converted to pixels give the height of both bars.
		int buttonW = formatting.pixels(48);

		{ // view pager
			Formatting.measureView(viewPager, w, h);
			viewPager.layout(0, 0, w, h);
		}

		{ // top bar
			formatting.measureView(topBar, w, buttonW);
			topBar.layout(0, 0, w, buttonW);
		}

		{ // progress bar
			int progressBarWidth = w;
			int progressBarHeight = formatting.pixels(4);
			int progressBarLeft = 0;
			// Valid because the top bar was laid out just above; the progress bar sits in a 4-unit
			// strip right under it.
			int progressBarTop = topBar.getBottom();
			Formatting.measureView(progressBar, progressBarWidth, progressBarHeight);
			progressBar.layout(progressBarLeft, progressBarTop, progressBarLeft + progressBarWidth, progressBarTop + progressBarHeight);
		}

		{ // bottom bar
			Formatting.measureView(bottomBar, w, buttonW);
			// E.g. h 1920 and buttonW 144 place the bottom bar from 1776 to 1920.
			bottomBar.layout(0, h - buttonW, w, h);
		}
	}

	public void showTopBottomBars(boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!show) {
				topBarFade.start();
				bottomBarFade.start();
			}
			else {
				// end() jumps each fade to its final alpha of 0, so alpha has to be set back to 1
				// after it, not before.
				topBarFade.end();
				bottomBarFade.end();
				topBar.setAlpha(1);
				bottomBar.setAlpha(1);
			}
		}
		else {
			topBar.setVisibility(show ? View.VISIBLE : View.GONE);
			bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void showDeleteConfirmation() {
		if (asset != null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

			// set title
			alertDialogBuilder.setTitle(getContext().getString(R.string.fullview_ask_delete_title));

			alertDialogBuilder
					.setCancelable(true)
					.setPositiveButton(getContext().getString(R.string.fullview_ask_delete_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							deleteSelectedItems();
						}
					})
					.setNegativeButton(getContext().getString(R.string.fullview_ask_cancel_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			// The message names the item kind, filling [item type] with the video or photo tab
			// label.
			alertDialogBuilder.setMessage(Formatting.internationalize(getContext(), R.string.fullview_ask_delete, "[item type]",
					getContext().getString(asset.isVideo ? R.string.camera_video_tab : R.string.camera_photo_tab)));

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}
	}

	private void deleteSelectedItems() {
		if (asset != null) {
			asset.delete(getContext());
			AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(getContext());
			// FullView registered itself with this dispatcher, and its onAssetEvent reloads the
			// pager on a deleted event.
			dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.deleted));
		}
	}

	@Override
	public void onAssetEvent(AssetEvent event) {
		// List-changing events reload the pager whatever asset they name; the other events matter
		// only for the bound asset.
		if (event.type == AssetEvent.Type.deleted || event.type == AssetEvent.Type.created || event.type == AssetEvent.Type.imported) {
			viewPager.refresh();
			Asset newAsset = viewPager.getItem();
			// An empty gallery leaves no page to show, so the main view moves to page 1 and this
			// view is hidden.
			if (newAsset != null) setData(viewPager.getItem());
			else {
				if (MainView.instance != null) {
					MainView.instance.showPage(1, false);
				}
				FullView.this.setVisibility(GONE);
			}
		}
		else {
			if (event.asset == asset) {
				if (event.type == AssetEvent.Type.progress) {
					refreshProgress();
				}
				else if (event.type == AssetEvent.Type.download_complete || event.type == AssetEvent.Type.optimized) {
					progressBar.setVisibility(GONE);
				}
			}
		}
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	@Override
	public void onPageSelected(int i) {
		// getItem returns null when the position is out of range, and setData then only logs a
		// warning.
		setData(viewPager.getItem());
	}

	private void refreshProgress() {
		// Only fractions strictly between 0 and 1 show the bar; e.g. 0.4 shows it at 0.4, while 0
		// or 1 hides it. Needs asset set, and setData calls this only for non-null data.
		float progress = asset.getProgress(getContext());
		if (progress <= 0 || progress >= 1) {
			progressBar.setVisibility(GONE);
		}
		else {
			progressBar.setVisibility(VISIBLE);
			progressBar.setValue(progress);
		}
	}

	public void onResume() {
		if (viewPager != null) viewPager.onResume();
	}

	public void onPause() {
		if (viewPager != null) viewPager.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Passing visibility on lets the pager update its pages' invisible state; viewPager is
		// null until the constructor creates it, hence the check.
		if (viewPager != null) {
			viewPager.setVisibility(visibility);
		}
	}
}
