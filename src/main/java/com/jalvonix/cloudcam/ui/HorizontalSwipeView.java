/*
 * Shows one adapter page at a time, filling the view and sliding horizontally with the finger.
 * Drags accumulate into offset, which onLayout applies to the centre page. On release, a long
 * enough or directed enough drag moves index by one through setIndex and notifies the handler.
 * Changing the index removes the current child, so the next layout fetches the new page from a
 * per-index cache that calls the adapter once per index until setAdapter clears it. setAdapter
 * must come before setIndex, which reads the adapter's count.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.SimpleHandler;
import com.jalvonix.cloudcam.Trace;

import java.util.concurrent.ConcurrentHashMap;

public class HorizontalSwipeView extends ViewGroup {

	public int index;
	private boolean dragging = false;
	private float lastX = 0;
	public SimpleHandler handler;
	private float offset = 0;
	private float xStart = 0;
	private long tStart = 0;
	/**
	 * Views created per index; they stay here after leaving the layout, so returning to a page
	 * reuses its view.
	 */
	private ConcurrentHashMap<Integer, View> views = new ConcurrentHashMap<Integer, View>();
	private ArrayAdapter adapter;
	private View left;
	private View center;
	private View right;
	
	public HorizontalSwipeView(Context context) {
		super(context);
	}

	@Override
	  public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(0);
		// lastX holds the previous event's x, so dx is the movement since the last event rather
		// than since the press.
		float dx = x - lastX;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			dragging = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			setOffset(offset + dx);
			requestLayout(); 
		} else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			dragging = false;
			tStart = Formatting.getTime();	
			xStart = offset;
			float threshold = Formatting.getInstance(getContext()).pixels(8);
			// A drag to the right past half the width always advances; past the pixels(8)
			// threshold it advances only if the last move was also to the right. Dragging left
			// mirrors this to go back.
			if (offset > getWidth() / 2 || (offset > threshold && dx > 0)) {
				setIndex(index + 1, false);
				pingHandler();
			} else if (offset < -getWidth() / 2 || (offset < -threshold && dx < 0)) {
				setIndex(index - 1, false);
				pingHandler();
			} 
		}
		lastX = x;
	    return true;
	 }
	
	private void pingHandler()
	{
		if (handler == null)
			Trace.warn("SwipeView.pingHandler handler==null");
		else
			handler.onSuccess();
	}
	
	private void setOffset(float offset)
	{
		this.offset = offset;
		requestLayout(); 		
	}
	
	public void setIndex(int index, boolean snap)
	{
		// Clamps to the adapter's range: with 5 items, 7 becomes 4 and -2 becomes 0.
		if (index < 0) 
			index = 0;
		if (index > adapter.getCount() - 1)
			index = adapter.getCount() - 1;
		// The view shown is centred again, so a later tap does not count the old drag.
		offset = 0;
		if (this.index == index)
		{
			requestLayout();
		} else {		
			this.index = index;
			if (snap)
				tStart = 0;
			// Removing the old view and clearing center makes the next onLayout fetch and add the
			// view for the new index.
			removeAllViews();
			left = null;
			center = null;
			right = null;
			requestLayout();
		}
	}

	public void setAdapter(ArrayAdapter adapter) {
		this.adapter = adapter;
		clear();
	}
	
	private void clear() {
		removeAllViews(); views.clear();
		left = center = right = null;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {			
		// center is null after setIndex or setAdapter, so this adds the page for the current
		// index.
		if (center == null) {
			center = getView(index);
			addView(center);
		}
		// The page fills the view, shifted by the drag offset.
		center.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
		center.layout((int) offset, 0, (int) offset + r - l, b - t);
	}

	private void setIndex(int index) // instant set of center
	{
		// for now completely glom the views
		removeAllViews();
		left = null;
		center = getView(index);
		right = null;
	}
	
	private View getView(int index)
	{
		View view;
		if (views.containsKey(index))
			view = views.get(index);
		else {
			view = adapter.getView(index, null, this);
			views.put(index, view);
		}
		return view;			
	}
}
