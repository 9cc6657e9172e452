package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jalvonix.cloudcam.SimpleHandler;
import com.jalvonix.cloudcam.Trace;

/**
 * Accelerometer listener. orientation is the angle, 0, 90, 180 or 270, by which on-screen icons
 * turn clockwise to stay upright, so it is 270 when the device is turned a quarter clockwise.
 * CameraPreview subtracts it from the back sensor angle for the JPEG rotation. handler.onSuccess
 * is called whenever it changes.
 */
public class OrientationHandler implements SensorEventListener
{
  public int orientation = 0;

  /**
   * A new quarter is taken only within this many degrees of its centre, so the angle does not
   * flip back and forth near 45 degrees.
   */
  private static final int MARGIN = 30;

  private SimpleHandler handler;

  private SensorManager sensorManager;
  private Sensor        sensor;

  public OrientationHandler(Context context, SimpleHandler val)
  {
    handler = val;

    try
    {
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    catch (Exception ex)
    {
      Trace.error("OrientationHandler error", ex);

      if (handler != null)
      {
        handler.onFailure();
      }
    }
  }

  public void onResume()
  {
    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void onPause()
  {
    sensorManager.unregisterListener(this, sensor);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];

    // Lying nearly flat, the screen plane gives no direction.
    if ((x * x) + (y * y) < (z * z) / 4)
    {
      return;
    }

    // Upright gives y = g, so 0. Turned clockwise the reading moves to -x, giving 270.
    int angle = (int) Math.round(Math.toDegrees(Math.atan2(y, -x))) - 90;
    angle = (angle + 720) % 360;
    int quarter = ((angle + 45) / 90) * 90 % 360;
    int offset = Math.abs(angle - quarter);

    if ((quarter == orientation) || (Math.min(offset, 360 - offset) > MARGIN))
    {
      return;
    }

    orientation = quarter;

    if (handler != null)
    {
      handler.onSuccess();
    }
  }

}  // OrientationHandler
