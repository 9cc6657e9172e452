/*
 * Plays an animated GIF in a plain View through android.graphics.Movie. Either loader decodes the
 * image and puts the view on a software layer. Each onDraw maps the time since the first drawn
 * frame onto the movie's timeline, then scales and centres the frame according to scaleType. It
 * calls invalidate to schedule the next frame until playback ends, or indefinitely when repeat is
 * set; resetAndPlay restarts playback from the beginning.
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

public class GifView extends View {

	private Movie movie;
	/**
	 * Time of the first drawn frame; 0 means not started, and the next onDraw stamps it with the
	 * current time.
	 */
	private long moviestart;
	public boolean repeat = false;
	public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;

	public GifView(Context context) {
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
			// On failure movie keeps its earlier value, so onDraw draws nothing if no GIF was ever
			// loaded.
			Trace.warn("GIFView.loadGIFAsset failed", e);
		}
	}
	
	public void resetAndPlay() 
	{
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
			int dt = (int)(now - moviestart);
			int relTime = 0;
			// With a 1000 ms movie and dt of 2500, repeat gives 500; otherwise the time is held at
			// 1000, the last frame.
			if (repeat)
			    relTime = (duration == 0)?0:(dt % duration);
			else
				relTime = Math.min(dt, duration);
		
			movie.setTime(relTime);

			// translate/center/scale
			int w = getWidth();
			int h = getHeight();
			int mW = movie.width();
			int mH = movie.height();
			float scale = 1;
			// CENTER_INSIDE fits the whole frame, CENTER_CROP fills the view and crops, and any
			// other type draws at scale 1; a 200x100 movie in a 400x400 view gives 2 or 4.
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
