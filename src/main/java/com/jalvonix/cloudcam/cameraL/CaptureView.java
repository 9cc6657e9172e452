/*
 * Hosts a single texture preview shared by a photo controller and a video controller, and keeps at
 * most one of them running at a time. setMode pauses the outgoing controller, stopping any
 * recording first, then resumes the incoming one. startRecording and takePicture switch modes as
 * needed, and stopRecording returns to photo mode. onPause and onResume pass the lifecycle on to
 * whichever controller is current. No controller runs until the first capture call.
 */
package com.jalvonix.cloudcam.cameraL;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.camera.CameraData;
import com.jalvonix.cloudcam.camera.CameraInterface;

public class CaptureView extends ViewGroup implements CameraInterface {

	/**
	 * -1 matches neither mode constant, so the first setMode call pauses nothing and only resumes
	 * the requested controller.
	 */
	private int mode = -1;
	private static int MODE_PHOTO = 0;
	private static int MODE_VIDEO = 1;

	private boolean isPaused = true;
	private AutoFitTextureView textureView;

	private PhotoController photoController;
	private VideoController videoController;

	public CaptureView(Activity context) {
		super(context);

		textureView = new AutoFitTextureView(context);
		addView(textureView);

		photoController = new PhotoController(context, textureView);
		videoController = new VideoController(context, textureView);
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The preview always fills the whole view, measured from its own origin.
		textureView.layout(0, 0, r - l, b - t);
	}
	@Override public void layout() { }

	/**
	 * Does nothing when the mode is unchanged. Otherwise it pauses the old controller before
	 * resuming the new one, because both draw into the same textureView.
	 */
	private void setMode(int value) {
		if (mode != value) {

			if (mode == MODE_PHOTO) {
				photoController.onPause();
			}
			if (mode == MODE_VIDEO) {
				if (videoController.isRecording) {
					videoController.stopRecordingVideo();
				}
				videoController.onPause();
			}
			if (value == MODE_PHOTO) {
				photoController.onResume();
			}
			if (value == MODE_VIDEO) {
				videoController.onResume();
			}
			mode = value;
		}
	}

	/*** Public API ***/

	@Override public boolean isRecording() {
		return false;
	}

	@Override public void flipCamera() {

	}

	/**
	 * The mode is kept, so a later onResume restarts the same controller that was paused here.
	 */
	@Override public void onPause() {
		if (mode == MODE_PHOTO) {
			photoController.onPause();
		}
		if (mode == MODE_VIDEO) {
			videoController.onPause();
		}
		isPaused = true;
	}


	@Override public void onResume() {
		if (mode == MODE_PHOTO) {
			photoController.onResume();
		}
		if (mode == MODE_VIDEO) {
			videoController.onResume();
		}
		isPaused = false;
	}

	@Override public long getRecordingDuration() { return 0; }

	/**
	 * Coming from photo mode, setMode pauses the photo controller first, so recording starts on
	 * the freshly resumed video controller.
	 */
	@Override public boolean startRecording(boolean retryMode) {
		setMode(MODE_VIDEO);
		videoController.startRecordingVideo();
		return true;
	}

	@Override public void stopRecording() {
		// Stops only when video mode is active and a recording is running. It then switches back
		// to photo mode so the photo controller owns the preview again. Otherwise it just logs,
		// and the mode stays the same.
		if (mode == MODE_VIDEO && videoController.isRecording) {
			videoController.stopRecordingVideo();
			setMode(MODE_PHOTO);
		} else {
			Trace.warn("Trying to stopRecording failed, not recording a video");
		}
	}

	@Override public void takePicture() {
		// If a video is being recorded, setMode stops it before the photo controller resumes.
		setMode(MODE_PHOTO);
		photoController.takePicture();
	}

	@Override public void setFocusArea(float x, float y) {

	}

	@Override public void setGravityOrientation(int cameraOrientation, boolean setParameters) {

	}

	@Override @TargetApi(21) public String toggleFlash() {
		photoController.mPreviewRequestBuilder.setTag(2);
		return null;
	}

	@Override public String getFlashMode() {
		return null;
	}

	@Override public CameraData getCameraData() {
		return null;
	}

}
