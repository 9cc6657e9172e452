/*
 * Drives a device camera through a SurfaceView: it opens a camera, shows its preview, lays the
 * preview out inside its parent, and turns touch gestures into focus, zoom and camera flips. Still
 * photos go from takePicture to the capture callbacks, which restart the preview, show a thumbnail
 * and animation, and save the JPEG as an asset on a background thread. Video goes from
 * startRecording to prepareVideoRecorder, then stopRecording. The file name is whitelisted so that
 * a directory observer can turn the finished file into an asset. The fields camera, mediaRecorder,
 * isRecording, paused and token are shared by all these paths, and most calls do nothing when
 * camera is null. Each capture step is reported through RestClient together with the current
 * token.
 */
package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.DeviceList;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.location.LocationUtil;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.settings.Settings;
import com.jalvonix.cloudcam.timing.Timing;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements CameraInterface, SurfaceHolder.Callback {
    /**
     * Preference key for a running count of photos taken, read and incremented once per completed
     * capture in takePictureCallback.
     */
    public static final String FOLDING_COUNT = "FOLDING_COUNT";
    /**
     * Pseudo flash mode added only for front cameras; the camera hardware never sees it, and
     * selecting it lights a torch overlay on the parent view instead.
     */
    public static final String FLASH_MODE_FAKE_FRONT = "fake-front";

    /**
     * JPEG quality applied to every camera's parameters in startCamera.
     */
    private static int quality = 100;

    public WrappedCamera camera      = null;

    /**
     * Set when a still capture is issued and cleared when the picture arrives, the call throws, or
     * the camera is released in onPause; while set, takePicture returns early.
     */
    private boolean takingPictureInProgress = false;
    private SurfaceHolder holder;
    private int cameraIndex = 0;
    /**
     * Per-camera cache indexed by camera index, filled lazily in startCamera so parameters and
     * derived sizes survive releasing and reopening a camera.
     */
    private CameraData[] cameraDatas;
    int numberOfCameras = 1;
    public WrappedMediaRecorder mediaRecorder;
    public boolean isRecording = false;
    public long recordStartTime = 0;
    public long recordEndTime = 0;
    /**
     * Starts true so a picture callback arriving before the first onResume does not restart the
     * preview; onPause sets it back and onResume clears it.
     */
    private boolean paused = true;
    /**
     * Device rotation in degrees last passed to setGravityOrientation; it is combined with the
     * sensor orientation for both the still rotation and the video orientation hint.
     */
    private int gravityOrientation = 0;
    private int exifRotation = 0;
    private boolean captureFrontFacing = false;
    private String token;
    /**
     * A value of -1 means no preview size is known yet; layout then falls back to the parent's
     * size.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;
    /**
     * Filled from the chosen camcorder profile with width and height transposed; -1 until a
     * recorder has been prepared.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Storage directories returned by FileUtils; each one gets a VideoFileObserver in the
     * constructor.
     */
    private List<File> mediaDirectories;
    /**
     * Lower-cased file names of recordings this view started; an observer creates an asset only
     * for a name it can remove from this set, so each recording is handled at most once. The set
     * is synchronized because it is added to during recorder setup and removed from inside a
     * runnable posted to the UI thread.
     */
    private Set<String> incomingVideoWhitelist;
    /**
     * One observer per media directory; onPause stops them and onResume starts them again.
     */
    private List<VideoFileObserver> fileObservers;

    @Override
    public CameraData getCameraData() {
        // Returns null when cameraIndex is beyond the cache array, for example when more cameras
        // are reported later than at construction time.
        return cameraDatas.length > cameraIndex ? cameraDatas[cameraIndex] : null;
    }

    /**
     * Builds the cache, the holder callback, the file observers and the gesture detectors, then
     * posts the first startCamera(0) so the camera opens from the message queue rather than inside
     * the constructor.
     */
    public CameraPreview(Context context) {
        super(context);

        //
        // get some data that will be used later
        //

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            numberOfCameras = WrappedCamera.getNumberOfCameras();

        // Before Gingerbread the count stays at its default of 1, so the cache has a single slot.
        if (null == cameraDatas)
            cameraDatas = new CameraData[numberOfCameras];

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        // Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed.
        holder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Observers start watching immediately for CLOSE_WRITE, meaning a file that was written
        // and then closed, as a finished recording is.
        mediaDirectories = FileUtils.getStorageDirectories(context, true);
        incomingVideoWhitelist = Collections.synchronizedSet(new HashSet<String>());
        fileObservers = new ArrayList<>();
        // Builds one observer per storage directory, so a recording in any of them can be picked
        // up.
        for (File dir : mediaDirectories){
            VideoFileObserver observer = new VideoFileObserver(dir.getPath(),
                    FileObserver.CLOSE_WRITE);
            fileObservers.add(observer);
            observer.startWatching();
        }

        scaleGestureDetector = new ScaleGestureDetector(context,new ScaleGestureListener());
        clickGestureDetector = new GestureDetector(context,new ClickGestureListener());

        // Every event goes to both detectors, so pinch-to-zoom and taps can come from the same
        // touch stream; returning true consumes the event.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                scaleGestureDetector.onTouchEvent(event);
                clickGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Posted so the camera opens only once the view's message queue runs, not while the
        // constructor is still executing.
        post(new Runnable() {
            @Override
            public void run() {
               startCamera(0); 
            }
        });
    }

    /**
     * Opens the camera at index and configures it. Any camera already held is released first so
     * that it can be reopened. On the first open of an index, a CameraData is built and cached.
     * The parameters are then applied (JPEG quality, stabilisation off, capture and preview sizes,
     * rotation), and the preview is started on the holder. Every exception is caught and logged,
     * so a failed open leaves the view without a preview.
     */
    public void startCamera(int index) {
        cameraIndex = index;
        Trace.info("setting camera index " + cameraIndex);
        releaseCamera();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                camera = WrappedCamera.open(cameraIndex);
            else
                camera = WrappedCamera.open();

            // A cached CameraData is reused as is, so the flash mode list and chosen sizes are
            // computed only once per index.
            CameraData cameraData = cameraDatas[cameraIndex];
            if (null == cameraData) {
                Camera.CameraInfo cameraInfo = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraIndex, cameraInfo);
                }
                cameraData = new CameraData(getContext(), camera.getParameters(), cameraInfo);

                // Front cameras get a flash list even if the hardware reports none. A front camera
                // reporting only "off" ends up with [off, fake-front], so toggleFlash alternates
                // between the two.
                if (cameraData.facingFront) {
                    if (null == cameraData.flashModes) {
                        cameraData.flashModes = new ArrayList<String>();
                        cameraData.flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
                        cameraData.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }

                    if (cameraData.flashModes.size() == 1) {
                        cameraData.flashModes.add(FLASH_MODE_FAKE_FRONT);
                    }
                }

                cameraDatas[cameraIndex] = cameraData;
            }

            // These cached parameters are the same object that later focus, zoom, flash and
            // rotation changes modify and reapply.
            WrappedCamera.Parameters myParameters = cameraData.parameters;

            // 90 degrees is assumed when no CameraInfo exists, as before Gingerbread.
            int cameraOrientation = 90;
            if (cameraData.info != null)
                cameraOrientation = cameraData.info.orientation;
            // Front cameras get an extra 180 degrees. For example, a sensor orientation of 270
            // gives (270 + 360 + 180) % 360 = 90, and a back sensor at 90 stays at 90.
            if (cameraData.facingFront) {
                camera.setDisplayOrientation((cameraOrientation + 360 + 180) % 360);
            } else {
                camera.setDisplayOrientation((cameraOrientation + 360) % 360);
            }

            if (myParameters != null) {
                myParameters.setJpegQuality(quality);
                myParameters.set("image-stabilizer", "off");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    if (myParameters.isVideoStabilizationSupported())
                        myParameters.setVideoStabilization(false);
                }

                // Only the cached parameter object is changed here; the camera sees these values
                // when setCameraParameters runs below.
                if (cameraData.bestCaptureSize != null)
                    myParameters.setPictureSize(cameraData.bestCaptureSize.width, cameraData.bestCaptureSize.height);

                if (cameraData.bestPreviewSize != null) {
                    int w = cameraData.bestPreviewSize.width;
                    int h = cameraData.bestPreviewSize.height;
                    myParameters.setPreviewSize(w, h);
                    Trace.warn("cameraData.bestPreviewSize", w, h);
                    // The preview size is stored transposed: a 640x480 preview gives previewWidth
                    // 480 and previewHeight 640, matching the rotated display. A parent layout
                    // pass is requested so the view is resized to the new aspect.
                    previewHeight = w;
                    previewWidth = h;
                    if (getParent() != null)
                        getParent().requestLayout();
                } else
                    Trace.warn("CameraPreview.startCamera cameraData.bestPreviewSize == null");

                // Passing false only writes the rotation into myParameters, because
                // setCameraParameters applies everything right after.
                setGravityOrientation(this.gravityOrientation, false);

                // Goes through the helper so the fake front flash mode is never sent to the
                // camera.
                setCameraParameters(camera, myParameters);
            } else
                Trace.warn("CameraPreview startCamera", cameraIndex, "parameters == null");

            // The preview is attached and started here too, because surfaceCreated skips this
            // while camera is still null.
            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (Exception e) {
            Trace.error("CameraPreview.startCamera Failed to start camera", e);
        }
    }

    @Override
    public void layout()
    {
        // Re-runs the fit with the stored preview size, or with the parent size if none is known
        // yet.
        layout(previewWidth, previewHeight);
    }

    /**
     * Fits a w by h preview into the parent while keeping its aspect ratio. Sizes that are zero or
     * negative fall back to the parent's own size. The view is then measured and positioned with
     * View's four-argument layout, but only when the computed size differs from the current one.
     */
    private void layout(int w, int h) {
        if (w > 0 && h > 0) {
            previewWidth = w;
            previewHeight = h;
        }

        // Nothing happens until the view has a parent with a non-zero size.
        View parent = (View) getParent();
        if (parent != null) {
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            if (pw > 0 && ph > 0) {
                // Without a usable preview size, the view fills the parent and adopts the parent's
                // size as the preview size.
                if (w <= 0 || h <= 0) {
                    Trace.warn("CameraPreview.layout w <= 0 || h <= 0");
                    w = pw;
                    h = ph;
                    previewWidth = w;
                    previewHeight = h;
                }

                // The two aspect ratios decide which parent side limits the preview.
                float pRatio = ((float)pw) / ph;
                float cRatio = ((float)w) / h;

                if (pRatio <= 0 || cRatio <= 0) {
                    Trace.warn("CameraPreview DEFAULT LAYOUT");
                    defaultLayout();
                }
                else {
                    int ww;
                    int hh;
                    // Example: a parent of 1080x1920 (ratio 0.5625) and a preview of 480x640
                    // (ratio 0.75). The preview is relatively wider, so ww = 1080 and hh =
                    // round(1080 / 0.75) = 1440. A narrower preview instead takes the full parent
                    // height and a scaled width.
                    if (cRatio > pRatio) {
                        ww = pw;
                        hh = Math.round(pw / cRatio);
                    } else {
                        ww = Math.round(ph * cRatio);
                        hh = ph;
                    }

                    // Skipping an unchanged size avoids a new layout pass on every call.
                    if (ww != getWidth() || hh != getHeight()) {
                        int topMargin = Formatting.getInstance(getContext()).pixels(48f);
                        // The preview sits a fixed margin below the top, unless it would then run
                        // past the parent's bottom, in which case it is pushed up to end exactly
                        // at the bottom. It is always centred horizontally.
                        int top = hh + topMargin >= ph ? ph - hh : topMargin;
                        int left = (pw - ww) / 2;
                        int right = left + ww;
                        int bottom = top + hh;

                        // Measuring first gives the view its new size before it is placed at the
                        // computed rectangle.
                        Formatting.measureView(this, ww, hh);
                        layout(left, top, right, bottom);
                    }
                }
            }
        }
    }

    /**
     * Fallback that fills the whole parent when either aspect ratio is not positive.
     */
    private void defaultLayout() {
        Trace.warn("CameraPreview.defaultLayout()");
        View parent = (View)getParent();
        if (parent != null) {
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            layout(0, 0, pw, ph);
        }
    }

    /**
     * Call this function when the main view is paused. This will cease all camera usage.
     * This will not cause the camera to be restarted (call onResume()) for that.
     */
    public void onPause() {
        // Without an open camera the whole method is a no-op, and the file observers keep
        // watching.
        if (camera != null) {
            if (isRecording)
                stopRecording();

            camera.stopPreview();

            releaseCamera();
            // A capture still pending goes with the released camera.
            takingPictureInProgress = false;

            // Marks the view paused so a late picture callback does not restart the preview.
            paused = true;

            // Observers are stopped only here and restarted in onResume, so files closed while
            // paused are not turned into assets.
            if (fileObservers != null)
                for (FileObserver fileObserver : fileObservers)
                    fileObserver.stopWatching();
        }
    }

    /**
     * Reopens the camera if it was released, or restarts the preview on the camera still held; if
     * that restart throws, the camera is reopened from scratch.
     */
    public void onResume() {
        if (camera == null)
            startCamera(cameraIndex);
        else {
            try {
                camera.startPreview();
            } catch (Exception e) {
                Trace.error("CameraPreview.onResume failed", e);
                startCamera(cameraIndex);
            }
        }
        // Cleared even if opening failed, which allows picture callbacks to restart the preview
        // again.
        paused = false;

        if (fileObservers != null)
            for (FileObserver fileObserver : fileObservers)
                fileObserver.startWatching();
    }

    /**
     * Runs when the shutter fires and shows the flash overlay animation on the parent CameraView,
     * if the parent is one.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Timing.add(Timing.CAPTURE_PHOTO, "onShutter() start");
            ViewParent parent = getParent();
            if (parent instanceof CameraView) {
                CameraView pv = (CameraView)parent;
                pv.flashOverlay.flash();
            }
            Timing.add(Timing.CAPTURE_PHOTO, "onShutter() end");
        }
    };

    /**
     * Handles the JPEG bytes of a still capture. It reports success, restarts the preview, counts
     * the photo, shows a thumbnail and the folding animation, and then writes the bytes and
     * creates the asset on a new thread. The banner info object is shared between the animation
     * and that thread, which fills in assetToCompress later.
     */
    private Camera.PictureCallback takePictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            Timing.add(Timing.CAPTURE_PHOTO, "onPictureTaken() start");
            RestClient restClient = RestClient.getInstance(getContext());
            // Reported as soon as the data arrives, before the file is saved.
            restClient.postUpdatedSnap("success", 1, token);

            // Android stops the preview after a capture, so it is restarted for the next shot.
            // A capture that finishes while paused was already cleared by onPause.
            if (CameraPreview.this.camera != null && !paused) {
                CameraPreview.this.camera.startPreview();
                takingPictureInProgress = false;
            }
            Timing.add(Timing.CAPTURE_PHOTO, "onPictureTaken() previewStarted");

            final Variables variables = Variables.getInstance(getContext(), Variables.PREFERENCES_STORE);
            // Increments the stored photo counter by one, starting from 0 when the key is absent.
            int foldingCount = variables.getValue(FOLDING_COUNT, 0);
            variables.setValue(FOLDING_COUNT, ++foldingCount);

            final CameraView.CompressedBannerInfo compressedBannerInfo = new CameraView.CompressedBannerInfo();

            // Show the captured image to the user immediately as a thumbnail.
            compressedBannerInfo.originalSize = data.length;

            // Output file of type 1; it gets the same type number the thumbnail path and asset
            // creation below refer to.
            File file = FileUtils.getOutputMediaFile(getContext(), 1);
            // With no storage the photo can't be kept.
            if (file == null)
                return;
            // Thumbnail is updated from the in-memory bytes right away, before anything is written
            // to disk.
            if (MainView.instance != null)
                MainView.instance.cameraView.updateThumbnailData(data, file.getPath());
                       
            showFoldingAnimation(compressedBannerInfo);
 
            // Save the image in a background thread
            Timing.add(Timing.CAPTURE_PHOTO, "onPictureTaken() before AsyncTask");
            // Saving happens off the UI thread. The bytes go to a temporary file, then an asset is
            // created that links the temporary original with the output file and the last known
            // location.
            Runnable backgroundRunnable = new Runnable() {
                @Override
                public void run() {
                    Timing.add(Timing.CAPTURE_PHOTO, "onPictureTaken.AsyncTask start");
                    try {
                        Context context = getContext();
                        // Waits out the short folding animation plus 200 ms before writing, so
                        // disk work does not compete with the animation.
                        Thread.sleep(FoldingAnimation.timingShort[2] + 200);
                        Timing.add(Timing.CAPTURE_PHOTO, "onPictureTaken.AsyncTask after Thread.sleep");
                        File originalImage = FileUtils.getTempImageFile(context);
                        Trace.info("takePicture " + originalImage.getPath());
                        FileOutputStream fos = new FileOutputStream(originalImage);
                        try {
                            fos.write(data);
                        } finally {
                            fos.close();
                        }

                        AssetStore assetStore = AssetStore.getInstance(context);
                        // The facing flag comes from the field set in takePicture; a capture from
                        // the other camera started before this runs would overwrite it.
                        Asset asset = assetStore.create(false, captureFrontFacing, originalImage, file, LocationUtil.location);

                        // Written on this background thread into the same object the animation
                        // already received.
                        compressedBannerInfo.assetToCompress = asset;

                        AssetEventDispatcher eventDispatcher = AssetEventDispatcher.getInstance(context);
                        eventDispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.created));
                    } catch (Exception e) {
                        Trace.error("CameraPreview error", e);
                    }
                }
            };
            // A plain thread; exceptions inside are logged and the asset is then not created.
            Thread thread = new Thread(backgroundRunnable);
            thread.start();
            Timing.add(Timing.CAPTURE_PHOTO, "onPictureTaken() end");
        }
    };

    private boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void takePicture() {
        // Starts a still capture on the open camera. It first refreshes the reporting token, then
        // returns early if a capture is already running or there is no camera. Otherwise it
        // records the facing side, reports a pending attempt, lights the torch overlay for fake
        // front flash, and hands the three callbacks to the camera.
        RestClient restClient = RestClient.getInstance(getContext());
        CameraData cameraData = getCameraData();

        if (cameraData == null) {
            Trace.error("CameraPreview.takePicture CameraData is null cannot take picture");
            return;
        }

        // The token is refreshed before the in-progress check, so even an ignored tap counts as an
        // attempt for the token counter.
        updateReportingToken(false, cameraData.facingFront, false);

        // Ignores taps while a capture is outstanding, since the camera accepts only one
        // takePicture at a time.
        if (takingPictureInProgress || camera == null)
            return;
        Timing.add(Timing.CAPTURE_PHOTO, "takePicture() start");

        CameraData data = getCameraData();
        Timing.add(Timing.CAPTURE_PHOTO, "takePicture getCameraData");
        if (data != null)
            captureFrontFacing = data.facingFront;

        // Set before the camera call so a second tap during the call is rejected.
        takingPictureInProgress = true;
        restClient.postAttemptedSnap(cameraIndex, data, null, false, "pending", 0, token);

        // For fake front flash, the overlay torch is turned on before the shot to light the
        // subject; the cast assumes the parent is a CameraView.
        if (FLASH_MODE_FAKE_FRONT.equals(getFlashMode())) {
            CameraView parent = (CameraView)getParent();
            parent.flashOverlay.torch(true);
        }

        try {
            // Raw data is not requested (null), only the JPEG through takePictureCallback.
            camera.takePicture(shutterCallback, null, takePictureCallback);
        } catch (Exception e) {
            Trace.error("CameraPreview.takePicture error", e);
            restClient.postUpdatedSnap("error: " + e.toString(), 2, token);
            // Cleared on failure so the next tap can try again; this path reports with code 2.
            takingPictureInProgress = false;
        }
        Timing.add(Timing.CAPTURE_PHOTO, "takePicture() end");
    }

    /**
     * Reattaches and restarts the preview on a newly created surface; before the first startCamera
     * there is no camera and startCamera attaches it itself.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            Trace.warn("surfaceCreated camera == null");
            return;
        }
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Trace.error("Error setting camera preview: ", e);
        }
    }

    /**
     * Losing the surface releases the camera, so the next startCamera or onResume has to reopen
     * it.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null)
            releaseCamera();
    }

    /**
     * Stops the preview and starts it again on the changed surface. The restart is skipped while a
     * media recorder exists, because the recorder was given the preview surface.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Make sure to stop the preview before resizing or reformatting it.

        if (this.holder.getSurface() == null){
            // preview surface does not exist
            Trace.warn("CameraPreview.surfaceChanged holder.getSurface() == null");
            return;
        }

        if (camera == null) {
            Trace.warn("CameraPreview.surfaceChanged camera == null");
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e){
            Trace.warn( "Error stopping camera preview: ", e);
        }

        // start preview with new settings
        try {
            // Checks mediaRecorder, not isRecording, so a recorder that is prepared but not yet
            // started also blocks the restart.
            if (null == mediaRecorder) {
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();
            }
        } catch (Exception e){
            Trace.error( "Error starting camera preview: ", e);
        }
    }

    /**
     * Returns the mode stored in the cached parameters, which can be fake-front. Without a camera,
     * or if reading throws, it reports "off".
     */
    @Override
    public String getFlashMode() {
        if( camera != null) {
            try {
                return getCameraData().parameters.getFlashMode();
            } catch (Exception e) {
                Trace.error("CameraPreview.getFlashMode", e);
            }
        }
        return Camera.Parameters.FLASH_MODE_OFF;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Moves to the next flash mode in the camera's list, wrapping around, applies it, and returns
     * it. An unknown current mode only returns "off", without changing the camera.
     */
    public String toggleFlash() {
        CameraData data = getCameraData();
        if (data != null && data.flashModes != null) {
            String s = getFlashMode();
            // The current mode is looked up in the list to find its position; -1 means it is not
            // in the list.
            int index = data.flashModes.indexOf(s);
            if (index == -1) {
                Trace.warn("toggleFlash() flash is in an unknown state");
                s = Camera.Parameters.FLASH_MODE_OFF;
            } else {
                // Example with [off, fake-front]: off is at index 0, ++index gives 1, and 1 % 2
                // selects fake-front. From fake-front, 2 % 2 wraps back to off.
                s = data.flashModes.get(++index % data.flashModes.size());
                try {
                    WrappedCamera.Parameters parameters = getCameraData().parameters;
                    parameters.setFlashMode(s);
                    setCameraParameters(camera, parameters);
                } catch (Exception e) {
                    Trace.error("CameraPreview.toggleFlash", e);
                }
            }
            return s;
        }

        return Camera.Parameters.FLASH_MODE_OFF;
    }

    /**
     * Switches to the next camera index, wrapping to 0. It is blocked while recording and before
     * Gingerbread. With a single camera, (0 + 1) % 1 = 0 equals the current index, so nothing is
     * restarted.
     */
    @Override
    public void flipCamera() {
        if (!isRecording && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int newCameraIndex = (cameraIndex + 1) % numberOfCameras;
            if (cameraIndex != newCameraIndex)
                startCamera(newCameraIndex);                   
        }
    }

    /**
     * Clamps a coordinate into -1000..1000, the range the camera accepts for focus and metering
     * areas.
     */
    private int bound(int n) {
        if (n < -1000)
            n = -1000;
        else if (n > 1000)
            n = 1000;
        return n;
    }

    /**
     * Focuses and meters on a touched point. It cancels any running autofocus, moves the reticle,
     * converts view coordinates to the camera's -1000..1000 space and rotates them to the sensor.
     * It then builds a clamped square around the point, applies it as focus and metering area in
     * auto mode, and starts autofocus, whose result is passed to the reticle.
     */
    @Override
    public void setFocusArea(float xpos, float ypos) {
        if (null == camera) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return;

        try {
            if (camera != null) {
                CameraData d = getCameraData();
                WrappedCamera.Parameters parms = d.parameters;
                camera.cancelAutoFocus();

                ViewParent parent = getParent();
                if (parent instanceof CameraView) {
                    CameraView cv = (CameraView) parent;
                    final FocusReticle reticle = cv.reticle;
                    // The reticle lives in the parent's coordinates, so the view's offset is added
                    // to the touch position.
                    int x = (int)xpos + getLeft();
                    int y = (int)ypos + getTop();
                    reticle.onFocusPosition(x, y);
                }

                int width = getWidth();
                int height = getHeight();

                if( width < 0 || height < 0 ) {
                    Trace.warn("CameraPreview.setFocusArea w < 0 || h < 0 returning");
                }

                // the focus rectangle is specified in the camera coordinate system, -1000 -> 1000.
                int finalx = (int)(2000f * xpos / width - 1000f);
                // Example: width 1080 and xpos 540 give 2000 * 540 / 1080 - 1000 = 0, the centre;
                // xpos 0 gives -1000 and xpos 1080 gives 1000.
                int finaly = (int)(2000f * ypos / height - 1000f);

                if (d.info != null) {
                    // rotate the view coordinates into the sensor's orientation
                    int orientation = d.info.orientation;
                    // For a sensor at 90 degrees, (x, y) becomes (y, -x); for example, a view
                    // point (500, 0) maps to (0, -500). 180 negates both values and 270 maps (x,
                    // y) to (-y, x).
                    if (orientation == 90) {
                        int tmp = finalx;
                        finalx = finaly;
                        finaly = -tmp;
                    } else if (orientation == 180) {
                        finalx = -finalx;
                        finaly = -finaly;
                    } else if (orientation == 270) {
                        int tmp = finalx;
                        finalx = -finaly;
                        finaly = tmp;
                    }
                }

                int radiusInPixels = Formatting.getInstance(getContext()).pixels(35f);
                // The 35-unit touch radius in pixels is scaled into camera units per axis. For
                // example, a radius of 105 px on a 1080 px wide view gives 105 * 2000 / 1080 = 194
                // units, so the square is about 388 units wide before clamping.
                int rectSizeX = radiusInPixels * 2000 / width;
                int rectSizeY = radiusInPixels * 2000 / height;
                int left = bound(finalx - rectSizeX);
                int right = bound(finalx + rectSizeX);
                int top = bound(finaly - rectSizeY);
                int bottom = bound(finaly + rectSizeY);
                Rect targetFocusRect = new Rect(left, top, right, bottom);

                // Areas are set only if the camera reports support for at least one of each kind.
                int handlePreviewMetering = parms.getMaxNumMeteringAreas();
                int handlePreviewFocus = parms.getMaxNumFocusAreas();

                List<String> supportedFocusModes = parms.getSupportedFocusModes();

                String[] desiredModes = {
                        Camera.Parameters.FOCUS_MODE_AUTO
                };


                // Takes the first supported mode from the list; if auto is unsupported, the focus
                // mode is left unchanged.
                for (String desired : desiredModes) {
                    if (supportedFocusModes.contains(desired)) {
                        parms.setFocusMode(desired);
                        break;
                    }
                }

                List<Camera.Area> focusList = new ArrayList<>();
                // A single area with the maximum weight of 1000 is used for both focus and
                // metering.
                Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
                focusList.add(focusArea);

                if (handlePreviewFocus > 0) {
                    parms.setFocusAreas(focusList);
                }

                if (handlePreviewMetering > 0) {
                    parms.setMeteringAreas(focusList);
                }

                // Parameters must be applied before autoFocus so the new areas and mode are in
                // effect for the scan.
                setCameraParameters(camera, parms);
                // The callback reports success or failure to the reticle on the parent, if the
                // parent is a CameraView.
                camera.autoFocus(new Camera.AutoFocusCallback()
                {
                    @Override
                    public void onAutoFocus(boolean b, Camera mycam)
                    {
                        ViewParent parent = getParent();
                        if (parent instanceof CameraView) {
                            CameraView cv = (CameraView)parent;
                            final FocusReticle reticle = cv.reticle;
                            reticle.onFocus(b);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Trace.warn("Autofocus failed", e);
        }
    }

    /**
     * Applies parameters without ever passing the fake front flash mode to the camera. It
     * temporarily sets the flash to off, applies, and restores fake-front in the same object, so
     * getFlashMode still reports fake-front afterwards.
     */
    private static void setCameraParameters(WrappedCamera camera, WrappedCamera.Parameters parms) {
        // the fake front flash mode is not known to the camera, so hide it while applying
        boolean fakeFront = FLASH_MODE_FAKE_FRONT.equals(parms.getFlashMode());
        if (fakeFront)
            parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        // Any exception from the camera propagates to the caller, and in that case the fake mode
        // is not restored.
        camera.setParameters(parms);

        if (fakeFront)
            parms.setFlashMode(FLASH_MODE_FAKE_FRONT);
    }

    /**
     * Frees the recorder and hands the camera back to this process. It runs after failed
     * preparation, a failed start, and a stop. Exceptions are logged, and mediaRecorder stays
     * non-null if reset or release throws.
     */
    public void releaseMediaRecorder(){
        try {
            if (mediaRecorder != null) {
                mediaRecorder.reset();   // clear recorder configuration
                mediaRecorder.release(); // release the recorder object
                mediaRecorder = null;
                // Re-locks the camera, which prepareVideoRecorder unlocked for the recorder.
                if( camera != null )
                    camera.lock();           // lock camera for later use
            }
        } catch (Exception e) {
            Trace.error("CameraPreview.releaseMediaRecorder exception", e);
        }
    }

    /**
     * Releases the hardware camera and clears the field, which is what all camera != null guards
     * test.
     */
    public void releaseCamera(){
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private static Uri getOutputMediaFileUri(Context context, int type){
        return Uri.fromFile(FileUtils.getOutputMediaFile(context, type));
    }

    /**
     * Prepares and starts a recording. On success it lights the fake front torch if selected and
     * records the start time. If the start throws, the recorder is released and the whole sequence
     * is tried once more with isRetry true. If that fails too, only the preview is restarted.
     * Returns whether recording began.
     */
    public boolean startRecording(boolean isRetry) {
        Timing.add(Timing.CAPTURE_VIDEO, "startRecording start");
        RestClient restClient = RestClient.getInstance(getContext());

        boolean success = false;
        // Preparation stops the preview and unlocks the camera, so every failure path below has to
        // release the recorder and restart the preview.
        boolean recorderPrepared = prepareVideoRecorder(isRetry);
        if (recorderPrepared) {
            try {
                if (FLASH_MODE_FAKE_FRONT.equals(getFlashMode())) {
                    CameraView parent = (CameraView) getParent();
                    parent.flashOverlay.torch(true);
                }

                // Recording begins here; isRecording is set only after this call returns.
                mediaRecorder.start();

                recordStartTime = Formatting.getTime();
                isRecording = true;
                recordEndTime = 0;
                Timing.add(Timing.CAPTURE_VIDEO, "end");
                restClient.postUpdatedSnap("video recorder started", 8, token);
                success = true;
            } catch (Exception e) {
                Trace.error("CameraPreview.startRecording error", e);
                restClient.postUpdatedSnap("error starting recording: " + e.toString(), 9, token);
                // Releasing re-locks the camera before the retry prepares a new recorder on it.
                releaseMediaRecorder();
                if (!isRetry)
                    success = startRecording(true);
                else if (camera != null)
                    camera.startPreview();
            }
        } else {
            // prepareVideoRecorder can return false with a recorder already built, so it is
            // released here, and the preview it may have stopped is started again.
            releaseMediaRecorder();
            if (camera != null)
                camera.startPreview();
        }
        return success;
    }

    /**
     * Stops a running recording and reopens the camera for preview. The stop is reported, and a
     * failing stop is logged but still followed by release. After release the camera is re-locked
     * and recordEndTime is set. startCamera then fully reopens the camera, and finally the torch
     * overlay is switched off. When nothing is recording, it only logs.
     */
    public void stopRecording() {
        Timing.add(Timing.STOP_VIDEO, "stopRecording start");
                
        if (!isRecording)
            Trace.warn("CameraPreview.stopRecording !isRecording -- do nothing");
        else {
            RestClient restClient = RestClient.getInstance(getContext());
            restClient.postUpdatedSnap("about to stop recording",  10, token);
            CameraData data = getCameraData();
            if (data != null)
                captureFrontFacing = data.facingFront;
            try {
                // The output file is closed by this stop; the directory observer then sees the
                // close and creates the asset.
                mediaRecorder.stop();
                restClient.postUpdatedSnap("stopped recording", 11, token);
            } catch (Exception e) {
                Trace.error("CameraPreview.stopRecording error MediaRecorder.stop()", e);
                restClient.postUpdatedSnap("error stopping recording: " + e.toString(), 12, token);
            }

            try {
                // isRecording is cleared after the release; if release or lock throws, isRecording
                // stays true.
                releaseMediaRecorder();
                camera.lock();

                recordEndTime = Formatting.getTime();

                isRecording = false;

                // Reopening also reapplies the parameters and rotation, because recording blocked
                // rotation changes.
                startCamera( cameraIndex );
            } catch (Exception e) {
                Trace.error("CameraPreview.stopRecording error", e);
            }
            // The cast assumes the parent is a CameraView.
            ViewParent parent = getParent();
            CameraView p = (CameraView)parent;
            p.flashOverlay.torch(false);
            Timing.add(Timing.STOP_VIDEO, "stopRecording end");
        }
    }

    /**
     * Milliseconds (as returned by Formatting.getTime) since recording started, or 0 when not
     * recording.
     */
    public long getRecordingDuration() {
        if (recordStartTime == 0 || !isRecording)
            return 0;
        long end = Formatting.getTime();
        return end - recordStartTime;
    }

    /**
     * Chooses the token attached to reports. A counter is stored per combination of OS release,
     * video, front and retry. A fresh 5-character token is issued only for the first two attempts
     * of each combination, or when the LOG_SNAP_ATTEMPTS setting is on; otherwise the token is
     * null. For example, counts 0 and 1 get a token and count 2 does not.
     */
    private void updateReportingToken(boolean video, boolean front, boolean isRetry) {
        String kind = "token_" + Build.VERSION.RELEASE +
                 "_" + Boolean.toString(video) +
                 "_" + Boolean.toString(front) +
                 "_" + Boolean.toString(isRetry);
        Variables variables = Variables.getInstance(getContext(), Variables.PREFERENCES_STORE);
        // The stored count is incremented before the decision, so the third attempt reads 2 and
        // gets no token.
        int count = variables.getValue(kind, 0);
        variables.setValue(kind, count + 1);
        if (count < 2 || Settings.LOG_SNAP_ATTEMPTS.get(getContext()))
            token = UUID.randomUUID().toString().substring(0, 5);
        else
            token = null;
    }


    /**
     * Builds and configures a MediaRecorder in the order MediaRecorder requires: it attaches the
     * unlocked camera, sets the sources, applies a profile, sets the output file and preview
     * surface, sets the orientation hint, and prepares. Each step reports a numbered status. Any
     * failure returns false, and only the prepare step releases the recorder itself, so the caller
     * releases it on the other failures.
     */
    public boolean prepareVideoRecorder(boolean isRetry) {
        Timing.add(Timing.CAPTURE_VIDEO, "prep0");
        RestClient restClient = RestClient.getInstance(getContext());
        // Calls getCameraData without a null check, so a missing cache entry throws here.
        updateReportingToken(true, getCameraData().facingFront, isRetry);

        restClient.postAttemptedSnap(cameraIndex, getCameraData(), null, true, "preparing", 0, token);

        // Returns before a recorder is built when there is no camera.
        if (camera == null)
            return false;

        // The field is assigned immediately, so surfaceChanged stops restarting the preview from
        // this point on.
        mediaRecorder = WrappedMediaRecorder.build();
        CamcorderProfile profile = null;
        // Below Honeycomb only the default camera's profiles are used, QUALITY_HIGH and then
        // QUALITY_LOW. If both fail, profile stays null and this returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            try {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
            catch(Exception e) {
                // fall back to the low quality profile
                try {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
                }
                catch(Exception ee) {
                }
            }
        }
        else {
            try {
                // Two device models checked through DeviceList get a fixed profile. Every other
                // device takes the first profile in the list that this camera index reports.
                if (DeviceList.checkModel(getContext(), DeviceList.SamsungS3) && getCameraData().facingFront)
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                else if (!DeviceList.checkModel(getContext(), DeviceList.SamsungS2))
                {
                    int[] qualities = new int[] {
                            CamcorderProfile.QUALITY_1080P,
                            CamcorderProfile.QUALITY_HIGH,
                            CamcorderProfile.QUALITY_720P,
                            CamcorderProfile.QUALITY_480P,
                            CamcorderProfile.QUALITY_CIF,
                            CamcorderProfile.QUALITY_QVGA,
                            CamcorderProfile.QUALITY_QCIF,
                            CamcorderProfile.QUALITY_LOW
                    };

                    // Stops at the first quality present, so 1080P is preferred, and QUALITY_LOW
                    // is the last resort.
                    for(int i: qualities) {
                        if (CamcorderProfile.hasProfile(cameraIndex, i)) {
                            profile = CamcorderProfile.get(cameraIndex, i);
                            break;
                        }
                    }
                }
                else {
                    if (getCameraData().facingFront)
                        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
                    else
                        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                }
            }
            catch (Exception e) {
                Trace.error("CamerPreview prepareVideoRecorder get CamcorderProfile failed", e);
                restClient.postUpdatedSnap("error getting camcorder profile: " + e.toString(), 1, token);
                return false;
            }
        }

        // No usable profile means no recording.
        if( null == profile )
            return false;

        restClient.postAttemptedSnap(cameraIndex, getCameraData(), profile, true, "acquired camera profile", 1, token);
        Timing.add(Timing.CAPTURE_VIDEO, "prep1");

        try {
            // Step 1: Unlock and set camera to MediaRecorder
            camera.stopPreview();
            // The camera has to be unlocked before the recorder can take it; releaseMediaRecorder
            // locks it again.
            camera.unlock();
            mediaRecorder.setCamera(camera);
        }
        catch (Exception e) {
            Trace.error("CamerPreview prepareVideoRecorder step 1 failed", e);
            restClient.postUpdatedSnap("error unlocking camera: " + e.toString(), 2, token);
            return false;
        }
        Timing.add(Timing.CAPTURE_VIDEO, "prep2");


        try {
            // Step 2: Set sources
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            // Sources must be set before setProfile, which configures the output format and
            // encoders that depend on them.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Trace.warn("MediaRecorder info: " + what + " " + extra);

                }
            });
        }
        catch (Exception e) {
            Trace.error("CamerPreview prepareVideoRecorder step 2 failed", e);
            restClient.postUpdatedSnap("error setting sources: " + e.toString(), 3, token);
            return false;
        }
        Timing.add(Timing.CAPTURE_VIDEO, "prep3");

        if (profile != null) {
            try {
                // Step 3: Set a CamcorderProfile
                mediaRecorder.setProfile(profile);
                // Stored transposed, like the preview size: a 1920x1080 profile gives videoWidth
                // 1080 and videoHeight 1920.
                videoHeight = profile.videoFrameWidth;
                videoWidth = profile.videoFrameHeight;
            }
            catch (Exception e) {
                Trace.error("CamerPreview prepareVideoRecorder step 3 failed", e);
                restClient.postUpdatedSnap("error setting profile: " + e.toString(), 4, token);
                return false;
            }
        }
        Timing.add(Timing.CAPTURE_VIDEO, "prep4");

        try {
            // Step 4: Set output file
            File file = FileUtils.getOutputMediaFile(getContext(), 2);


            if (file == null) {
                Trace.error("CameraPreview.prepareVideoRecorder() file == null exiting");
                return false;
            }

            // The file name is whitelisted so the directory observer later recognizes this
            // recording as one started here.
            mediaRecorder.setOutputFile(file.toString());
            String lastSegment = FileUtils.getLastPathSegment(file.getPath());
            incomingVideoWhitelist.add(lastSegment.toLowerCase());

            // Step 5: Set the preview output
            mediaRecorder.setPreviewDisplay(getHolder().getSurface());

            // The hint uses the same formula as setGravityOrientation. For example, a back sensor
            // at 90 with the device at 90 gives (90 - 90 + 360) % 360 = 0, and a front sensor at
            // 270 with the device at 90 gives (270 + 90) % 360 = 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                int orientation = 90;
                CameraData data = getCameraData();
                if (data.info != null)
                    orientation = data.info.orientation;
                int rotation = 0;
                if (data.facingFront) {
                    rotation = (orientation + gravityOrientation) % 360;
                } else { // back-facing
                    rotation = (orientation - gravityOrientation + 360) % 360;
                }
                mediaRecorder.setOrientationHint(rotation);
            }
        } catch (Exception e) {
            Trace.error("CamerPreview prepareVideoRecorder step 4 failed", e);
            restClient.postUpdatedSnap("error setting output file: " + e.toString(), 5, token);
            return false;
        }
        Timing.add(Timing.CAPTURE_VIDEO, "prep5");

        // Prepare is the last step; on success the recorder is ready for start in startRecording.
        try {
            // Step 6: Prepare configured MediaRecorder
            mediaRecorder.prepare();
            if( profile != null )
                Trace.warn("cp.videoFrameHeight, width", profile.videoFrameHeight, profile.videoFrameWidth);
        } catch (Exception e) {
            Trace.error("CamerPreview prepareVideoRecorder step 5 failed", e);
            restClient.postUpdatedSnap("error preparing mediarecorder: " + e.toString(), 6, token);
            releaseMediaRecorder();
            return false;
        }

        restClient.postUpdatedSnap("video recorder prepared", 7, token);

        Timing.add(Timing.CAPTURE_VIDEO,"prepEnd");
        return true;
    }

    /**
     * Stores the device rotation and, unless recording or cameraless, computes the still rotation
     * for the current camera. It writes the rotation into the cached parameters and applies them
     * only when setParameters is true. The stored value is still used later by
     * prepareVideoRecorder even when the rotation step is skipped.
     */
    public void setGravityOrientation(int orientation, boolean setParameters) {
        this.gravityOrientation = orientation;
        // don't modify camera orientation while recording video
        if( !isRecording && null != camera ) {
            try {
                CameraData cameraData = getCameraData();
                WrappedCamera.Parameters myParameters = cameraData.parameters;
                if( myParameters != null ) {
                    int cameraOrientation = 90;
                    if (cameraData.info != null)
                        cameraOrientation = cameraData.info.orientation;
                    int rotation = 0;
                    // Front cameras add the device rotation and back cameras subtract it. For
                    // example, a front sensor at 270 with the device at 180 gives 90, and a back
                    // sensor at 90 with the device at 270 gives (90 - 270 + 360) % 360 = 180.
                    if( cameraData.facingFront ) {
                    	rotation = (cameraOrientation + gravityOrientation) % 360;
                    }
                    else { // back-facing
                    	rotation = (cameraOrientation - gravityOrientation + 360 ) % 360;
                    }
                    this.exifRotation = rotation;
                    myParameters.setRotation(rotation);

                    // startCamera passes false because it applies the parameters itself right
                    // afterwards.
                    if (setParameters)
                        setCameraParameters(camera, myParameters);
                }
            } catch (Exception e) {
                Trace.error("setGravityOrientation failed", e);
            }
        }
    }

    /**
     * Turns pinch gestures into camera zoom steps and applies each change immediately.
     */
    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Current zoom level, kept in the listener across gestures and always clamped to
         * 0..maxZoom.
         */
        int myScale = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean result = false;
            if (camera != null) {
                CameraData data = getCameraData();
                WrappedCamera.Parameters param = data.parameters;

                int maxScale = param.getMaxZoom();

                float factor = detector.getScaleFactor();
                Trace.warn(factor + " " + maxScale);

                // The change is half the relative scale times the zoom range. For example, a
                // factor of 1.2 with maxZoom 30 gives dScale 0.1 and a step of 3.
                double dScale = (factor - 1) / 2;
                int scaleMod = (int) (maxScale * dScale);

                // small gestures still move the zoom by one step
                final float epsilon = .02f;
                // Small movements that truncate to 0 still move one step once they pass 0.02. A
                // factor of 1.06 gives dScale 0.03 and a step of 1, while 1.02 gives 0.01 and no
                // step.
                if (scaleMod == 0) {
                    if (dScale > epsilon)
                        scaleMod = 1;
                    else if (dScale < -epsilon)
                        scaleMod = -1;
                }

                // The new level is clamped so it never goes below 0 or above the camera's maximum.
                myScale += scaleMod;

                if (myScale > maxScale)
                    myScale = maxScale;
                else if (myScale < 0)
                    myScale = 0;

                // The zoom is written into the cached parameters and applied through the helper
                // that hides fake-front.
                param.setZoom(myScale);
                setCameraParameters(camera, param);
                result = true;
            }

            return result;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
    /**
     * Both detectors are created in the constructor and fed by the touch listener.
     */
    ScaleGestureDetector scaleGestureDetector;
    GestureDetector clickGestureDetector;

    /**
     * Forwards to the parent CameraView; the animation is silently skipped if the parent is any
     * other view.
     */
    private void showFoldingAnimation(CameraView.CompressedBannerInfo compressedBannerInfo) {
        ViewParent parent = getParent();
        if (parent instanceof CameraView) {
            CameraView cv = (CameraView)parent;
            cv.showFoldingAnimation(compressedBannerInfo);
        }
    }

    /**
     * Taps on the preview: a single tap focuses at the touch point, and a double tap flips the
     * camera when the parent allows it.
     */
    private class ClickGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The coordinates are relative to this view, which is the space setFocusArea expects.
            float x, y;
            x = e.getX();
            y = e.getY();
            setFocusArea(x, y);
            return true;
        }

        /**
         * The first tap of a double tap has already triggered onSingleTapUp, so a flip follows a
         * focus request.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ViewParent parent = getParent();
            if (parent instanceof CameraView) {
                CameraView cv = (CameraView)parent;
                if (cv.canFlipCamera) {
                    flipCamera();
                    cv.updateButtons();
                }
            }
            return true;
        }
    }

    /**
     * Watches one storage directory and creates an asset for each whitelisted .mp4 recording once
     * it is closed. The work runs on the UI thread through MainActivity.
     */
    private class VideoFileObserver extends FileObserver {
        private Set<String> incomingFilenames = new HashSet<>();
        /**
         * Directory this observer watches, joined with the event's file name to build the full
         * path.
         */
        private String mediaDirectoryPath;

        public VideoFileObserver(String path, int mask) {
            super(path, mask);
            mediaDirectoryPath = path;
        }
        @Override
        public void onEvent(int event, final String filename) {

            // Without a live activity there is no UI thread to post to, so the event is dropped.
            if (MainActivity.instance == null) {
                Trace.error("VideoFileObserver failed MainActivity.instance == null");
                return;
            }

            // The event is only logged here, after the handling has been posted; the handling
            // itself runs on the UI thread.
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only names ending in lower-case .mp4 are considered, while whitelist
                    // matching is case-insensitive.
                    if (filename != null && filename.endsWith(".mp4")) {
                        String lowerFileName = FileUtils.getLastPathSegment(filename).toLowerCase();
                        // Removing the name on a match means later events for the same file are
                        // ignored.
                        if (incomingVideoWhitelist.remove(lowerFileName)) {
                            RestClient restClient = RestClient.getInstance(getContext());
                            restClient.postUpdatedSnap("success", 13, token);
                            String path = mediaDirectoryPath + File.separator + filename;
                            AssetStore store = AssetStore.getInstance(getContext());
                            // A path that already has an asset is not created twice.
                            Asset existingAsset = store.getByPath(path);

                            if (existingAsset != null) {
                                Trace.info("fileObserver File already has asset data will not create: " + path);
                            } else {
                                // didn't find it, create
                                File newFile = new File(path);
                                // Files under 1024 bytes are treated as failed recordings and
                                // deleted rather than stored.
                                if (newFile.exists() && newFile.length() >= 1024) {
                                    Asset asset = AssetStore.getInstance(getContext()).create(true, captureFrontFacing, newFile, null, LocationUtil.location);
                                    Timing.add(Timing.STOP_VIDEO, "asset created");
                                    AssetEventDispatcher eventDispatcher = AssetEventDispatcher.getInstance(getContext());
                                    eventDispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.created));
                                    Timing.add(Timing.STOP_VIDEO,"end");

                                    CameraView.CompressedBannerInfo compressedBannerInfo = new CameraView.CompressedBannerInfo();
                                    compressedBannerInfo.originalSize = asset.originalFileSize;
                                    compressedBannerInfo.assetToCompress = asset;
                                    showFoldingAnimation(compressedBannerInfo);
                                } else {
                                    // Logs the size; for a missing file File.length() returns 0.
                                    Trace.warn("CameraPreview will not create asset. The file is basically empty - deleting", newFile.length());
                                    if (newFile.exists())
                                        newFile.delete();
                                }
                            }
                        }
                    } else
                        Trace.info("fileObserver file isn't video: " + filename);
                }
            });
            Trace.debug("FileObserver " + event + " : " + filename);
        }
    }
}
