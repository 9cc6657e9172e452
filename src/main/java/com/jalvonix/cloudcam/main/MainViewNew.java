/*
 * Runs the root layout as a stack of MainPage entries: child 0 is always the current page's view,
 * built fresh by page.makeView on each showPage, with an ImageAnimator above it and an optional
 * zoom view added on top. Back pops the stack and rebuilds the page below, and lifecycle calls go
 * to the top page only. The full view opens and closes through animator transitions, and page
 * views are reached by checking the type of child 0.
 */
package com.jalvonix.cloudcam.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.SimpleHandler;
import com.jalvonix.cloudcam.Thumbnailer;
import com.jalvonix.cloudcam.camera.CameraView;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.faq.FaqView;
import com.jalvonix.cloudcam.faq.QuestionItem;
import com.jalvonix.cloudcam.fullview.FullView;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.ui.ImageAnimator;
import com.jalvonix.cloudcam.ui.ZoomImageViewGravity;

import java.util.Stack;

public class MainViewNew extends ViewGroup {

	/**
	 * Set on construction, so it holds the most recently built instance.
	 */
	public static MainViewNew instance;

	/**
	 * The top entry is the page whose view is child 0; showPage pushes on every call, including
	 * when Back re-shows a page.
	 */
	private Stack<MainPage> pages;

	private ZoomImageViewGravity zoomView;

	private ImageAnimator imageAnimator;
	
	public MainViewNew(Context context) {
		super(context);
		
		instance = this;

		pages = new Stack<MainPage>();

		// image animator
		imageAnimator = new ImageAnimator(context);
		imageAnimator.setVisibility(GONE);
		// Added first, so until a page is shown child 0 is the animator; showPage then inserts
		// page views below it.
		addView(imageAnimator);
	}

	/**
	 * Removes the first child unless it is the animator, then inserts a fresh view from
	 * page.makeView as the first child, below the animator, and pushes the page. Every call builds
	 * a new view.
	 */
	public void showPage(MainPage page) {
		View child = getChildAt(0);
		if (child != imageAnimator) {
			removeView(child);
		}
		addView(page.makeView(getContext()), 0);
		pages.add(page);
	}

	public boolean onBackPressed() {
		// With one page or none, Back is left to the caller; with [A, B], both are popped and
		// showPage(A) leaves [A] with a new A view.
		if (pages.size() <= 1) {
			return false;
		}

		// Drops the current page, then shows the one under it, which showPage pushes again.
		pages.pop();
		MainPage page = pages.pop();
		showPage(page);
		return true;
	}
	
	public boolean respondToCameraSensors() {
		// True only while the current page's view is a camera view.
		View v = getChildAt(0);
		return v instanceof CameraView;
	}

	public void showFaqPage(QuestionItem item) {
		showPage(MainPage.FAQ_PAGE);
		// Child 0 is the view showPage just built; the type check skips the call if makeView
		// returned another type.
		View child = getChildAt(0);
		if (child instanceof FaqView) {
			((FaqView) child).showQuestion(item);
		}
	}

	public void onResume() {
		// An empty stack makes this a no-op; only the top page is resumed or paused.
		if (pages.size() > 0) {
			pages.peek().onResume();
		}
	}

	public void onPause() {
		if (pages.size() > 0) {
			pages.peek().onPause();
		}
	}

	public void showFullView(Asset asset) {
		// Each call pushes FULL_PAGE and builds a new FullView, then hands it the asset.
		showPage(MainPage.FULL_PAGE);
		View child = getChildAt(0);
		if (child instanceof FullView) {
			((FullView) child).setData(asset);
		}
	}

	public void showFullView(final Asset asset, final View v) {
		// Images with a source view play the animator from v's padded on-screen rectangle and open
		// the full view when it finishes; otherwise the full view opens at once.
		if (v != null && !asset.isVideo) {
			ImageUtils.showScreenImage(asset, imageAnimator,
					imageAnimator.getWidth(), imageAnimator.getHeight(),
					new Thumbnailer.LoadedHandler() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					imageAnimator.handler = new SimpleHandler() {

						@Override
						public void onSuccess() {
							imageAnimator.setVisibility(GONE);
							showFullView(asset);
						}

						@Override
						public void onFailure() {
							// do nothing
						}
					};
					imageAnimator.setVisibility(VISIBLE);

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
		View child = getChildAt(0);
		// Does nothing unless the current page is a full view.
		if (child instanceof FullView) {
			final Asset asset = ((FullView) child).asset;
			if (asset != null && !asset.isVideo) {
				final int width = getWidth();
				final int height = getHeight();
				// The closing animation ends in a one-pixel box at the center, e.g. 720x1280 gives
				// (360,640,361,641).
				final Rect destRect = new Rect(width / 2, height / 2, width / 2 + 1, height / 2 + 1);
				View v = null;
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
						// Back runs only if the full view is still on top when the image loads,
						// swapping in the page below under the animator; the animator then hides
						// on finish or failure.
						if (pages.peek() == MainPage.FULL_PAGE) {
							onBackPressed();
						}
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
				// Videos or a missing asset go back at once, without animation.
				onBackPressed();
			}
		}
	}

	public void showSplash() {
		// The splash is pushed like any page, then a rendered event is logged.
		showPage(MainPage.SPLASH_PAGE);

		RestClient.getInstance(getContext()).postLog(null, "rendered", "location", "splash");
	}
	
	public void showZoom(Asset asset, int rotation) {
		// Only one zoom view exists at a time; the previous one is removed first.
		clearZoom();
		
		zoomView = new ZoomImageViewGravity(getContext());
		zoomView.setVisibility(GONE);
		// Appended after the animator, so the zoom view draws above everything.
		addView(zoomView);
		zoomView.setContentDescription("Zoom Page");
		
		View child = getChildAt(0);
		if (child instanceof FullView) {
			((FullView) child).showTopBottomBars(false);
		}

		ImageUtils.showFullImage(asset, zoomView, rotation, new Thumbnailer.LoadedHandler() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				// On load, showPage builds a new FullView as child 0 and pushes FULL_PAGE again,
				// so the stack gains one entry; that new view's bars are then shown.
				showPage(MainPage.FULL_PAGE);
				zoomView.reset();
				zoomView.setVisibility(VISIBLE);

				View child = getChildAt(0);
				if (child instanceof FullView) {
					((FullView) child).showTopBottomBars(true);
				}
			}
		});
	}

	public void clearZoom() {
		if (zoomView != null) {
			removeView(zoomView);
			zoomView.setImageDrawable(null);
			zoomView = null;
		}
	}

	public View getActiveView() {
		View v;
		// Returns the topmost visible child, scanning from the last one added, or null if none.
		for (int i = getChildCount() - 1;
				i >= 0; i--) {
			v = getChildAt(i);
			if (v != null && v.getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		return null;
	}

	@Override
	protected void onLayout(boolean change, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;

		// Only child 0 and the animator are measured and laid out here.
		View v = getChildAt(0);
		if (v != null) {
			Formatting.measureView(v, w, h);
			v.layout(0, 0, w, h);
		}

		Formatting.measureView(imageAnimator, w, h);
		imageAnimator.layout(0, 0, w, h);
	}
}
