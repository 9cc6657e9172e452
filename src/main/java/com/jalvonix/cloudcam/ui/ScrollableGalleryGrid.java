package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;

/**
 * Vertical scroller around one GalleryGrid. The grid builds only the rows in view, so it is laid
 * out again on every scroll.
 */
public class ScrollableGalleryGrid extends ScrollView {

	public GalleryGrid grid;

	public ScrollableGalleryGrid(Context context) {
		super(context);
		grid = new GalleryGrid(context);
		addView(grid);
		setFadingEdgeLength(0);
	}

	public void setAdapter(ArrayAdapter<?> adapter) {
		grid.setAdapter(adapter);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		grid.requestLayout();
	}
}
