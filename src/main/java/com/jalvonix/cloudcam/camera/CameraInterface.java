/*
 * Contract for a camera view that other code drives: lifecycle, still capture and recording,
 * flash, focus and orientation control, layout and size queries, and access to its CameraData.
 */
package com.jalvonix.cloudcam.camera;

public interface CameraInterface
{
  public boolean isRecording();
  public String  getFlashMode();

  public void flipCamera();
  public void onPause();
  public void onResume();
  public void takePicture();
  public void stopRecording();
  public void setFocusArea(float xLoc, float yLoc);
  public void setGravityOrientation(int orientation, boolean setParameters);

  public boolean startRecording(boolean isRetry);
  public long       getRecordingDuration();
  public String     toggleFlash();
  public void       layout();

  public int  getWidth();
  public int  getHeight();

  public CameraData getCameraData();

}  // CameraInterface
