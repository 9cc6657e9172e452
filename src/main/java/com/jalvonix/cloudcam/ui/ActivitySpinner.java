/*
 * Draws one to four dots, adding one for each 1000 units of Formatting.getTime() within a
 * 4000-unit cycle. It invalidates on every draw to keep animating.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.jalvonix.cloudcam.Formatting;

public class ActivitySpinner extends View {
  
  private Paint paint;
  
  public ActivitySpinner(Context context) {
    super(context);
    paint = new Paint();
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    paint.setColor(0xff000000);
    
    long millis = Formatting.getTime() % 4000;
    int dotCount = (int) (millis / 1000) + 1;
    for (int i = 0; i < dotCount; i++) {
      // Dots are spaced a fifth of the width apart, each with a radius of a quarter of the height.
      canvas.drawCircle((width / 5) * (i + 0.5f), height / 2, height / 4, paint);
    }
    
    invalidate();
  }
}
