/*
 * An ImageView that animates its drawn image from sourceRect to destRect over 250 ms.
 * startAnimation stores the rectangles and the start time. Each onDraw interpolates a rectangle
 * along an accelerate-decelerate curve, clips to it and scales the image to cover it. It then asks
 * for another frame or, once the time is up, calls the handler. A null rectangle stands for the
 * whole view.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.SimpleHandler;

public class ImageAnimator extends ImageView {

	public Rect sourceRect;
	public Rect destRect;
	
	private Rect startRect = new Rect();
	private Rect endRect = new Rect();
	
	private Rect rCurrent = new Rect();
	
	private long startTime = 0;
	
	public SimpleHandler handler;
	
	private final static long duration = 250;
	
	private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

	public ImageAnimator(Context context) {
		super(context);
	}

	public static long getDuration()
	{
		return duration;
	}
	
	public void startAnimation(Rect sourceRect, Rect destRect)
	{
		this.sourceRect = sourceRect;
		this.destRect = destRect;
		startTime = Formatting.getTime();
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();
		
		if (w == 0 || h == 0) {
			super.onDraw(canvas);
			return;
		}
		
		long dt = Formatting.getTime() - startTime;
		
		// Clamping keeps the interpolation input within 0 to 1, so the last frame sits exactly on
		// the end rectangle.
		if (dt < 0) dt = 0;
		if (dt > duration) dt = duration;
		
		if (sourceRect != null) {
			startRect.set(sourceRect);
		}
		else {
			startRect.set(0,0,w,h);
		}
		
		if (destRect != null) {
			endRect.set(destRect);
		}
		else {
			endRect.set(0,0,w,h);
		}
		
		float x = interpolator.getInterpolation((float)dt / (float)duration);
		rCurrent.set(
				(int)(startRect.left + ((endRect.left - startRect.left) * x)),
				(int)(startRect.top + ((endRect.top - startRect.top) * x)),
				(int)(startRect.right + ((endRect.right - startRect.right) * x)),
				(int)(startRect.bottom+ ((endRect.bottom - startRect.bottom) * x))
				);
		
		// Cover scaling: for a 1000x500 view and a 200x200 rectangle at the origin, s is 0.4, the
		// image is drawn 400 wide and shifted left by 100, and the clip keeps its middle.
		float s = Math.max((float)rCurrent.width() / (float)w, (float)rCurrent.height() / (float)h);
		x = (int)(rCurrent.left + (rCurrent.width() - (float)w * s) / 2f);
		float y = (int)(rCurrent.top + (rCurrent.height() - (float)h * s) / 2f);		
		
		canvas.clipRect(rCurrent);
		canvas.translate(x, y);
		canvas.scale(s, s);
		
		super.onDraw(canvas);
		
		// After the animation ends, handler.onSuccess runs on every later draw, not only the first
		// one.
		if (dt < duration && dt >= 0)
			invalidate();
		else if (handler != null)
			handler.onSuccess();		
	}
}
