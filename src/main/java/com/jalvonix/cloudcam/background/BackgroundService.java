package com.jalvonix.cloudcam.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.io.AssetTaskManager;

/**
 * Started on each alarm; every start command hands the alarm on to AssetTaskManager, and nothing
 * binds to it.
 */
public class BackgroundService extends Service {

    @Override
    public void onCreate() {
        Trace.info("Service.onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each start request, so repeated starts trigger repeated alarm handling. In a
        // process the alarm started, init loads the queue and the connectivity first.
        AssetTaskManager.getInstance(this).init();
        AssetTaskManager.getInstance(this).onAlarm();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Trace.info("Service.onDestroy()");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Trace.info("Service.onBind()");
        // Returning null refuses binding; the service is used only through start requests.
        return null;
    }
}
