/*
 * Pages through the gallery assets as full-screen FullViewItem pages, one per asset from
 * AssetStore. refresh reloads the list and installs a new adapter while keeping the current
 * position, and device orientation changes rotate every live page. A paused flag and an invisible
 * flag together decide which pages are told to go invisible. onResume and onPause must follow the
 * host's lifecycle so those flags and the orientation listener stay in step.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.SimpleHandler;
import com.jalvonix.cloudcam.camera.OrientationHandler;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.ui.OptimizedInvisibility;

import java.util.ArrayList;

public class AssetViewPager extends ViewPager implements OptimizedInvisibility {
	ArrayList<Asset> assets;

	private boolean paused = false;

	/**
	 * Starts true, so pages created before the first resume are built invisible.
	 */
	private boolean invisible = true;

	public OrientationHandler orientationHandler;

	public AssetViewPager(Context context) {
		super(context);

		orientationHandler = new OrientationHandler(context, new SimpleHandler() {
			@Override
			public void onSuccess() {
				setCameraOrientation(orientationHandler.orientation);
			}

			@Override
			public void onFailure() {
			}
		});
		refresh();
	}

	public void onResume() {
		paused = false;
		setInvisible(getVisibility() == View.GONE);
		orientationHandler.onResume();
	}

	public void onPause() {
		paused = true;
		setInvisible(true);
		orientationHandler.onPause();
	}

	private void setCameraOrientation(int orientation) {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			// Casts every child to FullViewItem; the adapter only adds such views.
			FullViewItem child = (FullViewItem) getChildAt(i);
			child.rotateTo(orientation);
		}
	}

	public void refresh() {
		// Read before the adapter is replaced, since setting a new adapter resets the position; if
		// the new list is shorter, ViewPager clamps the index in setCurrentItem.
		int index = getCurrentItem();

		assets = AssetStore.getInstance(getContext()).getGalleryAssets();

		setAdapter(new Adapter());
		setCurrentItem(index);
	}

	public Asset getItem() {
		int index = getCurrentItem();
		if (assets != null && index >= 0 && index < assets.size()) return assets.get(index);

		return null;
	}

	public void setItem(Asset asset) {
		if (asset != null) {
			int i = 0;
			// Matches by identity; if the asset is not in the list, i ends at assets.size().
			for (Asset a : assets) {
				if (a == asset) break;
				i++;
			}
			setCurrentItem(i, false);
		}
	}
	
	public void setCaptionsForAsset(Asset asset, String left, String right) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			FullViewItem child = (FullViewItem) getChildAt(i);
			if (child.getData() == asset) {
				child.setCaptions(left, right);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setVisibility(int visibility) {
		// Runs before super.setVisibility, so the visibility check inside setInvisible still sees
		// the previous value.
		setInvisible(visibility == View.GONE || paused);

		super.setVisibility(visibility);
	}

	@Override
	public void setInvisible(boolean invisible) {
		if (invisible != this.invisible) {
			this.invisible = invisible;
			for (int i = 0; i < getChildCount(); i++) {
				// A page is skipped only when it shows the current asset while the pager is paused
				// and visible; in that case the page is left as it was.
				if (((FullViewItem) getChildAt(i)).getData() != getItem() || !paused || getVisibility() != View.VISIBLE) {
					FullViewItem child = (FullViewItem) getChildAt(i);
					child.setInvisible(invisible);
				}
			}
		}
	}

	private class Adapter extends PagerAdapter {
		@Override
		public int getCount() {
			return assets == null ? 0 : assets.size();
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			FullViewItem view = new FullViewItem(getContext(), invisible);
			Asset item = assets.get(position);
			view.setData(item);
			collection.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
