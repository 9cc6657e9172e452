/*
 * Tracks connectivity for the asset task manager and turns optimize and restore events into
 * summary toasts while the app is in the background. connectivityChanged compares the active
 * network with the last seen wifi and mobile state. On a change it copies the new state into
 * AssetTaskManager, resets failed uploads when wifi is lost, requeues tasks when wifi returns and
 * dispatches a connectivity event. onAssetEvent accumulates counts across a batch, shows one toast
 * when the last related task finishes, then clears the counters. One static instance holds this
 * state.
 */
package com.jalvonix.cloudcam.notifications;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.main.StatsLogger;

import java.util.Date;

public class GlobalNotifications implements AssetEventListener {
	public static final long alarmPeriod = 250;
	/**
	 * Set when wifi drops; wifiRecentlyOff is true for 10,000 ms afterwards, e.g. a drop at
	 * t=50,000 reports true until t=60,000.
	 */
	public static long wifiOffTime = 0;
	public static boolean wifiRecentlyOff() {
		return (new Date().getTime()) - wifiOffTime < 10000;
	}
	// -----------------------------------------------------------------------------------------

	private static GlobalNotifications instance;
	public static GlobalNotifications getInstance(Context context) {
		if (instance == null) {
			instance = new GlobalNotifications();
			instance.context = context;
			instance.connMgr =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return instance;
	}
	/**
	 * Returns early only when there is neither a context nor an existing instance; with an
	 * instance, getInstance ignores a null context. Queue stats are logged after each check while
	 * wifi is up.
	 */
	public static void connectivityChanged(Context context) {
		if (context == null && instance == null) {
			Trace.warn("GlobalNotifications.connectivityChanged instance == null");
			return;
		}
		GlobalNotifications notifications = getInstance(context);
		notifications.checkConnectivity();
		if (notifications.wifiWasConnected) {
			StatsLogger.logQueueStats(notifications.context, false);
		}
	}
	private ConnectivityManager connMgr;
	private Context context;
	private long bytesFreed = 0;
	private int photosOptimized = 0;
	private int videosOptimized = 0;
	private int photosRestored = 0;
	private int videosRestored = 0;
	private boolean alarmIsRunning = false;
	private boolean wifiWasConnected = false;
	private boolean mobileWasConnected = false;
	/**
	 * Wifi and ethernet both count as wifi, any other connected or connecting type counts as
	 * mobile, and no active network counts as neither.
	 */
	private void checkConnectivity() {
		if (context == null) {
			Trace.warn("AssetTaskManager.checkConnectionStatus context == null");
			return;
		}
		try {
			boolean connectedWifi = false, connectedMobile = false;
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
						networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					connectedWifi = true;
				} else {
					connectedMobile = true;
				}
			}
			// Compared with the previous check rather than with the task manager, so repeated
			// broadcasts with an unchanged state do nothing.
			boolean connectivityDidChange = connectedWifi != wifiWasConnected || connectedMobile != mobileWasConnected;
			wifiWasConnected = connectedWifi;
			mobileWasConnected = connectedMobile;
			if (connectivityDidChange) {
				Trace.info("Connectivity change detected!");
				AssetTaskManager assetManager = AssetTaskManager.getInstance(context);
				// Transitions are judged against the task manager's own flag before it is
				// overwritten below.
				boolean wifiBecameAvailable = !assetManager.wifiConnected && connectedWifi;
				boolean wifiBecameUnavailable = assetManager.wifiConnected && !connectedWifi;
				assetManager.wifiConnected = connectedWifi;
				assetManager.cellConnected = connectedMobile;
				// checkStartTask runs after both flags are updated, so it decides with the new
				// network state.
				assetManager.checkStartTask();
				if (wifiBecameUnavailable) {
					// Recorded so wifiRecentlyOff can report a drop within the last 10 seconds.
					wifiOffTime = new Date().getTime();
					AssetStore.getInstance(context).resetFailedUploads(true);
				}

				// notify listeners of the connectivity change
				AssetEvent assetEvent = new AssetEvent(AssetEvent.Type.connectivity_changed);
				AssetEventDispatcher.getInstance(context).dispatch(assetEvent);
				if (wifiBecameAvailable) {
					// Requeueing happens only after listeners have been told of the change.
					AssetStore.getInstance(context).requeueTasks(AssetTaskManager.getInstance(context));
				}
			}
		} catch (Exception e) {
			Trace.error("AssetTaskManager.checkConnectionStatus failed", e);
		}
	}
	/**
	 * Returns "Nothing has been " for zero items, "1 item has been " for one, and e.g. "3 items
	 * have been " for three.
	 */
	private String itemCountsToEnglish(int videoCount, int photoCount) {
		int totalCount = videoCount + photoCount;
		String photoItems = "";
		String videoItems = "";
		String total = "";
		if (totalCount == 0) {
			return "Nothing has been ";
		}
		if (videoCount > 1) {
			videoItems = Integer.toString(videoCount) + " videos";
		}
		if (photoCount > 1) {
			photoItems = Integer.toString(photoCount) + " photos";
		}
		total = (totalCount > 1 ? Integer.toString(totalCount) + " items have been " : "1 item has been ");
		return total;
	}
	@Override
	public void onAssetEvent(AssetEvent assetEvent) {
		// While MainActivity is in the foreground the event is not counted at all, so that work
		// never appears in a later toast.
		if ("uitest".equals("prod") ||
			 (MainActivity.instance != null &&
			  MainActivity.instance.isInForeground())) {
			return; // user is still in the app
		}
		Toast toast = null;
		if (assetEvent.type == AssetEvent.Type.optimized && !assetEvent.spurious) {
			// Per-item saving is original minus transcoded size, summed across the batch.
			bytesFreed += (assetEvent.asset.originalFileSize - assetEvent.asset.transcodedFileSize);
			if (assetEvent.asset.isVideo) {
				videosOptimized++;
			} else {
				photosOptimized++;
			}
			// While another optimize task remains, the counts stay pending so a single toast
			// summarizes the whole batch.
			if (AssetTaskManager.getInstance(context).hasOtherOptimizeTasks(assetEvent.asset)) {
				// ignoring this, since there's still another task running
				return;
			}
			// e.g. 5,242,880 bytes gives 5.0, formatted as "5.0 MB".
			float savedMegaBytes = bytesFreed / 1024f / 1024f;
			String message = String.format("%.1f MB", savedMegaBytes);
			String body = "";
			// A batch with both photos and videos uses the mixed string; several items of one type
			// use the plural string with the photo or video tab label; a single item uses the
			// singular string.
			if (videosOptimized > 0 && photosOptimized > 0) {
				body = Formatting.internationalize(context, R.string.notifications_mixed_items_compressed,
						"[item count]", videosOptimized + photosOptimized,
						"[photo count]", photosOptimized,
						"[video count]", videosOptimized,
						"[saved space]", message);
			} else if (videosOptimized + photosOptimized > 1) {
				body = Formatting.internationalize(context, R.string.notifications_items_compressed,
						"[item count]", videosOptimized + photosOptimized,
						"[item type]", context.getString(photosOptimized > 0 ? R.string.camera_photo_tab : R.string.camera_video_tab),
						"[saved space]", message);
			} else {
				body = Formatting.internationalize(context, R.string.notifications_item_compressed,
						"[item type]", context.getString(photosOptimized > 0 ? R.string.camera_photo_tab : R.string.camera_video_tab),
						"[saved space]", message);
			}
			toast = Toast.makeText(context, body, Toast.LENGTH_LONG);
			// Counters are cleared only after a toast is built, which starts the next batch.
			bytesFreed = 0;
			photosOptimized = videosOptimized = 0;
		} else if (assetEvent.type == AssetEvent.Type.restored && !assetEvent.spurious) {
			if (assetEvent.asset.isVideo) {
				videosRestored++;
			} else {
				photosRestored++;
			}
			// Restores are batched the same way as optimizations, without a space figure.
			if (AssetTaskManager.getInstance(context).hasOtherRestoreTasks(assetEvent.asset)) {
				// don't do anything, another asset is still being restored
				return;
			}
			String body = "";
			int totalItems = videosRestored + photosRestored;
			if (videosRestored > 0 && photosRestored > 0) {
				body = Formatting.internationalize(context, R.string.notifications_mixed_items_restored,
						"[item count]", totalItems,
						"[photo count]", photosRestored,
						"[video count]", videosRestored);
			} else if (totalItems > 1) {
				body = Formatting.internationalize(context, R.string.notifications_items_restored,
						"[item count]", totalItems,
						"[item type]", context.getString(photosRestored > 0 ? R.string.camera_photo_tab : R.string.camera_video_tab));
			} else {
				body = Formatting.internationalize(context, R.string.notifications_item_restored,
						"[item type]", context.getString(photosRestored > 0 ? R.string.camera_photo_tab : R.string.camera_video_tab));
			}
			toast = Toast.makeText(context, body, Toast.LENGTH_LONG);
			photosRestored = videosRestored = 0;
		}

		// A toast exists only when a batch has just finished; other event types leave it null and
		// show nothing.
		if (toast != null) {
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
	}
}
