/*
 * Handles push messages delivered through a wakeful broadcast: each intent is logged with all its
 * extras, then dispatched on its trackParam value. A daily-import message is replaced by a savings
 * or import summary built from the local asset stores. A transcode-complete message marks the
 * matching asset as transcoded and wakes the task manager, and an upload-logs message sends user
 * and queue stats. Any non-empty resulting message is posted as the single app notification, and
 * the wakeful intent is completed at the end. The static helpers post or cancel that same
 * notification id from any context.
 */
package com.jalvonix.cloudcam.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.main.StatsLogger;

import java.util.HashMap;
import java.util.List;

/**
 * Handles incoming Google Cloud Messaging push messages.
 */
public class GcmIntentService extends IntentService {
	/**
	 * trackParam value that selects the daily savings or import summary.
	 */
	private static final String IMPORT_DAILY_NOTIF = "import_daily_notif";
	private static final String MESSAGE = "message";
	private static final String FILE_ID = "fileId";
	private static final String TRACK_PARAM = "trackParam";
	private static final String UPLOAD_LOGS = "upload_logs";
	private static final String DAILY_INACTIVE = "DAILY_INACTIVE";
	private static final String DAILY_ACTIVE = "DAILY_ACTIVE";
	private static final String TRANSCODE_COMPLETE = "transcode_complete";
	/**
	 * Shared id for every notification posted here, so each new post replaces the previous one and
	 * cancelNotifications clears it.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	/**
	 * Runs the daily-import path on the caller's thread with a hand-built service attached to the
	 * given context, so the summary notification can be produced without a push arriving.
	 */
	public static void test(Context c) {
		GcmIntentService service = new GcmIntentService();
		service.attachBaseContext(c);
		Intent testIt = new Intent();
		testIt.putExtra("trackParam", IMPORT_DAILY_NOTIF);
		service.onHandleIntent(testIt);
	}

	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String trackParam = intent.getStringExtra(TRACK_PARAM);
		String newMessage = intent.getStringExtra(MESSAGE);
		boolean showImportPage = false;
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Push Notification Received trackParam: " + trackParam + "\n");
		stringBuilder.append("Message: " + newMessage + "\n");
		for (String key : extras.keySet()) {
			stringBuilder.append("Extra: " + key + " = " + extras.get(key) + "\n");
		}
		Trace.warn(stringBuilder.toString());
		// Daily summary: first counts assets in the store that are not imported and were created
		// within the last day, where dayOld is now minus 86,400,000 ms.
		if (IMPORT_DAILY_NOTIF.equals(trackParam)) {
			long now = Formatting.getTime();
			long dayOld = now - (24 * 60 * 60 * 1000);
			AssetStore assetStore = AssetStore.getInstance(this);
			List<Asset> assets = assetStore.getAssets();
			int photos = 0;
			int videos = 0;
			long savingsSum = 0;
			for (Asset asset : assets) {
				if (!asset.imported && asset.createdTs >= dayOld) {
					if (asset.isVideo) {
						videos++;
					} else {
						photos++;
					}
					savingsSum += asset.getSpaceSavings();
				}
			}

			// A positive total means recent store items can save space, so the savings text wins.
			// Counts are added only when non-zero and plural flags are true only above one, e.g. 1
			// photo and 3 videos give photo_plural false and video_plural true.
			if (savingsSum > 0) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (photos > 0) {
					params.put("photo_count", photos);
				}
				params.put("photo_plural", photos > 1);
				if (videos > 0) {
					params.put("video_count", videos);
				}
				params.put("video_plural", videos > 1);
				params.put("space_savings", Formatting.formatMB1(savingsSum));
				newMessage = Formatting.mustache(this, R.string.notification_savings, params);
			} else {
				// Otherwise reads a NativeAssetStore built with the same cutoff and estimates each
				// item's saving as 90% of its original size, e.g. 10,000,000 bytes counts as
				// 9,000,000.
				NativeAssetStore importStore = new NativeAssetStore(this, dayOld);
				int importCount = importStore.getCount();
				if (importCount > 0) { // make sure there is something to import
					// Counters are reset because the first loop's values came from the other
					// store.
					photos = 0; videos = 0;	savingsSum = 0;
					for (int i = 0; i < importCount; ++i) {
						Asset asset = importStore.getAsset(i);
						if (asset.isVideo) {
							videos++;
						} else {
							photos++;
						}
						savingsSum += asset.originalFileSize * 9L / 10L;
					}
					HashMap<String, Object> params = new HashMap<String, Object>();
					if (photos > 0) {
						params.put("photo_count", photos);
					}
					params.put("photo_plural", photos > 1);
					if (videos > 0) {
						params.put("video_count", videos);
					}
					params.put("video_plural", videos > 1);
					params.put("space_savings", Formatting.formatMB1(savingsSum));
					newMessage = Formatting.mustache(this, R.string.notification_import, params);
					// This summary makes the notification open the import page.
					showImportPage = true;
				} else {
					// With nothing to import, a default text is used so the daily push still
					// produces a notification.
					newMessage = getString(R.string.notification_default);
				}
			}
		} else if (TRANSCODE_COMPLETE.equals(trackParam)) {
			// The asset is looked up by the fileId extra; an unknown id leaves everything
			// unchanged and posts nothing unless the push carried a message.
			String fileId = extras.getString(FILE_ID);
			Asset asset = AssetStore.getInstance(this).getByFileId(fileId);
			if (asset != null) {
				// The flag is set before onAlarm runs, so the woken task manager finds the asset
				// already marked.
				asset.transcoded = true;
				AssetTaskManager.getInstance(this).onAlarm();
			}
		} else if (UPLOAD_LOGS.equals(trackParam)) {
			StatsLogger.logUserStats(this, true);
			StatsLogger.logQueueStats(this, true);
		}
		// Other trackParams notify only when the push itself carried a non-empty message.
		if (newMessage != null && newMessage.length() > 0) {
			sendNotification(newMessage, showImportPage);
		}
		// Completes the wakeful intent through GcmBroadcastReceiver once all handling above has
		// finished.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	public void sendNotification(String msg, boolean showImportPage) {
		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		Intent resumeIntent = new Intent(this, MainActivity.class);
		// Only the import summary adds the page extra that MainActivity receives.
		if (showImportPage) {
			resumeIntent.putExtra("page", "import");
		}
		// SINGLE_TOP with CLEAR_TOP brings back a running MainActivity instead of stacking a new
		// one.
		resumeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CANCEL_CURRENT drops any earlier pending intent with request code 0, so the current page
		// extra is delivered rather than a stale one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				resumeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.app_icon)
		.setContentText(msg)
		.setContentTitle(getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(msg));

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	/**
	 * Context-based variant for callers outside the service: same notification id and layout, but
	 * no page extra and default PendingIntent flags.
	 */
	public static void sendNotification(Context context, String msg) {
	    NotificationManager mNotificationManager = (NotificationManager)
	            context.getSystemService(Context.NOTIFICATION_SERVICE);
	    Intent resumeIntent = new Intent(context, MainActivity.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
	            resumeIntent, 0);
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.app_icon)
	    .setContentTitle(context.getString(R.string.app_name))
	    .setStyle(new NotificationCompat.BigTextStyle()
	    .bigText(msg))
	    .setContentText(msg);
	    mBuilder.setContentIntent(contentIntent);
	    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	/**
	 * Removes whichever notification was last posted under NOTIFICATION_ID.
	 */
	public static void cancelNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);
	}
}
