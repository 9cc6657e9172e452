/*
 * A horizontal scroller that pages through an adapter's items, which a HorizontalWindow child lays
 * out one view-width page per item plus the pixels(8) gap. Touch handling lets the base class
 * scroll freely. It records the page at the first move and the last scroll step. On release it
 * picks the previous, same or next page, smooth-scrolls there through setIndex and then tells the
 * handler. Every scroll change asks the child to lay out again, so it can add pages coming into
 * view and drop those leaving it.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;

public class HorizontalSnapScroll extends HorizontalScrollView {

	public static interface SnapIndexHandler
	{
		void onIndexSelected(int index);
	}
	
	public SnapIndexHandler handler;
	
	private HorizontalWindow window;
	private int lastX = 0;
	private int startX = 0;
	
	/**
	 * Page under the view when a drag began; it is -1 between gestures, so the first ACTION_MOVE
	 * captures it.
	 */
	private int startIndex = -1;
	
	/**
	 * Scroll change between the last two move events, in pixels; its sign gives the direction of
	 * the last movement.
	 */
	private int velocity = 0;
	
	public HorizontalSnapScroll(Context context)
	{
		super(context);
		window = new HorizontalWindow(context);
		addView(window);
		setFadingEdgeLength(0);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        return false; 
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		final Formatting f = Formatting.getInstance(getContext());
		
		if (event.getPointerCount() == 1)
		{
			int x = getScrollX();
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if (startIndex == -1) {
					startX = getScrollX();
					// With width 1000 and gap 16, a scroll of 1600 gives 2100 / 1016 = 2, since
					// more than half of page 2 is on screen.
					startIndex = (startX + getWidth() / 2) / (getWidth() + f.pixels(8)); // taking 0.5 view as a threshold for a flip
				}
				if (lastX != -1)
					velocity = x - lastX;
			} else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (startIndex == -1) return true;
				int endX = getScrollX();
				int dx = endX - startX;
				
				// " ~ D " format is things with D that are thresholds
				// " ~ s " for selection boolean
				// " ~ i " for index updates
				int pxVelThreshold = f.pixels(8); // ~ D
				int PxThreshold = getWidth() / 2; // ~ D
				int index = startIndex; // ~ i
				// A drag past half the width always turns the page; a shorter drag turns it only
				// if it went beyond the gap size and the last move went the same way.
				if ((velocity > 0 && dx > pxVelThreshold) || dx > PxThreshold) // ~ s
					index++;
				else if ((velocity < 0 && dx < -pxVelThreshold) || dx < -PxThreshold) // ~s
					index--;
				
				setIndex(index, false);
				if (handler != null)
					handler.onIndexSelected(index);
				else
					Trace.warn("HorizontalSnapScroll handler == null");			
				
				startIndex = -1;
				lastX = -1;
				velocity = 0;
			}

			lastX = x;			
			result = true;
		}
		return result;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)  
	{  
	    super.onScrollChanged(l, t, oldl, oldt);  
	    View child = this.getChildAt(0);  
	    // Makes HorizontalWindow lay out again, so it loads pages that have become visible and
	    // removes hidden ones.
	    if (child != null) {  
	        child.requestLayout();  
	    }  
	}  	
	
	public void setAdapter(ListAdapter adapter)
	{
		window.setAdapter(adapter);
	}

	
	public void setIndex(int index, boolean snap) {
		Formatting f = Formatting.getInstance(getContext());
		
		// Page offsets match HorizontalWindow's layout: index 3 with width 1000 and gap 16 lands
		// at 3048.
		int destinationX = index * (getWidth() + f.pixels(8));
			
		Trace.info("setIndex " + index + " --> " + destinationX  + " " + getMaxScrollAmount());		
		if (snap)
			scrollTo(destinationX, 0);
		else
			smoothScrollTo(destinationX, 0);
	}
}
