/*
 * Imitates a camera flash with the screen. flash draws one white border frame. torch(true) forces
 * full window brightness, sets the system brightness to manual at 255 after saving the old values,
 * and fills the top half with translucent white; torch(false) restores those values. torch changes
 * nothing, not even its flag, when MainActivity.instance is null.
 */
package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.jalvonix.cloudcam.main.MainActivity;

public class FlashOverlay extends View
{
  private boolean flash = false;
  private boolean torch = false;

  private float oldBrightness     = 1f;
  private int   oldBrightnessInt  = 255;
  private int   oldBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

  private Paint paint = new Paint();

  public FlashOverlay(Context context)
  {
    super(context);
  }

  // Simulates white flash
  public void flash()
  {
    flash = true;

    // With the torch on, turning it off restores brightness, and its invalidate draws the pending
    // flash frame.
    if (torch)
    {
      torch(false);
    }
    else
    {
      invalidate();
    }
  }

  // Simulates white light
  public void torch(boolean val)
  {
    if (MainActivity.instance != null)
    {
      WindowManager.LayoutParams layoutParams = MainActivity.instance.getWindow().getAttributes();

      // Old values are saved only on the off-to-on change, so a repeated torch(true) cannot
      // overwrite them with the full values; if a settings read fails, the earlier saved value is
      // kept.
      if (val && !torch)
      {
        oldBrightness = layoutParams.screenBrightness;

        try
        {
          oldBrightnessMode = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
          oldBrightnessInt  = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Settings.SettingNotFoundException ex)
        {
        }

        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        MainActivity.instance.getWindow().setAttributes(layoutParams);

        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
      }
      else if (!val && torch)
      {
        layoutParams.screenBrightness = oldBrightness;
        MainActivity.instance.getWindow().setAttributes(layoutParams);

        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, oldBrightnessMode);
        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, oldBrightnessInt);
      }

      torch = val;

      invalidate();
    }
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    if (flash)
    {
      // Clearing the flag before invalidating makes the border last a single frame; the next pass
      // draws the torch fill or nothing.
      flash = false;

      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(40);

      canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
      invalidate();
    }
    else if (torch)
    {
      paint.setColor(0xdfffffff);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setStrokeWidth(40);
      
      canvas.drawRect(0, 0, getWidth(), getHeight() / 2, paint);
    }
  }

}  // FlashOverlay
