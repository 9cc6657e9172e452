/*
 * Hosts the single MainView and ties it to the activity lifecycle. onCreate builds the view and,
 * on first start, starts the task manager, shows the splash when needed and may queue a state
 * restore; onResume and onPause attach and detach location updates, asset events and progress
 * polling. When another app's image capture intent launched the activity, the first non-video
 * asset created while it listens goes back to that caller and the activity finishes. The asset is
 * copied to the given output URI or sent as an inline bitmap. Volume keys act as a shutter on the
 * camera page.
 */
package com.jalvonix.cloudcam.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.jalvonix.cloudcam.Environment;
import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.MainApplication;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.chathead.ChatHeadService;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.io.RestoreStateTask;
import com.jalvonix.cloudcam.location.LocationUtil;
import com.jalvonix.cloudcam.notifications.GcmIntentService;
import com.jalvonix.cloudcam.notifications.GcmUtil;
import com.jalvonix.cloudcam.settings.Settings;
import com.jalvonix.cloudcam.timing.Timing;

import java.util.ArrayList;

public class MainActivity extends Activity implements AssetEventListener {

	/**
	 * Set in onCreate and onResume and cleared in onDestroy only by the same instance.
	 */
	public static MainActivity instance;
	private static ArrayList<TouchEventHandler> touchEventHandlers = new ArrayList<TouchEventHandler>();
	/**
	 * onResume skips stats logging when this is less than 60000 behind Formatting.getTime(), then
	 * resets it to 0.
	 */
	public static long pausedByActionTime = 0;

	private static int SD_CARD_REQUEST_CODE = 42;
	public GcmUtil gcmUtil;
	public MainView mainView;
	Handler pollingHandler;
	Runnable pollingRunnable;
	public boolean activeImageIntent = false;
	public Uri intentUri;
	public String intentAction;

	private boolean inForeground = true;

	private static final String NUF_COMPLETE = "nufComplete";

	public boolean isInForeground() {
		return inForeground;
	}

	public boolean isNufComplete() {

		return Variables.getInstance(this.getApplicationContext(),Variables.IDENTIFICATION_STORE).getValue(NUF_COMPLETE, false);
	}

	public void nufCompleted() {
		Variables.getInstance(this.getApplicationContext(),Variables.IDENTIFICATION_STORE).setValue(NUF_COMPLETE, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Timing.add(Timing.STARTUP, "MainActivity.onCreate");
		super.onCreate(savedInstanceState);
		Environment.onCreate(this, savedInstanceState);
		instance = this;

		// With ENABLE_NUF on, the flag is cleared on every create, so the NUF reset below runs
		// each time.
		if (Settings.ENABLE_NUF.get(this.getApplicationContext())) {
			Variables.getInstance(this.getApplicationContext(),Variables.IDENTIFICATION_STORE).setValue(NUF_COMPLETE, false);
		}


		if (!isNufComplete()) {
			NativeAssetStore.resetForNUF(this.getApplicationContext());
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		mainView = new MainView(this);
		setContentView(mainView);

		Trace.info("MainActivity.onCreate");

		// Start-up work here runs only while MainApplication.initialized is false, so a later
		// create repeats only the view setup above and leaves gcmUtil unset.
		if (!MainApplication.initialized) {
			MainApplication.initialized = true;

			AssetTaskManager assetTaskManager = AssetTaskManager.getInstance(this);

			if (User.needsToRegister(this)) {
				Trace.info("MainActivity.onCreate User.needsToRegister == true");
				mainView.showSplash();
				// Marking state as synced here keeps the restore task below from being queued for
				// a user who still has to register.
				Variables.setSynced(this, true);
			}
			else if (Settings.SPLASH_SCREEN_ALWAYS.get(this.getApplicationContext())) {
				mainView.showSplash();
			}

			assetTaskManager.init();

			if (!Variables.getSynced(this)) {
				Trace.warn("Restored User", User.getUserId(this), User.getEmail(this));
				assetTaskManager.addTask(new RestoreStateTask(this));
			}

			gcmUtil = GcmUtil.getInstance(this);
		}
	}

	@Override
	public void onResume() {
		inForeground = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Settings.ENABLE_TRACE.get(this.getApplicationContext())) {
			android.os.Trace.beginSection("foreground");
		}
		Timing.add(Timing.STARTUP, "MainActivity.onResume");
		super.onResume();
		// An instance answering another app's capture intent replaces both and clears them when
		// it is destroyed, so the one coming back takes them again.
		instance = this;
		MainView.instance = mainView;
		mainView.onResume();
		AssetEventDispatcher.getInstance(this).addListener(this);
		LocationUtil.onResume();

		Environment.onResume(this);

		// The field is cleared right after this check, so only the one resume that follows a
		// recorded pause within the window skips logging.
		if (Formatting.getTime()-pausedByActionTime>60000) {
			StatsLogger.logUserStats(this, false);
			StatsLogger.logQueueStats(this, false);
		}
		GcmIntentService.cancelNotifications(this);
		pausedByActionTime = 0;

		AssetTaskManager.getInstance(this).startPollingProgress();
		NativeAssetStore.updateBadgeState(this);
		// Schedules 20 reads of the asset list at 0, 500, ..., 9500 ms, which covers about the
		// first ten seconds after a resume.
		for (int i = 0; i < 20; i++) {
			mainView.postDelayed(new Runnable(){
				@Override
				public void run() {
					AssetStore.getInstance(MainActivity.this.getApplicationContext()).getAssets();
				}}, i*500);
		}

		startService(new Intent(this, ChatHeadService.class));

		RestClient.getInstance(this.getApplicationContext()).postLog(null,"activate");

		// This also runs from onNewIntent. checkIntentPage removes the page extra once it is read,
		// so the import page opens once per intent.
		checkIntentPage();
	}

	@Override
	public void onPause() {
		inForeground = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Settings.ENABLE_TRACE.get(this.getApplicationContext())) {
			android.os.Trace.endSection();
		}
		Trace.info("MainActivity.onPause");
		super.onPause();
		mainView.onPause();
		AssetEventDispatcher.getInstance(this).removeListener(this);
		LocationUtil.onPause();
		Environment.onPause(this);
		AssetTaskManager.getInstance(this).stopPollingProgress();

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Settings.ENABLE_TRACE.get(this.getApplicationContext())) {
			android.os.Trace.beginSection("launch");
		}
	}

	@Override
	protected void onStop() {
		inForeground = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Settings.ENABLE_TRACE.get(this.getApplicationContext())) {
			android.os.Trace.endSection();
		}
		Trace.info("MainActivity.onStop");
		try {
			super.onStop();
		}
		catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
			MainView.instance = null;
		}
		Trace.info("MainActivity.onDestroy");
		Environment.onDestroy(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Environment.onSaveInstanceState(outState);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Handlers are asked in list order, and the first one that returns true consumes the touch
		// before the view hierarchy sees it.
		for (TouchEventHandler eventHandler: touchEventHandlers) {
			if (eventHandler.handleTouchEvent(ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void finish() {
		super.finish();
		Trace.info("MainActivity.finish()");
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mainView.showUploadPage();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (!mainView.onBackPressed()) {
			super.onBackPressed();
		}
	}

	private boolean checkImageIntent() {
		Intent intent = getIntent();
		intentAction = intent.getAction();
		String intentType = intent.getType();
		Bundle extras = intent.getExtras();
		// Only a Uri-typed EXTRA_OUTPUT is taken. Otherwise intentUri keeps whatever value it held
		// before.
		if (extras != null && extras.containsKey(MediaStore.EXTRA_OUTPUT) && extras.get(MediaStore.EXTRA_OUTPUT) instanceof Uri) {
			intentUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
		}
		Trace.info("MainActivity started with intent: " + intentType + " " + intentAction + " " + extras);
		// This is recomputed from the current intent on every call. Both the capture action and
		// the still-image camera action count.
		activeImageIntent = MediaStore.ACTION_IMAGE_CAPTURE.equals(intentAction)
				|| MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(intentAction);
		return activeImageIntent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Trace.info("onActivityResult", requestCode, resultCode);
		if (data == null) {
			Trace.info("CameraActivity.onActivityResult data == null");
		} 
		else {
			Trace.info("CameraActivity.onActivityResult Intent: " + data.getType() + " " + intentAction + " " + data.getExtras() + " " + data.getData());
		}

		Environment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		checkIntentPage();

	}

	private void checkIntentPage() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("page")) {
				String page = extras.getString("page");
				intent.removeExtra("page");

				if ("import".equals(page)) {
					mainView.showImportPage();
				}
			}
		}
	}

	@Override
	public void onAssetEvent(AssetEvent event) {
		// Only created, non-video assets go on, and only while a static instance exists.
		// onImageSelected then does nothing unless the intent asks for an image.
		if (instance != null && (event.asset != null) && 
				event.type == AssetEvent.Type.created && 
				!event.asset.isVideo) {
			onImageSelected(event.asset);
		}
	}

	public void onImageSelected(final Asset asset) {

		if (checkImageIntent()) {
			new AsyncTask<Void, Void, Bitmap>() {

				private boolean failed;

				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap bitmap = null;
					try {
						// Without an output URI, the caller gets a bitmap fetched at 480 by 480 as
						// inline data. With one, the file is copied there and the result carries
						// no data.
						if (intentUri == null) {
							bitmap = ImageUtils.fetchScreenImage(asset.getFile(), 480, 480);
						}
						else {
							FileUtils.copy(MainActivity.this, asset.getFile(), intentUri);
						}
					}
					catch (Exception e) {
						failed = true;
						Trace.error("MainActivity.onImageSelected failed ", e);
					}

					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// A failed copy or decode hands the caller no image, so it is not a success.
					if (failed) {
						setResult(RESULT_CANCELED);
					}
					else if (result != null) {
						Trace.info("MainActivity.onImageSelected bitmap != null");
						Intent intent = new Intent("inline-data");
						intent.putExtra("data", result);
						setResult(RESULT_OK, intent);
					}
					else {
						Trace.info("MainActivity.onImageSelected bitmap == null");
						// An activity embedded in a parent has to set the result on the parent for
						// the caller to receive it.
						if (getParent() == null) {
							Trace.info("MainActivity.onImageSelected Parent == null");
							setResult(RESULT_OK);
						}
						else {
							Trace.info("MainActivity.onImageSelected Parent != null");
							getParent().setResult(RESULT_OK);
						}
					}

					// The activity finishes on success and on failure alike, which returns control
					// to the app that asked for the image.
					finish();
				}
			}.execute();


		}


	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		// On key down, either volume key fires the shutter, but only when the pager is active and
		// on page 1. Both key events are returned as handled, so the volume does not change from
		// this activity.
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action==KeyEvent.ACTION_DOWN){
				if (mainView != null && mainView.getActiveView() == mainView.viewPager && 
						mainView.getPageIndex() == 1) {
					mainView.cameraView.onCaptureButton();
				}

			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action==KeyEvent.ACTION_DOWN){

				if (mainView != null && mainView.getActiveView() == mainView.viewPager && 
						mainView.getPageIndex() == 1) {
					mainView.cameraView.onCaptureButton();
				}


			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}



	}
}
