/*
 * Paints the whole view in one colour except for a circular hole, so whatever lies underneath
 * shows through only as a circle.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class CircleMaskView extends View {
  
  private Paint paint;
  private Path path;
  
  public CircleMaskView(Context context) {
    super(context);
    paint = new Paint();
    paint.setColor(Color.WHITE);
    path = new Path();
  }
  
  public void setColor(int color) {
    paint.setColor(color);
    invalidate();
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    int w = getWidth();
    int h = getHeight();
    
    path.reset();
    path.setFillType(Path.FillType.EVEN_ODD);
    path.addRect(0, 0, w, h, Path.Direction.CW);
    int r = Math.max(w, h) / 2;
    // The circle's radius is half the larger side and it is centred at (r, r), so it fits a square
    // view exactly. In a 100x60 view it gets r 50 centred at (50,50).
    path.addCircle(r, r, r, Path.Direction.CW);
    canvas.drawPath(path, paint);
  }
}
