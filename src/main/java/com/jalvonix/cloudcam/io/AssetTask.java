/*
 * Base unit of work that AssetTaskManager queues and schedules. The manager reads the public flags
 * (running, isUpload, isDownload, isDiskTransfer) to decide what may start, then calls run. The
 * task reports back through onComplete, onError or retry, each of which goes through the manager
 * singleton. Subclasses override run and canStart, and minStartTime gates the base canStart so a
 * retried task waits out its delay.
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;

public class AssetTask {
  public Context context;
  public Asset asset;
  public boolean running = false;
  public boolean interrupt = false;
  public long minStartTime = 0;
  public int retryCount = 0;
  public float progress = 0.0f;
  public boolean allowCell = false;
  public boolean isUpload = false;
  public boolean isDownload = false;
  public boolean isDiskTransfer = false;

  public AssetTask(Context context, Asset asset){
    this.context = context;
    this.asset = asset;
  }

  /**
   * Only sets running; subclasses call super.run() first and then start their own work. A second
   * call logs an error but still proceeds.
   */
  public void run(){
    if (running){
      Trace.error(getClass().getCanonicalName() + " calling run on AssetTask that's already running");
    }
    running = true;
  }

  public boolean retry() {
    // Pre-increment makes the first call set retryCount to 1. Calls 1 through 9 re-queue the task;
    // the tenth returns false and the caller must give up.
    if (++retryCount < 10){
      AssetTaskManager.getInstance(context).addRetry(this);
      return true;
    }
    return false;
  }

  public void onError() {
    Trace.error(getClass().getCanonicalName() + " onError()");
    AssetTaskManager.getInstance(context).removeTask(this);
  }

  public void onError(Throwable t) {
    Trace.error(getClass().getCanonicalName() + " onError()", t);
    AssetTaskManager.getInstance(context).removeTask(this);
  }

  public void onComplete(){
    Trace.info(getClass().getCanonicalName() + " onComplete()");
    AssetTaskManager.getInstance(context).removeTask(this);
    if (asset != null){
      asset.save(context);
    }
  }

  public void destroy() {
    Trace.info(getClass().getCanonicalName() + " onDestroy()");
  }

  public String toString() {
    if (asset != null && asset.clientPath != null){
      return getClass().getCanonicalName() + " ..." + asset.clientPath.substring(asset.clientPath.length() - 7);
    } else {
      return getClass().getCanonicalName() + " no asset clientPath";
    }
  }

  public boolean canStart(boolean wifi, boolean cell){
    // The connection flags are ignored here; only the delay set by setDelay matters.
    if (minStartTime <= Formatting.getTime()){
      return true;
    }
    return false;
  }

  public String getFileId(){
    return asset == null ? null : asset.fileId;
  }

  public void setDelay() {
    // 300000 ms, five minutes, the same length as the manager's alarmPeriod.
    setDelay(1000*60*5);
  }

  public void setDelay(long delay) {
    minStartTime = Formatting.getTime() + delay;
  }

  public void checkProgress() {}

  public float getProgress(){
    return progress;
  }
}
