/*
 * Broadcast receiver that logs each received action, refreshes the shared connectivity state and
 * then wakes the asset task manager.
 */
package com.jalvonix.cloudcam.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.io.AssetTaskManager;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Check the connectivity status and run any pending tasks
    	Trace.debug(ConnectivityReceiver.class.getSimpleName(), "action: " + intent.getAction());
    	// Connectivity is refreshed first, so the task manager's wifi and cell flags are already
    	// updated when onAlarm runs.
    	GlobalNotifications.connectivityChanged(context);
    	AssetTaskManager.getInstance(context).onAlarm();
    }
}
