/*
 * Runs the camera screen as a ViewGroup that builds its preview, overlays and controls in the
 * constructor and places them by hand in onLayout. Taps on the controls go to the preview (a
 * CameraInterface), and most handlers do nothing while it is recording. The isVideo flag is shared
 * state: the tabs toggle it, and onCaptureButton and updateButtons read it to pick between photo
 * and video behaviour, which updateButtons then applies to visibility and icons. Asset events keep
 * the gallery thumbnail and badge current. After a capture, showFoldingAnimation leads into
 * showCompressedBanner, and the host must forward onPause and onResume so the preview and sensor
 * handlers start and stop.
 */
package com.jalvonix.cloudcam.camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.SimpleHandler;
import com.jalvonix.cloudcam.Thumbnailer;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.settings.Settings;
import com.jalvonix.cloudcam.splash.SimpleSplashView;
import com.jalvonix.cloudcam.timing.Timing;
import com.jalvonix.cloudcam.ui.AssetBadge;
import com.jalvonix.cloudcam.ui.RotateImageView;
import com.jalvonix.cloudcam.ui.RoundedTextView;
import com.jalvonix.cloudcam.ui.TextTabs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Children draw in the order of the addView calls: the preview and reticle at the bottom, then the
 * bars and controls, the flash overlay, the capture button, the bubbles and the folding animation.
 * The splash view is added later, on demand, so it draws above all of them.
 */
public class CameraView extends ViewGroup implements AssetEventListener {
	/**
	 * Measured in dp and converted with Formatting.pixels both in onLayout and when thumbnails are
	 * loaded, so the bitmap matches its slot.
	 */
	public static final int THUMBNAIL_SIZE_DP = 40;
	public static final int THUMBNAIL_CORNER_DP = 4;

	/**
	 * False means photo mode (tab 0) and true means video mode (tab 1); only the tab click changes
	 * it, and never while recording.
	 */
	private boolean isVideo = false;
	
  Set<Asset> recentlySnappedAssets = new HashSet<Asset>();
	/**
	 * Set once in the constructor, and true only on Gingerbread or later with at least two
	 * cameras.
	 */
	public boolean canFlipCamera = false;
	private View topBackground,bottomBackground;
	public CameraInterface preview;
	public RotateImageView imagePreview;
	private AssetBadge assetBadge;
	private TextView textBanner;
	private ImageView flashButton;
	private TextView flashText;
	private VideoCounter videoCounter;
	private RotateImageView flipButton;
	private TextTabs tabs;
	public SimpleSplashView splashView;
	public FlashOverlay flashOverlay;
	private RotateImageView captureButton;
	private RoundedTextView takePhotoBubble;
	private RoundedTextView compressedPhotoBubble;
	private FoldingAnimation foldingAnimation;
	private OrientationHandler orientationHandler;
	/**
	 * Holds the last orientation in degrees passed to setCameraOrientation, which uses it to
	 * choose the shorter direction for rotation animations.
	 */
	private int cameraOrientation = 0;
	private DirectionHandler directionHandler;
	public FocusReticle reticle;
	/**
	 * Holds the asset currently in the thumbnail; the error branch of onAssetEvent compares
	 * against it by identity.
	 */
	public Asset asset;
	/**
	 * Adds 10dp of padding around small buttons to enlarge their touch area; onLayout grows their
	 * bounds by the same amount so the visible image stays in place.
	 */
	private int clickPadding;


	/**
	 * Returns 0 when there is no preview.
	 */
	public long getRecordingDuration() {
		return preview==null?0:preview.getRecordingDuration();
	}
	
	public CameraView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		
		Formatting formatting = Formatting.getInstance(context);
		
		clickPadding = formatting.pixels(10);

		// Added first so the camera image draws beneath every other child.
		preview = new CameraPreview(context);
		addView((View)preview);

		reticle = new FocusReticle(context);
		addView(reticle);
				
		topBackground = new View(context);
		topBackground.setBackgroundColor(0xaa000000);
		addView(topBackground);
		
		bottomBackground = new View(context);
		bottomBackground.setBackgroundColor(0xaa000000);
		addView(bottomBackground);
		
		imagePreview = new RotateImageView(context);
		imagePreview.setImageResource(R.drawable.app_icon);
		imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imagePreview.setPadding(clickPadding,clickPadding,clickPadding,clickPadding);
		addView(imagePreview);
		// Tapping the thumbnail logs the tap and opens page 0 of MainView; it is ignored while
		// recording so the user cannot page away mid-recording.
		imagePreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preview!=null && preview.isRecording()) {
					return;
				}
				
				// show the photo tab
				RestClient.getInstance(getContext()).postLog(null,"tabbar/photos","location","capture");
				if (MainView.instance != null) {
					MainView.instance.showPage(0,false);
				}
			}
		});
		imagePreview.setContentDescription("Camera Image Preview");
		
		// The badge sits on the thumbnail's corner, and refreshAssetBadge shows or hides it from
		// NativeAssetStore.getBadgeState.
		assetBadge = new AssetBadge(context, 2);
		refreshAssetBadge();
		addView(assetBadge);

		// Starts hidden; showCompressedBanner replaces this text before making it visible.
		textBanner = new TextView(context);
		textBanner.setText("Compressed to 0.06MB");
		textBanner.setTextSize(16);
		textBanner.setTextColor(Color.WHITE);
		textBanner.setBackgroundColor((int)3845633224L);
		textBanner.setGravity(Gravity.CENTER);
		textBanner.setVisibility(View.GONE);
		addView(textBanner);

		// flashButton and flashText share this listener, so tapping either toggles the flash;
		// updateButtons then refreshes the icon and label.
		OnClickListener flashClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preview==null || preview.isRecording()) {
					return;
				}
				preview.toggleFlash();
				updateButtons();
			}
		};

		flashButton = new ImageView(context);
		flashButton.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
		addView(flashButton);
		flashButton.setOnClickListener(flashClickListener);
		flashButton.setContentDescription("Camera Flash Button");

		flashText = new TextView(context);
		flashText.setTextColor(Color.WHITE);
		flashText.setTextSize(18);
		flashText.setTypeface(formatting.light);
		addView(flashText);
		flashText.setOnClickListener(flashClickListener);

		videoCounter = new VideoCounter(context);
		addView(videoCounter);
		
		flipButton = new RotateImageView(context);
		flipButton.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
		addView(flipButton);
		// Camera.getNumberOfCameras exists only from Gingerbread on; older devices, and devices
		// with one camera, get a blank image and no listener, so taps on the flip button do
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {						
			canFlipCamera = Camera.getNumberOfCameras() >= 2;
			if (canFlipCamera) {
				flipButton.setImageResource(R.drawable.bt_camera_flip);
				flipButton.setContentDescription("Camera Flip Button");
				flipButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (preview==null || preview.isRecording()) {
							return;
						}
						preview.flipCamera();
						updateButtons();
					}
				});
			} else {
				flipButton.setImageResource(R.drawable.blank);
			}
		} else {
			flipButton.setImageResource(R.drawable.blank);
		}

		tabs = new TextTabs(context);
		
		ArrayList<String> tabLabels = new ArrayList<String>();
		tabLabels.add(getContext().getString(R.string.camera_photo_tab));
		tabLabels.add(getContext().getString(R.string.camera_video_tab));
		
		tabs.setTabs(tabLabels);
		
		// Photo is selected at first, matching the initial isVideo value of false.
		tabs.setSelection(0, true);
		addView(tabs);
		tabs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preview==null) {
					return;
				}
				if (preview.isRecording()) {
					return;
				}
				
				// Flips the mode, selects tab 0 for photo or tab 1 for video, then lets
				// updateButtons swap the capture icon and the counter.
				isVideo = !isVideo;
				tabs.setSelection(!isVideo ? 0 : 1, false);
				updateButtons();
			}
		});
		tabs.setContentDescription("Camera Video Select");
		
		flashOverlay = new FlashOverlay(context);
		addView(flashOverlay);

		captureButton = new RotateImageView(context);
		captureButton.setImageResource(R.drawable.tab_capture_active);
		addView(captureButton);
		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCaptureButton();
			}
		});
		captureButton.setContentDescription("Camera Capture Button");

    // This teaser sits above the capture button; updateButtons shows it only while first use is
    // incomplete, and a photo capture hides it.
    takePhotoBubble = RoundedTextView.textOnly(
        context,
		getContext().getString(R.string.camera_snap_teaser),
        20,
        Color.WHITE,
        formatting.bold,
        Gravity.CENTER)
        .setSpeechBubble(0xff37b4c8, 5, 20, 0.10471976f, -0.31415927f);

    addView(takePhotoBubble);

    // The placeholder text is replaced by the saved-space message in showCompressedBanner.
    compressedPhotoBubble = RoundedTextView.textOnly(
        context,
        "Compressed\nto ???MB",
        16,
        Color.WHITE,
        formatting.bold,
        Gravity.LEFT)
        .setSpeechBubble(0xff37b4c8, 8, 20, 0.31415927f, 0.0f);

    addView(compressedPhotoBubble);

		// Stays hidden until showFoldingAnimation makes it visible.
		foldingAnimation = new FoldingAnimation(context);
		addView(foldingAnimation);
		foldingAnimation.setVisibility(View.GONE);

		// Brings the controls in line with the new preview, turns the rotating children upright
		// and loads the latest asset into the thumbnail; each of these needs the children created
		// above.
		updateButtons();
		setCameraOrientation(0);
		refreshGalleryImage();

		// From here on, asset events are delivered to onAssetEvent.
		AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
		dispatcher.addListener(this);

		// Rotates the controls on sensor changes only when MainView allows the camera to respond
		// to sensors and nothing is recording, so the UI stays fixed during a recording.
		orientationHandler = new OrientationHandler(context, new SimpleHandler() {			
			@Override
			public void onSuccess() {
				if (MainView.instance!=null && MainView.instance.respondToCameraSensors()) {
					if (preview==null || preview.isRecording()) {
						return;
					}
					setCameraOrientation(orientationHandler.orientation);
				}

			}
			@Override
			public void onFailure() {
			}
		});
		// Each success callback refocuses on the centre of the preview, unless a recording is
		// running.
		directionHandler = new DirectionHandler(context, new SimpleHandler() {
			@Override
			public void onSuccess() {
				if (preview==null || preview.isRecording()) {
					return;
				}
				preview.setFocusArea(preview.getWidth()/2, preview.getHeight()/2);
			}	
			@Override
			public void onFailure() {
			}
		});
			// Posted, so the startup end mark is recorded only after the constructor returns and
			// earlier queued UI work has run.
			post(new Runnable() {
				@Override
				public void run() {
					Timing.add(Timing.STARTUP, "end");
				}
			});
	}
	
	/**
	 * In video mode, paging gets the isRecording value from before the toggle: stopping passes
	 * true and turns paging back on, while starting passes false and locks paging for the
	 * recording. The badge is hidden while recording and refreshed on stop. In photo mode the
	 * teaser is hidden and a picture is taken.
	 */
	public void onCaptureButton() {
    if (preview==null) {
      Trace.warn("CameraView.onCaptureButton preview == null");
    } else if (isVideo) {
      if (MainView.instance != null) {
        MainView.instance.setPagingEnabled(preview.isRecording());
      }
      if (preview.isRecording()) {
        Trace.info("CameraView.onCaptureButton isVideo preview.isRecording");
        refreshAssetBadge();
        preview.stopRecording();
      } else {
        Trace.info("CameraView.onCaptureButton isVideo !preview.isRecording");
        assetBadge.setVisibility(GONE);
        preview.startRecording(false);
      }
      updateButtons();
    } else {
      Trace.info("CameraView.onCaptureButton !isVideo");
      takePhotoBubble.setVisibility(GONE);
      preview.takePicture();
    }
  }

	/**
	 * Schedules three captures at 0, 200 and 400 ms. At 600 ms it opens page 0 and queues 40
	 * toggles, 500 ms apart.
	 */
	public void onDebugButton() {
		if (preview!=null && preview.isRecording()) {
			return;
		}
		for (int i=0;i<3;i++) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					onCaptureButton();
				}
			},i*200);
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MainView.instance != null) {
					MainView.instance.showPage(0,false);
				}
				// The toggles cycle through at most the first three gallery assets. With five
				// assets, j = 1, 2, 3, 4 picks indices 1, 2, 0, 1; with two assets, j % 2
				// alternates between 1 and 0.
				for (int i=1;i<41;i++) {
					final int j = i;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							ArrayList<Asset> assets = AssetStore.getInstance(getContext()).getGalleryAssets();
							assets.get(j % Math.min(assets.size(),3)).userInitiatedToggle(getContext());
						}
					}, j*500);
				}
			}
		},600);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // All sizes are dp values converted to pixels: a 48dp top bar, a 123dp bottom bar and 28dp
    // tabs.
    int w = r-l;
    int h = b-t;
    Formatting formatting = Formatting.getInstance(getContext());
    int topBarHeight = formatting.pixels(48);
    int bottomBarHeight = formatting.pixels(123);
    int buttonW = formatting.pixels(32);
    int pad = formatting.pixels(8);
    int controlsH = formatting.pixels(69);
    int tabH = formatting.pixels(28);

    CameraData cd = preview.getCameraData();
    if (cd!=null && cd.bestPreviewSize!=null) {
      int pw = cd.bestPreviewSize.height;
      int ph = cd.bestPreviewSize.width;
      if (1.0f * pw / w > 1.0f * ph / h) {
        int ww = w;
        int hh = h * pw / ph;
        int y = (h - hh) / 2;
      } else {
        int ww = w * ph / pw;
        int hh = h;
        int x = (w - ww) / 2;
      }
    }

    // The preview is placed through its own no-argument layout method rather than given bounds
    // here.
    preview.layout();
    topBackground.layout(0,0,w,topBarHeight);
    // The flash button goes in the top-left corner of the top bar, and the flip button in the
    // top-right corner.
    formatting.layoutCorner(flashButton, 0, 0, topBarHeight, true);

    int tw = formatting.pixels(80);
    int th = Formatting.getViewHeight(flashText,tw);
    // The label starts where the flash icon visibly ends (the right edge minus the touch padding)
    // and is centred on the button vertically.
    int tx = flashButton.getRight()-clickPadding;
    int ty = (flashButton.getBottom()+flashButton.getTop())/2 - th/2;
    flashText.layout(tx,ty,tx+tw,ty+th);

    formatting.layoutCorner(flipButton,w,0,topBarHeight,false);
    Formatting.measureView(videoCounter,w,topBarHeight);
    // Here ty still holds the flash label's top, so the counter's height depends on where the
    // label was placed.
    videoCounter.layout(0,0,w,ty+topBarHeight);

    bottomBackground.layout(0,h-bottomBarHeight,w,h);

    Formatting.measureView(tabs, w, buttonW);
    tx = 0;
    // The tabs sit at the top of the bottom bar, and the capture button is centred in the space
    // from the tabs' bottom to the screen's bottom.
    ty = bottomBackground.getTop();
    tabs.layout(tx,ty,tx+w,ty+tabH);

    formatting.layoutCenter(captureButton, 0, tabs.getBottom(), w, h);

    Formatting.measureView(textBanner, w, formatting.pixels(30));
    // The banner is a 30dp strip directly above the tabs, overlapping the preview.
    textBanner.layout(0, tabs.getTop() - formatting.pixels(30), w, tabs.getTop() - formatting.pixels(0));

    // The thumbnail is a 40dp square, 12dp in from the left and bottom. Its view bounds grow by
    // clickPadding on each side, so the image stays 40dp while the touch area is 60dp.
    tw = th = formatting.pixels(THUMBNAIL_SIZE_DP);
    ty = h - th - formatting.pixels(12);
    tx = formatting.pixels(12);

    imagePreview.layout(tx - clickPadding, ty - clickPadding, tx + tw + clickPadding, ty + th + clickPadding);

    int bw = formatting.pixels(14);
    int offset = formatting.pixels(3);
    Formatting.measureView(assetBadge, bw, bw);
    // The badge is a 14dp square, inset 3dp from the top-right corner of the padded thumbnail
    // view.
    assetBadge.layout(imagePreview.getRight() - bw - offset, imagePreview.getTop() + offset, imagePreview.getRight() - offset, imagePreview.getTop() + bw + offset);

    // The animation gets the unpadded thumbnail rectangle and both bar heights so it can fold the
    // image into the thumbnail between the bars.
    foldingAnimation.thumbnailPosition.set(tx,  ty,tx+tw,ty+th);
    foldingAnimation.topBarHeight = topBarHeight;
    foldingAnimation.bottomBarHeight = bottomBarHeight;
    
    Formatting.measureView(flashOverlay,w,h);
    flashOverlay.layout(0,0,w,h);
    Formatting.measureView(foldingAnimation,w,h);
    foldingAnimation.layout(0,0,w,h);
    Formatting.measureView(reticle, w - pad * 2, h - pad * 2);
    reticle.layout(pad,pad,w-pad,h-pad);

    // Laid out only while visible; it was added after the other children, so it covers them.
    if (splashView!=null && splashView.getVisibility() == View.VISIBLE) {
      Formatting.measureView(splashView,w,h);
      splashView.layout(0,0,w,h);
    }

    // The teaser is centred horizontally but shifted 8dp left, with its bottom 4dp above the
    // capture button.
    int dim[] = Formatting.getViewSize(takePhotoBubble);
    int x1,x2,y2;
    y2 = captureButton.getTop()-formatting.pixels(4);
    x1 = (w-dim[0])/2-formatting.pixels(8);
    takePhotoBubble.layout(x1,y2-dim[1],x1+dim[0],y2);

    dim = Formatting.getViewSize(compressedPhotoBubble);
    // The bubble's bottom sits 2dp above the thumbnail view, and x1 and x2 average to a point 18dp
    // right of the thumbnail's centre. At density 1 the view spans 2..62, so the centre 32 plus 18
    // gives 50, and a width of 100 gives x1 0 and x2 100.
    y2 = imagePreview.getTop() - formatting.pixels(2);
    x1 = (imagePreview.getLeft() + imagePreview.getRight() + formatting.pixels(18)*2 - dim[0])/2;
    x2 = (imagePreview.getLeft() + imagePreview.getRight() + formatting.pixels(18)*2 + dim[0])/2;

    compressedPhotoBubble.layout(x1,y2-dim[1],x2,y2);


  }

	/**
	 * The splash is created and added on the first show, and a tap on it hides it again. Hiding
	 * when no splash was ever created does nothing.
	 */
	public void showSplash(boolean show) {
		if (show) {
			if (splashView==null) {
				splashView = new SimpleSplashView(getContext());
				addView(splashView);
				splashView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showSplash(false);
					}
				});
			}
			splashView.setVisibility(View.VISIBLE);
				
		} else {
			if (splashView!=null) {
				if (splashView.getVisibility()==View.VISIBLE) {
					splashView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Pauses the preview and both sensor handlers together; onResume restarts them.
	 */
	public void onPause() {
		preview.onPause();
		orientationHandler.onPause();
		directionHandler.onPause();
	}

	public void onResume() {
		preview.onResume();
		orientationHandler.onResume();
		directionHandler.onResume();
		// After resuming, the thumbnail and controls are refreshed from the current asset store
		// and camera state.
		refreshGalleryImage();
		updateButtons();
	}
	
	/**
	 * Before animating, the old angle is shifted by 360 so it lies within 180 degrees of the new
	 * one. From 270 to 0 the difference is -270, so the old angle becomes -90 and the animation
	 * runs from -90 to 0. From 0 to 270 the old angle becomes 360.
	 */
	public void setCameraOrientation(int orientation) {
		int oldOrientation = cameraOrientation;
		int newOrientation = orientation;
		cameraOrientation = newOrientation;
		preview.setGravityOrientation(newOrientation, true);
		if (newOrientation-oldOrientation>180) {
			oldOrientation += 360;
		}
		if (newOrientation-oldOrientation<-180) {
			oldOrientation -= 360;
		}
		
		int nChildren = getChildCount();
		for (int i = 0; i< nChildren; i++) {
			View v = getChildAt(i);
			// Each RotateImageView rotates itself through rotateTo. Each InfoButton gets a 250 ms
			// RotateAnimation about its centre, with fill-after so it stays at the new angle.
			if (v instanceof RotateImageView) {
				((RotateImageView)v).rotateTo(newOrientation);
			}
			if (v instanceof InfoButton) {
				RotateAnimation rotateAnimation = new RotateAnimation(oldOrientation, newOrientation, v.getWidth()/2, v.getHeight()/2);
				rotateAnimation.setDuration(250);
				rotateAnimation.setFillEnabled(true);
				rotateAnimation.setFillAfter(true);					
				v.startAnimation(rotateAnimation);
			}
		}
	}
	
	public void updateButtons() {
		if (preview==null) {
			return;
		}
		// A null flash mode gives a blank icon and an empty label. Auto and off get their own
		// labels, and any other mode shows as on. With the front camera in video mode, both flash
		// controls are hidden.
		String flash = preview.getFlashMode();
		if (flash==null) {
			flashButton.setImageResource(R.drawable.blank);
			flashText.setText("");
		} else {
			flashButton.setImageResource(R.drawable.bt_flash);
			CameraData cd = preview.getCameraData();
			if (cd != null && cd.facingFront && isVideo) {
				flashText.setVisibility(GONE);
				flashButton.setVisibility(GONE);
			} else {
				flashText.setVisibility(VISIBLE);
				flashButton.setVisibility(VISIBLE);
			}
			String flashLabel;
			if (flash.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
				flashLabel = getContext().getString(R.string.flash_auto);
			} else if (flash.equals(Camera.Parameters.FLASH_MODE_OFF)) {
				flashLabel = getContext().getString(R.string.flash_off);
			} else {
				flashLabel = getContext().getString(R.string.flash_on);
			}
			flashText.setText(flashLabel);
		}
		// While recording video, most controls are hidden and the counter and recording icon are
		// shown. The other branch leaves flash visibility as set above.
		if (isVideo && preview.isRecording()) {
			flashButton.setVisibility(GONE);
			flashText.setVisibility(GONE);
			videoCounter.setVisibility(VISIBLE);
			flipButton.setVisibility(GONE);
			imagePreview.setVisibility(GONE);
			bottomBackground.setVisibility(GONE);
			tabs.setVisibility(GONE);
			captureButton.setImageResource(R.drawable.tab_capture_active_video_recording);
		} else {
			flipButton.setVisibility(VISIBLE);
			imagePreview.setVisibility(VISIBLE);
			bottomBackground.setVisibility(VISIBLE);
			tabs.setVisibility(VISIBLE);
			if (isVideo) {
				videoCounter.setVisibility(VISIBLE);
				captureButton.setImageResource(R.drawable.tab_capture_active_video);
			} else {
				videoCounter.setVisibility(GONE);
				captureButton.setImageResource(R.drawable.tab_capture_active);
			}

			// While isNufComplete is false, the thumbnail and tabs are hidden and the take-photo
			// teaser is shown.
			MainActivity mainActivity = MainActivity.instance;
      if (mainActivity != null && !mainActivity.isNufComplete()) {
				imagePreview.setVisibility(GONE);
        tabs.setVisibility(GONE);
        takePhotoBubble.setVisibility(VISIBLE);
        compressedPhotoBubble.setVisibility(GONE);
			} else {
        takePhotoBubble.setVisibility(GONE);
        compressedPhotoBubble.setVisibility(GONE);
			}
		}
	}
	
	public void refreshGalleryImage() {
		// Shows the empty-gallery image when the store has no latest asset; otherwise it loads
		// that asset's thumbnail. Both cases reset the extra rotation to 0.
		asset = AssetStore.getInstance(getContext()).getLatestAsset();
		if (asset==null) {
			imagePreview.setImageResource(R.drawable.tab_photos_empty);		
			imagePreview.setExtraRotation(0);
		} else {
			Formatting formatting = Formatting.getInstance(getContext());
			ImageUtils.showThumbnail(asset, imagePreview, formatting.pixels(THUMBNAIL_SIZE_DP), formatting.pixels(THUMBNAIL_CORNER_DP));	
			imagePreview.setExtraRotation(0);
		}
	}

	public void updateThumbnailData(byte[] data, String futurePath) {
		// Runs only when the FAST_THUMBNAIL setting is on, and decodes the thumbnail straight from
		// the captured bytes, passing futurePath along. onAssetEvent redraws created assets only
		// when they are videos or imported.
		if (Settings.FAST_THUMBNAIL.get(getContext())) {
			Formatting formatting = Formatting.getInstance(getContext());
			Thumbnailer.Dim thumbnailDim = new Thumbnailer.Dim(
					formatting.pixels(THUMBNAIL_SIZE_DP), 
					formatting.pixels(THUMBNAIL_SIZE_DP), 
					formatting.pixels(THUMBNAIL_CORNER_DP), 
					0, true, false);
            Thumbnailer.loadThumbnail(data, thumbnailDim, imagePreview, null, futurePath);
		}
	}


  /**
   * Carries capture data to the folding animation and the banner: the original size in bytes, the
   * bitmap to fold, and the asset whose transcoded size, when known, is the figure shown.
   */
  public static class CompressedBannerInfo {
    public long originalSize;
    public Bitmap bitmap;
    public Asset assetToCompress;
  }

	/**
	 * Shows the saved-space message once, either as the first-use bubble (fade in over 300 ms,
	 * stay 2000 ms, fade out over 500 ms) or as the banner (stay 1800 ms, fade out over 300 ms).
	 * Before Honeycomb there are no fades, and both views are simply hidden.
	 */
	public void showCompressedBanner(final CompressedBannerInfo info) {
    Variables.getInstance(getContext(), Variables.PREFERENCES_STORE).getValue(CameraPreview.FOLDING_COUNT, 0);
    final long bytesCompressed;
    // Uses transcodedFileSize when it is positive; otherwise it takes 7% of the original size, so
    // 3,000,000 bytes gives 210,000.
    if (info.assetToCompress != null && info.assetToCompress.transcodedFileSize > 0) {
      bytesCompressed = info.assetToCompress.transcodedFileSize;
    } else {
      bytesCompressed = info.originalSize * 7 / 100;
    }
    final String megabytesCompressed = Formatting.formatMB1(bytesCompressed);
    // Read before nufCompleted is called, so only the call that completes first use shows the
    // bubble; later calls show the banner.
    final boolean showTooltip = MainActivity.instance != null && !MainActivity.instance.isNufComplete();
    if (MainActivity.instance != null) {
      MainActivity.instance.nufCompleted();
    }

    // updateButtons hid the thumbnail during first use, so it is shown again here for the bubble
    // to point at.
    if (showTooltip) {
      imagePreview.setVisibility(VISIBLE);
    }

    post(new Runnable() {
      @Override
      public void run() {
        if (showTooltip) {
          compressedPhotoBubble.setText(Formatting.internationalize(getContext(), R.string.camera_compression_bubble, "[saved space]", megabytesCompressed));
          compressedPhotoBubble.setVisibility(VISIBLE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator intro = ObjectAnimator.ofFloat(showTooltip ? compressedPhotoBubble : textBanner, "alpha", 0.0f, 1.0f).setDuration(300);
            intro.start();
          }
        } else {
          textBanner.setText(Formatting.internationalize(getContext(),R.string.camera_compression_banner, "[saved space]", megabytesCompressed));
          textBanner.setVisibility(VISIBLE);
        }
        postDelayed(new Runnable() {
          @Override
          public void run() {
            // Restores the tabs, which updateButtons hid while first use was incomplete.
            tabs.setVisibility(VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              ObjectAnimator outro = ObjectAnimator.ofFloat(showTooltip ? compressedPhotoBubble : textBanner, "alpha", 1.0f, 0.0f).setDuration(showTooltip ? 500 : 300);
              outro.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                  ((showTooltip ? compressedPhotoBubble : textBanner)).setVisibility(GONE);
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ((showTooltip ? compressedPhotoBubble : textBanner)).setAlpha(1.0f);
                  }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
              });
              outro.start();
            } else {
              textBanner.setVisibility(GONE);
              compressedPhotoBubble.setVisibility(GONE);
            }
          }
        }, showTooltip ? 2000 : 1800);
      }
    });
	}

	@Override
	public void onAssetEvent(AssetEvent event) {
		Formatting formatting = Formatting.getInstance(getContext());
		if (event.type==AssetEvent.Type.created || event.type==AssetEvent.Type.imported) {
			asset = event.asset;
			if (asset==null) {
				refreshGalleryImage();
			} else {
				if (asset.isVideo || asset.imported) {
					ImageUtils.showThumbnail(asset, imagePreview, formatting.pixels(THUMBNAIL_SIZE_DP), formatting.pixels(THUMBNAIL_CORNER_DP));
				}
			}

		} else if (event.type==AssetEvent.Type.error) {
			if (asset==event.asset) {
				refreshGalleryImage();
			}
		} else if (event.type==AssetEvent.Type.deleted) {
			refreshGalleryImage();
		} else if (event.type==AssetEvent.Type.badge_changed) {
			refreshAssetBadge();
		}
	}
	
	/**
	 * Visibility comes only from NativeAssetStore.getBadgeState.
	 */
	private void refreshAssetBadge() {
		assetBadge.setVisibility(NativeAssetStore.getBadgeState()?VISIBLE:GONE);
	}

	/**
	 * Does nothing while a fold is already running. The banner is then triggered either by the
	 * animation's end callback or by the fallback delay of timingShort[2] plus 100 ms, and the
	 * AtomicBoolean ensures only the first of these shows it.
	 */
	public void showFoldingAnimation(final CompressedBannerInfo info) {
		if (foldingAnimation.getVisibility()==View.VISIBLE) {
			return;
		}

		final AtomicBoolean triggered = new AtomicBoolean(false);
		final Runnable onAnimationEnd = new Runnable() {
			@Override
			public void run() {
				if (!triggered.getAndSet(true)) {
					showCompressedBanner(info);
				}
			}
		};
		foldingAnimation.setOnAnimationEnd(onAnimationEnd);
		// The second argument is true only when there is an asset to compress.
		foldingAnimation.setBitmap(info.bitmap,info.assetToCompress!=null);
		foldingAnimation.setVisibility(View.VISIBLE);
		postDelayed(onAnimationEnd, FoldingAnimation.timingShort[2]+100);
	}

}
