/*
 * Builds the app's root layout: a two-page pager (photos at index 0, camera at index 1) as child
 * 0, with detail, import, register, settings, upload, FAQ, full-view and animator overlays stacked
 * above it, all created hidden. A splash and a zoom view are added on top only when requested.
 * Show methods make overlays visible, while onBackPressed and getActiveView scan children from the
 * top down, so the highest visible child wins. Opening and closing the full view plays an
 * ImageAnimator transition between an on-screen view's rectangle and the whole screen, and
 * onLayout gives every direct child the full bounds.
 */
package com.jalvonix.cloudcam.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.SimpleHandler;
import com.jalvonix.cloudcam.Thumbnailer;
import com.jalvonix.cloudcam.camera.CameraView;
import com.jalvonix.cloudcam.compressed.CompressedView;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.details.DetailsView;
import com.jalvonix.cloudcam.faq.FaqView;
import com.jalvonix.cloudcam.faq.QuestionItem;
import com.jalvonix.cloudcam.fullview.FullView;
import com.jalvonix.cloudcam.importing.ImportView;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.register.RegisterView;
import com.jalvonix.cloudcam.settings.SettingsView;
import com.jalvonix.cloudcam.splash.SimpleSplashView;
import com.jalvonix.cloudcam.ui.ImageAnimator;
import com.jalvonix.cloudcam.ui.ZoomImageViewGravity;
import com.jalvonix.cloudcam.upload.UploadView;

public class MainView extends ViewGroup {

	/**
	 * Set by the constructor and by MainActivity.onResume, so it holds the resumed activity's view.
	 */
	public static MainView instance;

	public CameraView cameraView;
	
	private CompressedView photosView;
	
	private DetailsView detailsView;

	public ImportView importView;
	
	public RegisterView registerView;

	private SettingsView settingsView;

	private UploadView uploadView;

	private FaqView faqView;

	public FullView fullView;

	private SimpleSplashView splashView;
	
	private ZoomImageViewGravity zoomView;

	public MainViewPager viewPager;

	private ImageAnimator imageAnimator;
	
	public MainView(Context context) {
		super(context);
		
		instance = this;

		// camera view
		cameraView = new CameraView(context);

		// view pager holding the photos and camera pages
		viewPager = new MainViewPager(context);
		// The pager goes in first so it is child 0; onBackPressed and closeAllOverlays loop down
		// only to i > 0, so they never hide it.
		addView(viewPager);
		viewPager.setAdapter(new Adapter());
		viewPager.setPagingEnabled(true);
		viewPager.setContentDescription("Main View Pager");
		
		// details view
		detailsView = new DetailsView(context);
		// Each overlay starts GONE and is added in turn, so later ones sit higher: the full view
		// and animator end up above details, import and the rest, and Back closes them first.
		detailsView.setVisibility(GONE);
		addView(detailsView);
		
		// import view
		importView = new ImportView(context);
		importView.setVisibility(GONE);
		addView(importView);

		// register view
		registerView = new RegisterView(getContext());
		registerView.setVisibility(GONE);
		addView(registerView);

		// settings view
		settingsView = new SettingsView(context);
		settingsView.setVisibility(GONE);
		addView(settingsView);
		
		// upload view
		uploadView = new UploadView(context);
		uploadView.setVisibility(GONE);
		addView(uploadView);

		// faq view
		faqView = new FaqView(context);
		faqView.setVisibility(GONE);
		addView(faqView);

		// full view
		fullView = new FullView(context);
		fullView.setVisibility(GONE);
		addView(fullView);
		
		// image animator
		imageAnimator = new ImageAnimator(context);
		imageAnimator.setVisibility(GONE);
		addView(imageAnimator);
		
		// show the camera on top
		showPage(1, false);
	}

	public boolean respondToCameraSensors() {
		// True only when no overlay is visible above the pager and the pager sits on the camera
		// page; a visible splash or zoom view, added later and higher, also makes this false.
		return getActiveView() == viewPager && getPageIndex() == 1;
	}
	
	public CompressedView getPhotosView() {
		// Created lazily, the first time this is called, normally when the pager instantiates page
		// 0; until then the field is null, so other methods check it before use.
		if (photosView == null) {
			photosView = new CompressedView(getContext());
		}
		return photosView;
	}

	public void showUploadPage() {
		uploadView.setVisibility(VISIBLE);
	}

	public void showDetailsPage(int index) {
		detailsView.setVisibility(VISIBLE);
		detailsView.refresh(index);
	}

	public void showSettingsPage() {
		settingsView.refresh();
		settingsView.setVisibility(VISIBLE);
	}

	public void showImportPage() {
		importView.setVisibility(VISIBLE);
		// photosView is null until the pager has built page 0, hence the check; closeAllOverlays
		// or Back from the import view shows it again.
		if (photosView != null) {
			photosView.setVisibility(GONE);
		}
		
		// refresh is posted to the UI queue, so it runs after this method returns rather than
		// inside it.
		post(new Runnable() {
			@Override
			public void run() {
				importView.refresh();
			}
		});
	}

	public void showRegisterPage() {
		registerView.setVisibility(VISIBLE);
		if (uploadView != null) {
			uploadView.setVisibility(GONE);
		}

		post(new Runnable() {
			@Override
			public void run() {
				registerView.refresh();
			}
		});
	}
	
	public void showFaq(QuestionItem item) {
		faqView.setVisibility(VISIBLE);
		// A null item opens the FAQ view without jumping to a question.
		if (item != null) {
			faqView.showQuestion(item);
		}
	}

	public void showPage(int index, boolean smooth) {
		// The pager always jumps without animation, whatever smooth says; index 0 is photos and 1
		// is camera.
		viewPager.setCurrentItem(index, false);
		if (index == 2) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 100);
		}
	}
	
	/**
	 * Hides every child above index 0 except the splash, leaving the pager as it was, and shows the
	 * photos page again that the import view hid.
	 */
	public void closeAllOverlays() {
		int count = getChildCount();
		for (int i = count - 1; i > 0; i--) {
			View child = getChildAt(i);
			if (!(child instanceof SimpleSplashView)) {
				child.setVisibility(GONE);
			}
		}
		if (photosView != null) {
			photosView.setVisibility(VISIBLE);
		}
	}

	public boolean onBackPressed() {
		int count = getChildCount();
		// Walks from the topmost child down to index 1, so only the highest visible overlay is
		// handled per press and the pager is never closed here.
		for (int i = count - 1; i > 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() == VISIBLE) {
				// The full view closes through hideFullView so it can animate back toward a
				// target; a visible splash is stopped rather than set GONE.
				if (child instanceof FullView) {
					hideFullView();
				}
				else if (child instanceof SimpleSplashView) {
					((SimpleSplashView) child).stop();
				}
				else {
					// Closing the import or register overlay re-shows the view that its show
					// method hid.
					if (child == importView) {
						photosView.setVisibility(VISIBLE);
					}
					else if (child == registerView) {
						uploadView.setVisibility(VISIBLE);
					}
					child.setVisibility(GONE);
				}
				// Any visible overlay consumes the press; with details and full view both visible,
				// the full view, added later, closes first and details stays.
				return true;
			}
		}
		
		// With no overlay left, Back from the photos page returns to the camera page; on the
		// camera page, false tells the caller the press was not used.
		int index = getPageIndex();
		if (index != 1) {
			setPageIndex(1, true);
			return true;
		}
		else {
			return false;
		}
	}
	
	public void onResume() {
		// The splash only gets lifecycle calls while it is visible.
		if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
			splashView.onResume();
		}
		// Paging is re-enabled on every resume, whatever setPagingEnabled last set.
		viewPager.setPagingEnabled(true);
		cameraView.onResume();
		if (fullView != null) {
			fullView.onResume();
		}
	}

	public void onPause() {
		if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
			splashView.onPause();
		}
		cameraView.onPause();
		if (fullView != null) {
			fullView.onPause();
		}
	}

	public void showFullView(Asset asset) {
		fullView.setData(asset);
		fullView.setVisibility(View.VISIBLE);
	}

	public void showFullView(final Asset asset, final View v) {
		// Only images with a source view get the opening animation; videos or a null view open the
		// full view at once.
		if (v != null && !asset.isVideo) {
			ImageUtils.showScreenImage(asset, imageAnimator,
					imageAnimator.getWidth(), imageAnimator.getHeight(),
					new Thumbnailer.LoadedHandler() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					// Runs when the animation finishes: from the camera page the pager first jumps
					// to photos, then the animator hides and the full view shows.
					imageAnimator.handler = new SimpleHandler() {

						@Override
						public void onSuccess() {
							if (getPageIndex() == 1) {
								setPageIndex(0, false);
							}
							imageAnimator.setVisibility(GONE);
							showFullView(asset);
						}

						@Override
						public void onFailure() {
							// do nothing
						}
					};
					imageAnimator.setVisibility(VISIBLE);

					// The start rectangle is v's on-screen rectangle minus its padding, e.g. a
					// visible rect (10,100,210,300) with padding 8 on each side becomes
					// (18,108,202,292).
					Rect sourceRect = new Rect();
					v.getGlobalVisibleRect(sourceRect);
					sourceRect.left += v.getPaddingLeft();
					sourceRect.top += v.getPaddingTop();
					sourceRect.right -= v.getPaddingRight();
					sourceRect.bottom -= v.getPaddingBottom();

					imageAnimator.startAnimation(sourceRect, null);
				}
			});
		}
		else {
			showFullView(asset);
		}
	}

	public void hideFullView() {
		final Asset asset = fullView.asset;
		// Images animate from full screen back to a target; videos or a missing asset just hide
		// the full view.
		if (asset != null && !asset.isVideo) {
			final int width = getWidth();
			final int height = getHeight();
			// Default target is a one-pixel box at the center, e.g. 1080x1920 gives
			// (540,960,541,961), kept when no target view is found.
			final Rect destRect = new Rect(width / 2, height / 2, width / 2 + 1, height / 2 + 1);
			View v = null;
			// The target is the asset's view in the visible details page, else the camera preview
			// when the pager is on the camera page.
			if (detailsView.getVisibility() == VISIBLE) {
				v = detailsView.getAssetView(asset);
			}
			else if (viewPager.getCurrentItem() == 1) {
				v = cameraView.imagePreview;
			}
			if (v != null) {
				v.getGlobalVisibleRect(destRect);
				destRect.left += v.getPaddingLeft();
				destRect.top += v.getPaddingTop();
				destRect.right -= v.getPaddingRight();
				destRect.bottom -= v.getPaddingBottom();
			}
			
			ImageUtils.showScreenImage(asset, imageAnimator, imageAnimator.getWidth(),
					imageAnimator.getHeight(), new Thumbnailer.LoadedHandler() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					// The full view is hidden only after the screen image has loaded; the animator
					// then plays from full screen to destRect and hides on finish or failure.
					fullView.setVisibility(GONE);
					imageAnimator.handler = new SimpleHandler() {

						@Override
						public void onSuccess() {
							imageAnimator.setVisibility(GONE);
						}

						@Override
						public void onFailure() {
							imageAnimator.setVisibility(GONE);
						}
					};
					imageAnimator.setVisibility(VISIBLE);
					imageAnimator.startAnimation(null, destRect);
				}
			});
		}
		else {
			fullView.setVisibility(GONE);
		}
	}
	
	public void clearSplash() {
		// Nulling the field makes onLayout, onResume and onPause skip the splash, and lets
		// showSplash build a new one.
		removeView(splashView);
		splashView = null;
	}

	public void showSplash() {
		// Reused if present; otherwise added after the existing children, above them.
		if (splashView == null) {
			splashView = new SimpleSplashView(getContext());
			addView(splashView);
		}
		splashView.setVisibility(VISIBLE);
		splashView.setContentDescription("Splash Page");
		
		// Logs a rendered event on every call, even when the splash was already showing.
		RestClient.getInstance(getContext()).postLog(null, "rendered", "location", "splash");
	}
	
	public void showZoom(Asset asset, int rotation) {
		// Only one zoom view exists at a time; the previous one is removed first.
		clearZoom();
		
		zoomView = new ZoomImageViewGravity(getContext());
		zoomView.setVisibility(GONE);
		addView(zoomView);
		zoomView.setContentDescription("Zoom Page");
		
		// The full view's bars stay hidden until the full image arrives.
		fullView.showTopBottomBars(false);
		
		ImageUtils.showFullImage(asset, zoomView, rotation, new Thumbnailer.LoadedHandler() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				// clearZoom may run before the image loads and leave zoomView null, hence the
				// check.
				if (fullView != null) {
					fullView.showTopBottomBars(true);
				}
				if (zoomView != null) {
					zoomView.reset();
					zoomView.setVisibility(VISIBLE);
				}
			}
		});
	}

	public void clearZoom() {
		if (zoomView != null) {
			removeView(zoomView);
			// Drops the view's reference to the loaded image before the field is cleared.
			zoomView.setImageDrawable(null);
			zoomView = null;
		}
	}
	
	public int getPageIndex() {
		return viewPager.getCurrentItem();
	}

	public void setPageIndex(int index, boolean smooth) {
		viewPager.setCurrentItem(index, smooth);
	}
	
	public View getActiveView() {
		// Returns the topmost visible child, or null if none; with no overlay visible that is the
		// pager.
		View v;
		for (int i = getChildCount() - 1;
				i >= 0; i--) {
			v = getChildAt(i);
			if (v != null && v.getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		return null;
	}
	
	public void setPagingEnabled(boolean enabled) {
		viewPager.setPagingEnabled(enabled);
	}

	@Override
	protected void onLayout(boolean change, int l, int t, int r, int b) {
		// Every direct child fills the whole area; the photos and camera pages are children of the
		// pager and are laid out by it.
		int w = r - l;
		int h = b - t;

		Formatting.getInstance(getContext());
		
		Formatting.measureView(viewPager, w, h);
		viewPager.layout(0, 0, w, h);
		
		if (splashView != null) {
			Formatting.measureView(splashView, w, h);
			splashView.layout(0, 0, w, h);
		}
		
		Formatting.measureView(fullView, w, h);
		fullView.layout(0, 0, w, h);

		Formatting.measureView(imageAnimator, w, h);
		imageAnimator.layout(0, 0, w, h);
		
		if (zoomView != null) {
			Formatting.measureView(zoomView, w, h);
			zoomView.layout(0, 0, w, h);
		}
		
		if (detailsView != null) {
			Formatting.measureView(detailsView, w, h);
			detailsView.layout(0, 0, w, h);
		}
		
		if (settingsView != null) {
			Formatting.measureView(settingsView, w, h);
			settingsView.layout(0, 0, w, h);
		}
		
		if (importView != null) {
			Formatting.measureView(importView, w, h);
			importView.layout(0, 0, w, h);
		}

		if (registerView != null) {
			Formatting.measureView(registerView, w, h);
			registerView.layout(0, 0, w, h);
		}

		if (uploadView != null) {
			Formatting.measureView(uploadView, w, h);
			uploadView.layout(0, 0, w, h);
		}

		if (faqView != null) {
			Formatting.measureView(faqView, w, h);
			faqView.layout(0, 0, w, h);
		}
	}
	
	private class Adapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Two pages: 0 is photos, 1 is camera.
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int index) {
			View v;

			// Both pages are single instances reused across instantiate and destroy, so a view is
			// added only when unattached, since ViewGroup.addView throws for a view that already
			// has a parent.
			if (index == 0) {
				v = getPhotosView();
			} else if (index == 1) {
				v = cameraView;
			} else {
				// empty placeholder for any other index
				v = new View(getContext());
			}

			// only add if it has not been attached yet
			if (v.getParent() == null)
				view.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its view itself.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaching lets instantiateItem add the same instance again later.
			container.removeView((View) object);
		}
	}
}
