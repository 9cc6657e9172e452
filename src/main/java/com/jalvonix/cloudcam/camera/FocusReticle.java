/*
 * Draws a focus circle at the touched point, colored by state. onFocusPosition starts the focusing
 * state, and onFocus switches to focused or failed; each call restarts the clock. onDraw keeps
 * invalidating itself until the state's timeout has passed and then stops drawing, so
 * onFocus(true) shows green for 1000 ms.
 */
package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.jalvonix.cloudcam.Formatting;

public class FocusReticle extends View
{
  // display time per state: 0 focusing, 1 focused, 2 focus failed
  private int[] timeouts = { 3000, 1000, 500 };
  private int   state    = 0;
  private long  time     = 0;

  /**
   * Center of the circle, set only by onFocusPosition.
   */
  private int   x;    // in pixels
  private int   y;

  private Paint paint = new Paint();

  public FocusReticle(Context context)
  {
    super(context);
  }

  public void onFocusPosition(int xLoc, int yLoc)
  {
    x = xLoc;
    y = yLoc;

    state = 0;
    time  = Formatting.getTime();

    invalidate();
  }

  public void onFocus(boolean success)
  {
    state = success ? 1 : 2;
    time  = Formatting.getTime();

    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    long dt = Formatting.getTime() - time;

    if (dt <= timeouts[state])
    {
      Formatting formatting = Formatting.getInstance(getContext());

      int r = formatting.pixels(40);

      if (state == 0)
      {
        paint.setColor(0x66ffffff);  // steady white
      }
      else if (state == 1)
      {
        paint.setColor(0x5500ff00);  // steady green
      }
      else
      {
        paint.setColor(0x55888888);  // steady gray
      }

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(formatting.pixels(4));

      canvas.drawCircle(x, y, r - 3, paint);

      invalidate();
    }
  }

}  // FocusReticle
