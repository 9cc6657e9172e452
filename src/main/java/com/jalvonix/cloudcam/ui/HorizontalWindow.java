/*
 * Lays an adapter's items side by side as the content of a horizontal scroller, each item the size
 * of the parent (or of the screen when there is no parent) with a pixels(8) gap between them.
 * onMeasure sizes the row to hold every item. onLayout creates child views only for items that
 * overlap the locally visible rectangle and removes the others. It passes a removed view to the
 * adapter as the convert view for the next item it must create. viewStore maps each item index to
 * its current child.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;

import com.jalvonix.cloudcam.Formatting;

public class HorizontalWindow extends ViewGroup {

	private ListAdapter adapter;
	
	private SparseArray<View> viewStore = new SparseArray<View>();
	
	private Rect visibleRect = new Rect();
	
	private int pad;
	
	public HorizontalWindow(Context context){
		super(context);
		Formatting f = Formatting.getInstance(context);
		pad = f.pixels(8);
	}

	@Override 
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		int itemCount = 1;
		if (adapter != null) 
			itemCount = adapter.getCount();

		int itemWidth;
		int itemHeight;
		Formatting f = Formatting.getInstance(getContext());
		itemWidth = f.screenWidth;
		itemHeight = f.screenHeight;
		ViewParent parent = getParent();
		if (parent != null) {
			itemWidth = ((View)parent).getWidth();
			itemHeight = ((View)parent).getHeight();
		}
		
		// When the width spec carries no size, the full row is used: 3 items 1000 wide with pad 16
		// need 3032.
		if (width <= 0) {
			width = (itemCount * itemWidth) + ((itemCount - 1) * pad);
		}
		
		if (height <= 0) {
			height = itemHeight;
		}	
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter != null) {
			
			int left = 0;
			int top = 0;
			
			int itemWidth;
			int itemHeight;
			Formatting f = Formatting.getInstance(getContext());
			itemWidth = f.screenWidth;
			itemHeight = f.screenHeight;
			ViewParent parent = getParent();
			if (parent != null) {
				itemWidth = ((View)parent).getWidth();
				itemHeight = ((View)parent).getHeight();
			}
			
			int s = itemWidth + pad;
			
			getLocalVisibleRect(visibleRect);
			
			View scratch = null;
			
			for (int i = 0; i< adapter.getCount(); i++)
			{
				View view = viewStore.get(i);
				// An item is kept if any part of its span touches the visible range, so a page
				// that is only partly on screen still gets a view.
				if (left + itemWidth >= visibleRect.left && left <= visibleRect.right) {
					if (view == null) {
						view = adapter.getView(i, scratch, this);
						// Each removed view is handed on only once, to the next item in this pass
						// that needs creating.
						scratch = null;
						viewStore.put(i, view);
						addView(view);
					}
					view.layout(left, 0, left + itemWidth, top + itemHeight);
				} else {
					if (view != null) {
						// recycle views scrolled out of sight
						if (view.getParent() == this)
							removeView(view);
						viewStore.remove(i);
						scratch = view;
					}					
				}
				left += s;
			}
		}
	}
	
	public void setAdapter(ListAdapter adapter)
	{
		this.adapter = adapter;
		requestLayout();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestLayout();
	}
	
	@Override 
	public void onDetachedFromWindow() {
		removeAllViews();
		viewStore.clear();
	}

}
