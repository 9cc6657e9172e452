/*
 * Draws the rotatable image with two white captions over its lower part, one left-aligned near the
 * left edge and one right-aligned near the right edge.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalvonix.cloudcam.ui.RotateImageView;

public class FullViewImageView extends RotateImageView {
	private Paint whitePaint = new Paint();
	private String rightCaption;
	private String leftCaption;

	public FullViewImageView(Context context) {
		super(context);
		whitePaint.setColor(0xffffffff);
		whitePaint.setTextSize(60);
		rightCaption = "";
		leftCaption = "";
	}

	public void setCaptions(String left, String right) {
		leftCaption = left;
		rightCaption = right;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		whitePaint.setTextAlign(Paint.Align.LEFT);
		// The baseline sits 300 pixels above the bottom, 100 in from each side; e.g. a 1080 by
		// 1920 view puts the left caption at x 100 and the right one ending at 980, both at y
		// 1620. The alignment is reset on each draw because one Paint serves both captions.
		canvas.drawText(leftCaption, 100, getHeight() - 300, whitePaint);
		whitePaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(rightCaption, getWidth() - 100, getHeight() - 300, whitePaint);
	}
}
