/*
 * Watches the gyroscope and reports a finished turn of the device. While readings exceed a small
 * threshold they are summed per axis. The first calm reading after the summed vector grows longer
 * than minDelta calls handler.onSuccess, if the main view accepts camera sensor input, and resets
 * the sums. onResume clears the sums and registers the listener, and onPause unregisters it;
 * failing to get the sensor service calls onFailure.
 */
package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.FloatMath;

import com.jalvonix.cloudcam.SimpleHandler;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.main.MainView;

public class DirectionHandler implements SensorEventListener
{
  public int orientation = 0;

  private float dx = 0;
  private float dy = 0;
  private float dz = 0;

  private float sig2     = 0.05f;
  private float minDelta = 1;

  private SimpleHandler handler;

  private SensorManager sensorManager;
  private Sensor        sensor;

  public DirectionHandler(Context context, SimpleHandler val)
  {
    handler = val;

    try
    {
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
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
    dx = 0;
    dy = 0;
    dz = 0;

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

    // Because sig2 is compared with squared values, the cutoff is a rate of about 0.22 rad/s per
    // reading.
    boolean changed = (x * x) + (y * y) + (z * z) > sig2;  // squared magnitude against threshold

    if (changed)
    {
      dx += x;
    }

    if (changed)
    {
      dy += y;
    }

    if (changed)
    {
      dz += z;
    }

    // The sums add raw readings rather than integrating over time, so how soon minDelta is passed
    // also depends on the delivery rate.
    float dL = FloatMath.sqrt((dx * dx) + (dy * dy) + (dz * dz));

    if (!changed && (dL > minDelta))
    {
      if ((handler != null) && (MainView.instance != null) && MainView.instance.respondToCameraSensors())
      {
        handler.onSuccess();
      }

      dx = 0;
      dy = 0;
      dz = 0;
    }
  }

}  // DirectionHandler
