/*
 * Draws a round badge: an oval inset by the padding and filled with the badge colour. Under it are
 * two black pie wedges from 75 to 205 degrees, one at full size and one inset by half the padding.
 * Android measures arc angles clockwise from the 3 o'clock position, so the wedge peeks out at the
 * lower left.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.jalvonix.cloudcam.Formatting;

public class AssetBadge extends View {
  private Paint backgroundPaint;
  private Paint borderPaint;
  private float padding;
  
  public AssetBadge(Context context, int pixelPadding) {
    super(context);
    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    backgroundPaint.setColor(0xffff2b00);

    borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    borderPaint.setColor(0xff000000);
  
    // The constructor's padding argument is converted through Formatting.pixels.
    padding = Formatting.getInstance(context).pixels(pixelPadding);
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    RectF innerOval = new RectF(padding, padding, width - padding, height - padding);
    RectF middleOval = new RectF(padding / 2, padding / 2, width - padding / 2, height - padding / 2);
    RectF oval = new RectF(0, 0, width, height);
    canvas.drawArc(oval, 75, 130, true, borderPaint);
    canvas.drawArc(middleOval, 75, 130, true, borderPaint);
    canvas.drawArc(innerOval, 0, 360, false, backgroundPaint);
    super.onDraw(canvas);
  }
}
