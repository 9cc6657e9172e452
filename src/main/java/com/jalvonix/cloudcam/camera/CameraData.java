/*
 * Collects one camera's capabilities from its parameters and picks working sizes once, in the
 * constructor: the largest picture size by area for capture, and video and preview sizes matched
 * to the screen area from Formatting. Callers read the public lists and best sizes directly.
 * getVideoPreviewSize instead picks a picture size by screen aspect ratio and falls back to the
 * chosen preview size. If parameters is null or a query throws, the fields not yet set stay null,
 * so readers must check them.
 */
package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;

import java.util.List;

public class CameraData
{
  public WrappedCamera.Parameters parameters;
  public Camera.CameraInfo        info;

  /**
   * False before Gingerbread or when no CameraInfo was given, since the facing value is read only
   * from info.
   */
  public boolean         facingFront;

  public List<Camera.Size> pictureSizes;
  public List<Camera.Size> videoSizes;
  public List<Camera.Size> previewSizes;
  public List<String>      flashModes;

  List<String> focusModes;

  public Camera.Size bestPreviewSize = null;
  public Camera.Size bestCaptureSize = null;
  public Camera.Size bestVideoSize   = null;

  public CameraData(Context context, WrappedCamera.Parameters val, Camera.CameraInfo valInfo)
  {
    parameters = val;
    info       = valInfo;

    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (info != null))
    {
      facingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
    else
    {
      facingFront = false;
    }

    if (parameters == null)
    {
      Trace.warn("CameraData.init parameters == null");
      // Leaves every size list and best size null; only the facing flag above is set.
      return;
    }

    try
    {
      pictureSizes = parameters.getSupportedPictureSizes();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
        videoSizes = parameters.getSupportedVideoSizes();
      }

      previewSizes = parameters.getSupportedPreviewSizes();

      flashModes = parameters.getSupportedFlashModes();

      if (flashModes != null)
      {
        // Torch is dropped here, so callers reading flashModes never see it.
        flashModes.remove(Camera.Parameters.FLASH_MODE_TORCH);
      }

      focusModes = parameters.getSupportedFocusModes();

      int maxArea = 0;
      for (Camera.Size size : pictureSizes)
      {
        int area = size.width * size.height;
        if (area > maxArea)
        {
          maxArea          = area;
          bestCaptureSize = size;
        }
      }

      if (bestCaptureSize != null)
      {
        Trace.info("Capture resolution: " + bestCaptureSize.width + " x " + bestCaptureSize.height);
      }
      else
      {
        Trace.warn("Capture resolution not set");
      }

      Formatting formatting = Formatting.getInstance(context);
      int screenArea       = formatting.screenWidth * formatting.screenHeight;
      maxArea          = 0;

      bestVideoSize = null;

      if (videoSizes != null)
      {
        int area;

        // Walks toward the screen area. An exact match wins at once. While the best so far is
        // below the screen, any larger size replaces it; once it is above, only a smaller size
        // still above the screen does. With a 1920x1080 screen and sizes 640x480, 1280x720,
        // 3840x2160, 2560x1440, the choice moves through 640x480, 1280x720 and 3840x2160, then
        // settles on 2560x1440.
        for (Camera.Size size : videoSizes)
        {
          area = size.width * size.height;

          if (area == screenArea)
          {
            bestVideoSize = size;
            break;
          }

          if ((maxArea < screenArea) && (area > maxArea))
          {
            bestVideoSize = size;
            maxArea      = area;
          }
          else if ((maxArea > screenArea) && (area < maxArea) && (area > screenArea))
          {
            bestVideoSize = size;
            maxArea      = area;
          }
        };

        if (bestVideoSize != null)
        {
          Trace.info("Video resolution: " + bestVideoSize.width + " x " + bestVideoSize.height);
        }
        else
        {
          Trace.warn("Video resolution not set");
        }
      }

      screenArea = formatting.screenWidth * formatting.screenHeight;
      maxArea    = 0;

      for (Camera.Size size : previewSizes)
      {
        // Area of the current best preview size, 0 while none is chosen
        if (bestPreviewSize != null)
          maxArea = bestPreviewSize.width * bestPreviewSize.height;

        int area = size.width * size.height;

        if (area == screenArea)
        {
          bestPreviewSize = size;
          break;
        }

        if (((maxArea < screenArea) && (area > maxArea)) ||
             ((area > screenArea) && (area < maxArea)))
        {
          bestPreviewSize = size;
        }
      };

      if (bestPreviewSize != null)
      {
        Trace.info("Preview resolution: " + bestPreviewSize.width + " x " + bestPreviewSize.height);
      }
      else
      {
        Trace.warn("Preview resolution not set");
      }
    }
    catch (Exception ex)
    {
      Trace.error("CameraData.init parameters error", ex);
    }
  }

  /**
   * Scores picture sizes, not preview sizes: the nearest aspect ratio wins, and among equal ratios
   * the area nearest the screen. For a 1920x1080 screen and sizes 4000x3000, 1920x1080, 3840x2160,
   * the pick moves from 4000x3000 to 1920x1080 and stays there, since 3840x2160 has the same ratio
   * but a farther area. Ratios are compared as exact floats. With pictureSizes null or empty it
   * returns bestPreviewSize.
   */
  public Camera.Size getVideoPreviewSize(int screenWidth, int screenHeight)
  {
    if (pictureSizes != null)
    {
      float targetAspectRatio = 1.0f * screenWidth / screenHeight;
      int   targetArea       = screenWidth * screenHeight;

      Camera.Size result           = null;
      // -1 matches no real ratio, so the first size is compared by ratio against it and is taken
      // whenever its ratio is nearer the target than -1.
      float      resultAspectRatio = -1;
      int        resultArea        = -1;

      for (Camera.Size size : pictureSizes)
      {
        float aspectRatio = 1.0f * size.width / size.height;
        int   area       = size.width * size.height;
        
        Trace.warn("Camera Preview Size", size.width, size.height);

        if (aspectRatio == resultAspectRatio)
        {
          // choose the video size closest to the screen resolution
          if (Math.abs(area - targetArea) < Math.abs(resultArea - targetArea))
          {
            result           = size;
            resultArea        = area;
            resultAspectRatio = aspectRatio;
          }
        }
        else
        {
          // choose the video size with aspect ratio closest to the screen
          if (Math.abs(aspectRatio - targetAspectRatio) < Math.abs(resultAspectRatio - targetAspectRatio))
          {
            result           = size;
            resultArea        = area;
            resultAspectRatio = aspectRatio;
          }
        }
      }

      if (result != null)
        return result;
    }

    return bestPreviewSize;
  }  // getVideoPreviewSize

}  // CameraData
