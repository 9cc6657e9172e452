/*
 * Draws one drawable, fitted inside the view's padding with its aspect ratio kept, and spins it
 * once every period milliseconds. Before Honeycomb, onDraw rotates the canvas by the clock and
 * invalidates itself each frame while not paused. From Honeycomb on, an ObjectAnimator calls
 * setInterpolationPoint to rotate the whole view. On those newer platforms nothing spins until
 * setPaused(false) starts the animator.
 */
package com.jalvonix.cloudcam.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class LoadingSpinner extends View {

	private Drawable drawable;

	long period = 2000; // spin at 1/2 Hz
	
	private boolean paused = false;	
	
	private ObjectAnimator animator;
	
	public LoadingSpinner(Context context) {
		super(context);
		setImageResource(R.drawable.ic_syncing);
		setWillNotDraw(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// ObjectAnimator finds setInterpolationPoint through this property name, so renaming
			// that method stops the spin.
			animator = ObjectAnimator.ofFloat(this, "interpolationPoint", 0f, 1f);
			animator.setDuration(period);
			animator.setRepeatCount(ObjectAnimator.INFINITE);
			animator.setInterpolator(null); // uniform rotational velocity
		}
	}

	public void setImageResource(int resourceId) {
		drawable = getResources().getDrawable(resourceId);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (!paused) { 
				long time = Formatting.getTime();
				// Angle from the clock: 500 ms into a 2000 ms period gives 90 degrees.
				canvas.rotate(360f * (time % period) / period, w/2, h/2);
			}
		}
		
		int iw = drawable.getIntrinsicWidth();
		int ih = drawable.getIntrinsicHeight();

		int boundW = w - this.getPaddingLeft() - this.getPaddingRight();
		int boundH = h - this.getPaddingTop() - this.getPaddingBottom();
		
		float ratio = 1f * iw / ih;
		float ratioBound = 1f * boundW / boundH;
		
		// Nothing is drawn when the intrinsic width is zero or negative.
		if (ratio <= 0) return; // don't want div by 0  
		
		int ww, hh;
		
		// A 100x50 drawable in an 80x80 area is wider than the area, so it is drawn 80x40 and
		// centred vertically.
		if (ratio > ratioBound) {
			ww = boundW;
			hh = (int)(ww / ratio);
		} else {
			hh = boundH;
			ww = (int)(hh * ratio);
		}
		
		int x = (w - ww) / 2;
		int y = (h - hh) / 2;
		
		drawable.setBounds(x, y, x + ww, y + hh);
		drawable.draw(canvas);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !paused) {
			invalidate(); // request the next frame
		}
	}

	public void setPaused(boolean paused) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (!paused) {
				invalidate(); // start continuous rotate
			}
		} else {
			if (!paused) {
	            setLayerType(View.LAYER_TYPE_HARDWARE, null);
				animator.start();
			} else {
	            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				animator.cancel();
			}
		}
		this.paused = paused;
		// note - when stopped, the animator cancels leaving a partial angle
	}

	// setter driven by the "interpolationPoint" animator
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setInterpolationPoint(float interpolationPoint) {
		setRotation(360f * interpolationPoint);
		setPivotX(this.getWidth() / 2f);
		setPivotY(this.getHeight() / 2f);
	}
}
