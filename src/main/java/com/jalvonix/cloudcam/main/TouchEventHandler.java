/*
 * Contract for views that report visibility and consume touch events.
 */
package com.jalvonix.cloudcam.main;

import android.view.MotionEvent;

public interface TouchEventHandler {
	public int getVisibility();
	
	public boolean handleTouchEvent(MotionEvent event);
}
