/*
 * Plays a GIF like GifView, but while repeat is set it loops a range of frames in the middle of
 * the animation rather than the whole animation. Frame numbers become times by assuming
 * totalFrames evenly spaced frames over the movie's duration. Whenever the playhead passes the
 * loop's end, onDraw pushes the start time forward by one loop length, then draws and schedules
 * the next frame. Clearing repeat lets playback run on to the last frame and stop; resetAndPlay
 * restarts from frame 0 with looping on.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;

import java.io.IOException;
import java.io.InputStream;

public class GifViewRepeatRange extends View {

	private Movie movie;
	private long moviestart;
	public boolean repeat = true;
	/**
	 * Loop bounds and frame count are used only to convert frames to milliseconds; totalFrames
	 * must be non-zero because the duration is divided by it.
	 */
	public int loopStartFrame = 16;
	public int loopEndFrame = 46;
	public int totalFrames = 96;
	public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;

	public GifViewRepeatRange(Context context) {
		super(context);
	}

	// Loads a GIF from a raw resource; Movie needs software rendering
	public void loadGIFResource(Context context, int id)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);		
		InputStream is = context.getResources().openRawResource(id);
		movie = Movie.decodeStream(is);
	}
	
	public void loadGIFAsset(Context context, String filename)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		InputStream is;
		try {
			is = context.getResources().getAssets().open(filename);
			movie = Movie.decodeStream(is);
		} catch (IOException e) {
			Trace.warn("GIFView.loadGIFAsset failed", e);
		}
	}
	
	public void resetAndPlay() 
	{
		repeat = true;
		moviestart = 0;
		invalidate();
	}
	
	@Override
	 protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (movie != null) {
			long now = Formatting.getTime();
			if (moviestart == 0) { // first time
				moviestart = now;
			}
			int duration = movie.duration();
			// Integer division: a 4800 ms movie with 96 frames gives 50 ms per frame, so the loop
			// runs from 800 to 2300 ms.
			int timePerFrame = duration / totalFrames;
			int dt = (int)(now - moviestart);
			int loopStartTime = loopStartFrame * timePerFrame;
			int loopEndTime = loopEndFrame * timePerFrame;
			int relTime = 0;
			if (repeat) {
				// Moving moviestart forward by the loop length pulls the playhead back: a dt of
				// 2310 becomes 810, just after the loop start.
				if (dt > loopEndTime) {
					moviestart += loopEndTime - loopStartTime;
					dt = (int)(now - moviestart);
				}
			}
			// Once looping stops, the time is held at the final frame after dt passes the
			// duration.
			relTime = Math.min(dt, duration);
		
			movie.setTime(relTime);

			// translate/center/scale
			int w = getWidth();
			int h = getHeight();
			int mW = movie.width();
			int mH = movie.height();
			float scale = 1;
			if (scaleType == ImageView.ScaleType.CENTER_INSIDE)
				scale = Math.min(1f * w / mW, 1f * h / mH);
			else if (scaleType == ImageView.ScaleType.CENTER_CROP)
				scale = Math.max(1f * w / mW, 1f * h / mH);
			
			int x = (int)((w - mW * scale) / 2f);
			int y = (int)((h - mH * scale) / 2f);
			canvas.scale(scale, scale);
			// x and y are screen pixels, so they are divided by the scale the canvas now applies.
			movie.draw(canvas, x / scale, y / scale);
				
			if (repeat || dt < duration) {
				invalidate(); // request the next frame
			}
		}
	  }
}
