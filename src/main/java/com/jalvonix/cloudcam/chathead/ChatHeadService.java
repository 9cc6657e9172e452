/*
 * Runs as a service that draws overlay windows: a dim full-screen background, a dismiss target at
 * the bottom center, a draggable chat head, a dialog, and a zero-size probe. A self-rescheduling
 * runnable calls refresh every five minutes. refresh counts device media added since the last
 * import (looking back at most seven days) and sets isDisplayable. checkScreenState then shows or
 * hides the windows, hiding them in landscape and full screen. The touch listener turns a tap into
 * the dialog or the managed page, a drag into a move with the target shown, and a drop on the
 * target into an 18-hour dismissal. Asset events switch the head to a progress ring while imports
 * run.
 */
package com.jalvonix.cloudcam.chathead;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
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
import com.jalvonix.cloudcam.main.MainActivity;

import java.util.ArrayList;

public class ChatHeadService extends Service implements AssetEventListener {

	private WindowManager windowManager;

	private Dialog dialog;
	private View background;
	WindowManager.LayoutParams chatHeadParams;
	private ChatHead chatHead;

	private int chatHeadW;
	private int chatHeadOffset;
	private int closeTargetW;
	private int pad;

	private ImageView closeTarget;

	private View pixelChecker;

	private Variables variables;

	private Handler pollingHandler;
	private Runnable pollingRunnable;
	/**
	 * Durations in milliseconds: 7 days is 604,800,000.
	 */
	private static long minute = 1000*60;
	private static long hour = minute*60;
	private static long day = hour*24;
	private static long maxLookBackTime = day*7;
	/**
	 * How long after a dismissal refresh keeps the head hidden.
	 */
	private static long lockoutDismissed = hour*18;
	private static long pollingInterval = minute*5;//default: 5min

	/**
	 * Preference keys. The side and y offset of the head survive restarts.
	 */
	private static String CHAT_HEAD_RIGHT = "chat_head_right";
	private static String CHAT_HEAD_Y = "chat_head_y";
	public static String CHAT_HEAD_DISMISSED_TIME = "chat_head_dismissed_time";
	public static String LAST_IMPORT_TIME = "last_import_time";
	public static String CHAT_HEAD_ENABLED = "chat_head_enabled";

	private boolean headRight = true;
	private int headY = 0;

	private Formatting formatting;

	/**
	 * Set in onCreate and cleared in onDestroy, so stop() does nothing when the service isn't
	 * running.
	 */
	public static ChatHeadService instance;

	/**
	 * Returns the later of the last import time and seven days ago. With no import recorded (0) it
	 * returns now minus 7 days; with an import two days ago it returns that time.
	 */
	private static long getLookBackTime(Context context) {
		Variables variables = Variables.getInstance(context,Variables.PREFERENCES_STORE);
		long lastImportTime = variables.getValue(LAST_IMPORT_TIME,0L);
		long now = Formatting.getTime();
		long defaultLookBackTime = now - maxLookBackTime;
		return Math.max(lastImportTime,defaultLookBackTime);
	}

	/**
	 * onCreate runs only when the service isn't already running.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, ChatHeadService.class);
		context.startService(intent);
	}

	public static void stop() {
		if (instance != null) {
			instance.stopSelf();
		}
	}

	/**
	 * The service can't be bound; it is only started and stopped.
	 */
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public void onCreate() {
		super.onCreate();

		instance = this;

		formatting = Formatting.getInstance(this);
		variables = Variables.getInstance(this,Variables.PREFERENCES_STORE);

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		chatHeadW = formatting.pixels(36);
		chatHeadOffset = formatting.pixels(5);
		closeTargetW = formatting.pixels(48);
		pad = formatting.pixels(8);

		headRight = variables.getValue(CHAT_HEAD_RIGHT,true);
		// When nothing is saved, the head starts a third of the way down the screen.
		headY = variables.getValue(CHAT_HEAD_Y, formatting.screenHeight / 3);

		// Unlike the other windows, this one is created without FLAG_NOT_FOCUSABLE, so it can take
		// key focus for the back-key listener. It is added hidden.
		WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				0,
				PixelFormat.TRANSLUCENT);
		background = new View(this);
		background.setBackgroundColor(0x88000000);
		windowManager.addView(background, backgroundParams);
		background.setVisibility(View.GONE);
		background.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back closes the dialog and the dim layer by returning to the plain head.
					showChatHead();
					handled = true;
				}
				return handled;
			}
		});

		WindowManager.LayoutParams closeParams = new WindowManager.LayoutParams(
				closeTargetW,
				closeTargetW,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// The drop test in the touch listener assumes this bottom-center spot, 2*pad above the
		// bottom edge.
		closeParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		closeParams.y = pad * 2;
		closeTarget = new ImageView(this);
		closeTarget.setImageResource(R.drawable.dismiss);

		windowManager.addView(closeTarget, closeParams);
		closeTarget.setVisibility(View.GONE);

		chatHeadParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// x 0 with left or right gravity keeps the head flush against the chosen edge.
		chatHeadParams.gravity = Gravity.TOP | (headRight ? Gravity.RIGHT : Gravity.LEFT);
		chatHeadParams.x = 0;
		chatHeadParams.y = headY;

		chatHead = new ChatHead(this);
		windowManager.addView(chatHead, chatHeadParams);

		chatHead.setOnTouchListener(new ChatHeadTouchListener());

		WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		dialog = new Dialog(this);
		windowManager.addView(dialog, dialogParams);
		dialog.setVisibility(View.GONE);
		dialog.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showChatHead();
			}
		});
		dialog.viewButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The import page opens first, then the overlay collapses back to the head.
				showImportPage();
				showChatHead();
				RestClient.getInstance(ChatHeadService.this).postLog(null, "view", "location", "chathead");
			}
		});
		dialog.importButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				// Uses the store that the last refresh gave the dialog. If it is missing or empty,
				// the button only collapses the dialog.
				NativeAssetStore nativeAssetStore = dialog.nativeAssetStore;
				if (nativeAssetStore != null && nativeAssetStore.getCount() > 0) {
					ArrayList<Asset> assets = nativeAssetStore.getAllAssets();
					final int count = assets.size();

					AssetStore.getInstance(ChatHeadService.this).scheduleTasksForImport(assets);

					// Saving queryTime makes the next look-back start where this import's query
					// left off.
					variables.setValue(LAST_IMPORT_TIME, nativeAssetStore.queryTime);

					Toast.makeText(ChatHeadService.this, v.getContext().getString(R.string.chat_head_importing), Toast.LENGTH_SHORT).show();
					// While importing, refresh keeps the head visible without scanning the media
					// store again.
					importing = true;
					RestClient.getInstance(ChatHeadService.this).postLog(null, "import", "location", "chathead","selected_count",count);
				}

				showChatHead();
			}
		});

		// A zero-size probe at the top-left. Its screen y is 0 only when nothing such as the
		// status bar sits above it, which getIsFullScreen relies on. Each layout pass re-checks
		// the screen state, for example when the status bar appears or disappears.
		WindowManager.LayoutParams pixelParams = new WindowManager.LayoutParams(
				0,
				0,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		pixelParams.gravity = Gravity.TOP | Gravity.LEFT;
		pixelChecker = new View(this) {
			@Override public void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);

				checkScreenState();
			}
		};
		windowManager.addView(pixelChecker, pixelParams);

		pollingHandler = new Handler();
		// Each run refreshes and then schedules the next run, so polling continues until its
		// callback is removed.
		pollingRunnable = new Runnable() {
			@Override public void run() {
				refresh();
				pollingHandler.postDelayed(pollingRunnable, pollingInterval);
			}
		};

		AssetEventDispatcher.getInstance(this).addListener(this);

		startPollingProgress();

	}

	/**
	 * A service has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to start MainActivity.
	 * The extra selects the page.
	 */
	private void showImportPage() {
		Intent importViewIntent = new Intent(getApplicationContext(),MainActivity.class);
		importViewIntent.putExtra("page","import");
		importViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(importViewIntent);
	}

	private void showManagedPage() {
		Intent managedViewIntent = new Intent(getApplicationContext(),MainActivity.class);
		managedViewIntent.putExtra("page","managed");
		managedViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(managedViewIntent);
	}

	public void startPollingProgress() {
		// Clearing pending callbacks first leaves at most one polling chain.
		stopPollingProgress();

		pollingRunnable.run();// refreshes now and schedules the next run
	}

	public void stopPollingProgress() {
		pollingHandler.removeCallbacks(pollingRunnable);
	}

	private boolean isDisplayable = false;
	private boolean importing = false;

	/**
	 * Resets isDisplayable and then sets it again by checking in order: enabled, registration,
	 * lockout, importing, then media count. Example: dismissed 10 hours ago, 10 < 18, so the head
	 * stays hidden. A count of 150 shows as "99". Every path ends in checkScreenState.
	 */
	public void refresh() {

		isDisplayable = false;

		long now = Formatting.getTime();
		long dismissedTime = variables.getValue(CHAT_HEAD_DISMISSED_TIME,0L);
		boolean enabled = variables.getValue(CHAT_HEAD_ENABLED, true);

		if (!enabled) {
			Trace.warn("will not show chat head: disabled");
		} else if (User.needsToRegister(this)) {
			Trace.warn("will not show chat head user needs to register");
		} else if (now - dismissedTime < lockoutDismissed) {
			Trace.warn("will not show chat head lockout time hasn't passed");
		} else if (importing) {
			isDisplayable = true;
		} else {

			// A new store is queried on each poll.
			NativeAssetStore nativeAssetStore = new NativeAssetStore(this,getLookBackTime(this));
			int count = nativeAssetStore.getCount();

			if (count > 0) {
				// The dialog keeps this same store, so the import button imports exactly what was
				// counted.
				dialog.setNativeAssetStore(nativeAssetStore);
				if (count > 99) {
					count = 99;
				}
				chatHead.setText(""+count);
				isDisplayable = true;
			} else {
				Trace.warn("will not show chat head: count == 0");
			}

		}

		checkScreenState();
	}

	private boolean dialogShown = false;
	/**
	 * Hiding also clears dialogShown, so the dialog doesn't reappear when the head becomes visible
	 * again.
	 */
	private void checkScreenState() {
		Trace.info("checkScreenState",isDisplayable,getIsLandscape(),getIsFullScreen());
		if (isDisplayable && !getIsLandscape() && !getIsFullScreen()) {
			setVisibility(View.VISIBLE);
		} else {
			dialogShown = false;
			setVisibility(View.GONE);
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
	}

	private boolean getIsFullScreen() {
		int[] location = new int[2];
		pixelChecker.getLocationOnScreen(location);
		return (location[1] == 0);
	}

	/**
	 * The screen counts as landscape only when it is strictly wider than it is tall.
	 */
	private boolean getIsLandscape() {
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return (metrics.widthPixels > metrics.heightPixels);
	}

	private void showDialog() {
		dialogShown = true;
		// refresh re-checks displayability and then shows the dialog through checkScreenState and
		// setVisibility.
		refresh();
		RestClient.getInstance(this).postLog(null, "tap", "location", "chathead");
	}

	private void showChatHead() {
		dialogShown = false;
		refresh();
	}

	/**
	 * Maps the shared flags to the four windows. With the dialog open, everything but the target
	 * shows. Otherwise the dim layer and the target show only during a drag.
	 */
	private void setVisibility(int visibility) {
		Trace.info("setVisibility",visibility,dialogShown);
		if (visibility == View.VISIBLE) {
			if (dialogShown) {
				background.setVisibility(View.VISIBLE);
				dialog.setVisibility(View.VISIBLE);
				chatHead.setVisibility(View.VISIBLE);
				closeTarget.setVisibility(View.GONE);
			} else {
				dialog.setVisibility(View.GONE);
				chatHead.setVisibility(View.VISIBLE);
				background.setVisibility(isDragging ? View.VISIBLE : View.GONE);
				closeTarget.setVisibility(isDragging ? View.VISIBLE : View.GONE);
			}
		} else {
			background.setVisibility(View.GONE);
			dialog.setVisibility(View.GONE);
			chatHead.setVisibility(View.GONE);
			closeTarget.setVisibility(View.GONE);
		}
	}

	private boolean isDragging = false;

	private class ChatHeadTouchListener implements View.OnTouchListener {

		private int initialX;
		private int initialY;
		private float initialTouchX;
		private float initialTouchY;
		/**
		 * The tap test compares against this time.
		 */
		private long initialTouchTime;
		private boolean closedOnDown;

		@Override public boolean onTouch(View v, MotionEvent event) {

			int w = formatting.screenWidth;
			int h = formatting.screenHeight;

			boolean handled = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// A tap on the head while the dialog is open only closes it.
					closedOnDown = dialogShown;
					if (dialogShown) {
						showChatHead();
					}

					initialX = chatHeadParams.x;
					initialY = chatHeadParams.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					initialTouchTime = Formatting.getTime();

					handled = true;
					break;

				case MotionEvent.ACTION_UP:
					isDragging = false;

					background.setVisibility(View.GONE);
					closeTarget.setVisibility(View.GONE);

					// dx uses an absolute value, so any sideways movement pushes the head away
					// from its anchored edge. dy keeps its sign.
					int dx = (int) Math.abs(event.getRawX() - initialTouchX);
					int dy = (int) (event.getRawY() - initialTouchY);
					int x = initialX+dx;
					int y = initialY+dy;

					// A tap moves less than 10 pixels (squared distance under 100) within 500 ms.
					// Example: dx 6, dy 7 gives 36+49 = 85, so it counts as a tap and the head
					// goes back to where it started.
					if (dx*dx + dy*dy < 100 && Formatting.getTime() < initialTouchTime + 500) {

						x = initialX;
						y = initialY;

						if (importing) {
							showManagedPage();
						} else if (!closedOnDown) {
							showDialog();
						}

					} else if (
							Math.abs(chatHeadW/2+x - w/2) < chatHeadW &&// x center
							Math.abs((chatHeadW/2+y) - (h - pad*2-closeTargetW/2)) < chatHeadW) {// y center

						x = initialX;
						y = initialY;

						dismiss();
					}

					// Keeps the head fully on screen vertically, with y in the range 0 to h -
					// chatHeadW.
					if (y < 0) {
						y = 0;
					}
					if (y > h - chatHeadW) {
						y = h - chatHeadW;
					}

					// x is measured from the current edge, so a drop past the middle moves the
					// head to the other side. Example: with w = 1080, x = 600 > 540 flips it.
					boolean changeSides = (x > w / 2);
					if (changeSides) {
						headRight = !headRight;
					}

					// Resetting x snaps the head to its edge.
					chatHeadParams.x = 0;
					chatHeadParams.y = y;
					chatHeadParams.gravity = Gravity.TOP | (headRight ? Gravity.RIGHT : Gravity.LEFT);
					windowManager.updateViewLayout(chatHead, chatHeadParams);

					Variables variables = Variables.getInstance(getApplicationContext(),Variables.PREFERENCES_STORE);
					variables.setValue(CHAT_HEAD_RIGHT, headRight);
					variables.setValue(CHAT_HEAD_Y, chatHeadParams.y);

					handled = true;
					break;


				case MotionEvent.ACTION_MOVE:
					dx = (int) Math.abs(event.getRawX() - initialTouchX);
					dy = (int) (event.getRawY() - initialTouchY);

					// The drag uses the same 10-pixel threshold as the tap test. The target and
					// dim layer appear only once the drag starts.
					if (!isDragging && dx*dx + dy*dy > 100) {
						isDragging = true;
						closeTarget.setVisibility(View.VISIBLE);
						background.setVisibility(View.VISIBLE);
					}

					chatHeadParams.x = initialX + dx;
					chatHeadParams.y = initialY + dy;
					windowManager.updateViewLayout(chatHead, chatHeadParams);
					handled = true;
					break;
			}
			return handled;
		}
	}

	/**
	 * The saved time starts the 18-hour lockout that refresh checks. Clearing the flags hides
	 * every window right away.
	 */
	private void dismiss() {

		Trace.info("dismiss");

		variables.setValue(CHAT_HEAD_DISMISSED_TIME, Formatting.getTime());
		isDisplayable = false;
		dialogShown = false;

		checkScreenState();

		RestClient.getInstance(this).postLog(null, "dismiss", "location", "chathead");
	}

	@Override public void onDestroy() {
		super.onDestroy();

		// Removes each window added in onCreate and stops polling, so nothing remains on screen or
		// scheduled after the service ends.
		if (background != null) {
			windowManager.removeView(background);
		}
		if (dialog != null) {
			windowManager.removeView(dialog);
		}
		if (chatHead != null) {
			windowManager.removeView(chatHead);
		}
		if (closeTarget != null) {
			windowManager.removeView(closeTarget);
		}
		if (pixelChecker != null) {
			windowManager.removeView(pixelChecker);
		}

		AssetEventDispatcher.getInstance(this).removeListener(this);
		stopPollingProgress();
		instance = null;
	}

	@Override public void onAssetEvent(AssetEvent event) {
		// Only queued and finished imports matter. Progress is done / (done + running). Example: 3
		// imported with 1 running gives 0.75. When none are running, the head goes back to normal
		// mode.
		if (event.type == AssetEvent.Type.import_queued || event.type == AssetEvent.Type.imported) {
			AssetStore assetStore = AssetStore.getInstance(this);
			int total = assetStore.getRecentImportTotal();
			int currentCount = AssetTaskManager.getInstance(this).getImportingCount();
			if (currentCount == 0) {
				chatHead.setMode(ChatHead.MODE_NORMAL);
				importing = false;
				refresh();
			} else {
				chatHead.setMode(ChatHead.MODE_PROGRESSING);
				importing = true;
				refresh();
			}
			float progress = 1f * total/(float)(total+currentCount);
			chatHead.setProgress(progress);
		}
	}

}
