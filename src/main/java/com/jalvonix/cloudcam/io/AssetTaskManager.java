/*
 * Keeps one process-wide queue of AssetTasks and decides which of them may run. Work enters
 * through addTask or addRetry, and adds, removeTask and the alarm all lead to checkStartTask. That
 * posts a scheduling pass to the main thread, which starts waiting tasks within per-type
 * concurrency limits, one task per asset and one disk transfer at a time. A repeating wakeup alarm
 * aimed at BackgroundService keeps passes coming while tasks wait on delays. A separate Handler
 * loop polls checkProgress on running tasks.
 */
package com.jalvonix.cloudcam.io;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.background.BackgroundService;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.notifications.GlobalNotifications;
import com.jalvonix.cloudcam.settings.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssetTaskManager {
  // ***************************************************************************
  // Singleton
  // ***************************************************************************
  private static AssetTaskManager instance;
  /**
   * Five minutes in milliseconds; the interval between alarm-driven scheduling passes while the
   * queue is not empty.
   */
  public static final long alarmPeriod = 1000 * 60 * 5;

  private Context context;
  private List<AssetTask> queue;
  /**
   * Static, and checked by startAlarm so the alarm is not registered again while it is already
   * set.
   */
  private static boolean alarmIsRunning = false;

  public boolean wifiConnected = false;
  public boolean cellConnected = false;

  private Handler progressHandler;
  private Runnable progressRunnable;
  private long progressPollInterval = 100;
  private boolean initialized = false;

  /**
   * Upper bounds on running tasks per media type and direction, compared against the counts
   * gathered in each scheduling pass.
   */
  private int maxConcurrentPhotoUploads = 2;
  private int maxConcurrentVideoUploads = 1;
  private int maxConcurrentVideoDownloads = 2;
  private int maxConcurrentPhotoDownloads = 2;
    
  public static synchronized AssetTaskManager getInstance(Context context){
    if (instance == null){
      // The application context is kept so the singleton does not hold an Activity for the life of
      // the process.
      instance = new AssetTaskManager(context.getApplicationContext());
    }
    return instance;
  }

  public AssetTaskManager(Context context) {
    this.context = context;
    // Wrapped so single add, remove and get calls from callback threads and the main thread do not
    // interleave; scheduling iterates over copies or by index from the end.
    queue = Collections.synchronizedList(new ArrayList<AssetTask>());
    // The no-argument Handler binds to the looper of the thread that constructs the manager, so
    // progress polling runs there.
    progressHandler = new Handler();
    progressRunnable = new Runnable() {
      @Override
      public void run() {
        pollProgress();
        // Reschedules itself every 100 ms until stopPollingProgress removes the pending callback.
        progressHandler.postDelayed(progressRunnable, progressPollInterval);
      }
    };
  }

  public void startPollingProgress() {
    // Removing any pending callback first keeps a single polling chain; two chains would double
    // the poll rate.
    stopPollingProgress();
    progressRunnable.run();
  }

  public void stopPollingProgress() {
    progressHandler.removeCallbacks(progressRunnable);
  }

  private void pollProgress() {
    // Walks backwards by index so a task removed during the poll does not shift entries not yet
    // visited.
    for (int i = queue.size() - 1; i >= 0; i--) {
      AssetTask task = queue.get(i);
      if (task.running) {
        task.checkProgress();
      }
    }
  }

  public void init(){
    // The connectivity notification is sent on every call. Only the first call starts a pass and,
    // for a registered user, asks AssetStore to enqueue its pending tasks.
    GlobalNotifications.connectivityChanged(context);
    if (!initialized){
      initialized = true;
      checkStartTask();
      if (!User.needsToRegister(context)){
        AssetStore.getInstance(context).queueTasks(this);
      }
    }
  }

  public synchronized void addRetry(AssetTask task){
    Trace.info("addRetry " + task.toString());
    // Marks the task idle and pushes minStartTime five minutes ahead. No pass starts here, so the
    // task is picked up by the alarm or by a later pass once the delay is over.
    task.running = false;
    task.setDelay();
    if (!queue.contains(task)){
      queue.add(task);
    }
    startAlarm();
  }

  public synchronized void addTask(AssetTask task){
    // contains uses equals, so re-adding a queued task only starts the alarm and a pass.
    if (!queue.contains(task)){
      queue.add(task);
    }
    startAlarm();
    checkStartTask();
  }

  public synchronized void onAlarm() {
    checkStartTask();
  }

  public synchronized void checkStartTask(){
    Runnable runnable = new Runnable() {
      public void run() {
        checkStartTaskThread();
      }
    };

    // Posting to the main looper makes every scheduling pass run on one thread, one after another,
    // whatever thread called checkStartTask.
    Handler threadHandler = new Handler(Looper.getMainLooper());
    threadHandler.post(runnable);
  }

  private void checkStartTaskThread(){
    Trace.info(toString());
    // While registration is pending, only a RegisterTask is run and other queued tasks wait. One
    // is created and queued if none exists, and the alarm keeps passes coming.
    if (User.needsToRegister(context)){
      RegisterTask registerTask = null;
      for (AssetTask task : new ArrayList<AssetTask>(queue)){
        if (task instanceof RegisterTask){
          registerTask = (RegisterTask)task;
          break;
        }
      }

      if (registerTask == null){
        registerTask = new RegisterTask(context, null);
        queue.add(registerTask);
      }

      if (!registerTask.running && registerTask.canStart(wifiConnected, cellConnected)){
        registerTask.run();
      }

      startAlarm();
    } else {
      boolean diskTransfer = false;
      ArrayList<Asset> activeAssets = new ArrayList<Asset>();
      int uploadPhotoCount = 0;
      int uploadVideoCount = 0;
      int downloadPhotoCount = 0;
      int downloadVideoCount = 0;
      // gather some basic stats on running tasks
      for (AssetTask task : new ArrayList<AssetTask>(queue)){
        if (task.running){
          boolean uploadFinishedExcluded = false;
          if (task instanceof UploadImageTask){
            uploadFinishedExcluded = ((UploadImageTask)task).uploading;
          }
          if (!uploadFinishedExcluded && task.asset != null && !activeAssets.contains(task.asset)){
            activeAssets.add(task.asset);
          }

          if (task.isUpload){
            if (task.asset.isVideo){
              uploadVideoCount++;
            } else {
              uploadPhotoCount++;
            }
          }

          if (task.isDownload){
            if (task.asset.isVideo){
              downloadVideoCount++;
            } else {
              downloadPhotoCount++;
            }
          }
          
          if (task.isDiskTransfer){
            diskTransfer = true;
          }
        }
      }

      // The second loop walks from the end, so the most recently queued tasks get the first free
      // slots. Example: with two photo uploads running, uploadPhotoCount is 2, which meets
      // maxConcurrentPhotoUploads. A waiting photo upload then stays queued until a later pass,
      // after one upload finishes and removeTask calls checkStartTask.
      for (int i=queue.size()-1; i>=0; i--){
        AssetTask task = queue.get(i);
        if (!task.running){
          // A task with no asset is never held back by a busy asset; a task whose asset already
          // has a running task waits.
          if (task.asset == null || !activeAssets.contains(task.asset)){
            boolean startNow = true;
            
            if (task.asset != null){
              if (task.asset.isVideo){
                 if (task.isUpload && uploadVideoCount >= maxConcurrentVideoUploads){
                   startNow = false;
                 }
                 if (task.isDownload && downloadVideoCount >= maxConcurrentVideoDownloads){
                   startNow = false;
                 }
              } else {
                if (task.isUpload && uploadPhotoCount >= maxConcurrentPhotoUploads){
                  startNow = false;
                }
                if (task.isDownload && downloadPhotoCount >= maxConcurrentPhotoDownloads){
                  startNow = false;
                }
              }
            }
            
            // Only one disk transfer may run at a time, whatever the media type.
            if (diskTransfer && task.isDiskTransfer){
              startNow = false;
            }
            
            if (startNow && task.canStart(wifiConnected, cellConnected)){
              task.run();
              boolean uploadFinishedExcluded = false;
              if (task instanceof UploadImageTask){
                uploadFinishedExcluded = ((UploadImageTask)task).uploading;
              }
              // Counters and activeAssets are updated right after each start, so the rest of this
              // same pass respects the limits.
              if (!uploadFinishedExcluded && task.asset != null && !activeAssets.contains(task.asset)){
                activeAssets.add(task.asset);
              }
              // if 2 processes begin on the same asset they'll both be counted against the number of concurrent tasks
              // allowed for that type
              if (task.asset != null){
                if (task.asset.isVideo){
                  if (task.isUpload){
                    uploadVideoCount++;
                  } else if (task.isDownload){
                    downloadVideoCount++;
                  }
                } else {
                  if (task.isUpload){
                    uploadPhotoCount++;
                  } else if (task.isDownload){
                    downloadPhotoCount++;
                  }
                }
              }
              if (task.isDiskTransfer){
                diskTransfer = true;
              }              
            }
          }
        }
      }
      // The alarm is cancelled only when no task is left, running or waiting.
      if (alarmIsRunning && queue.size() == 0){
        stopAlarm();
      }
    }
  }

  public boolean dataEnabled(){
    // With the wifi-only setting on, a cellular connection alone is not enough.
    if (Settings.WIFI_ONLY.get(context)){
      return wifiConnected;
    } else {
      return cellConnected || wifiConnected;
    }
  }

  /**
   * destroy runs before removal, then a pass starts so the freed slot is filled; onComplete and
   * onError both come through here.
   */
  public void removeTask(AssetTask task){
    task.destroy();
    queue.remove(task);
    checkStartTask();
  }

  public void removeOptimizeTasks(Asset asset){
    for (int i=queue.size()-1; i>=0; i--){
      AssetTask task = queue.get(i);
      // Matches by reference. Setting interrupt lets a running task notice it was dropped, and
      // removal stops the manager from scheduling or polling it. The optimize temp file is then
      // deleted.
      if (task.asset == asset && (task instanceof OptimizeImageTask || (task instanceof DownloadVideoPartTask && ((DownloadVideoPartTask)task).optimize))){
        task.interrupt = true;
        queue.remove(task);
      }
    }

    File file = asset.getTempOptimizeFile();
    if (file != null && file.exists()){
      file.delete();
    }
  }

  public void removeRestoreTasks(Asset asset){
    for (int i=queue.size()-1; i>=0; i--){
      AssetTask task = queue.get(i);
      // Restore counterpart of the above: video part downloads without the optimize flag count as
      // restores.
      if (task.asset == asset && (task instanceof RestoreImageTask || (task instanceof DownloadVideoPartTask && !((DownloadVideoPartTask)task).optimize))){
        task.interrupt = true;
        queue.remove(task);
      }
    }

    File file = asset.getTempRestoreFile();
    if (file != null && file.exists()){
      file.delete();
    }
  }

  public AssetTask getTaskByAsset(Asset asset){
    // Searches from the end, so the most recently queued task for the asset is returned, or null
    // if there is none.
    for (int i = queue.size()-1; i >= 0; i--){
      AssetTask task = queue.get(i);
      if (task.asset == asset){
        return task;
      }
    }
    return null;
  }

  public ArrayList<AssetTask> getTasksByAsset(Asset asset){
    ArrayList<AssetTask> taskList = new ArrayList<AssetTask>();
    for (int i = queue.size()-1; i >= 0; i--){
      AssetTask task = queue.get(i);
      if (task.asset == asset){
        taskList.add(task);
      }
    }
    return taskList;
  }

  public synchronized void removeAllTasks(Asset asset){
    // Unlike removeTask, no destroy call and no new pass follow.
    for (int i=queue.size()-1; i>=0; i--){
      AssetTask task = queue.get(i);
      if (task.asset == asset){
          task.interrupt = true;
          queue.remove(task);
      }
    }
  }

  public synchronized void removeAllTasks(){
    for (int i=queue.size()-1; i>=0; i--){
      AssetTask task = queue.get(i);
      task.interrupt = true;
      queue.remove(task);
    }
  }

  public synchronized int getImportingCount(){
    int importCount = 0;
    for (int i=queue.size()-1; i>= 0; i--) {
      if (queue.get(i) instanceof ImportAssetTask){
        importCount++;
      }
    }
    return importCount;
  }

  public synchronized ArrayList<AssetTask> getImportingTasks(){
    ArrayList<AssetTask> tasks = new ArrayList<AssetTask>();
    for (int i=queue.size()-1; i>= 0; i--) {
      AssetTask task = queue.get(i);
      if (task instanceof ImportAssetTask){
        tasks.add(task);
      }
    }
    return tasks;
  }

  public synchronized void cancelImportingTasks(){
    for (int i=queue.size()-1; i>= 0; i--) {
      AssetTask task = queue.get(i);
      if (task instanceof ImportAssetTask){
        ImportAssetTask importTask = (ImportAssetTask)task;
        // Every import task is told to cancel, but only idle ones leave the queue here; running
        // ones stay until they report back.
        importTask.cancel();
        if (!task.running){
          queue.remove(i);
        }
      }
    }
  }

  public boolean hasUploadTask(Asset asset){
    for (AssetTask task : queue){
      if (task.asset == asset){
        if (task instanceof UploadImageTask || task instanceof UploadVideoPartTask){
          return true;
        }
      }
    }
    return false;
  }

  public boolean hasOtherOptimizeTasks(Asset asset){
    for (AssetTask task : queue){
      // Video part uploads count as optimize work in this check and in hasOptimizeTasks.
      if (task.asset != asset && (task instanceof OptimizeImageTask || task instanceof UploadVideoPartTask || (task instanceof DownloadVideoPartTask && ((DownloadVideoPartTask)task).optimize))){
        return true;
      }
    }
    return false;
  }

  public boolean hasOptimizeTasks(Asset asset){
    for (AssetTask task : queue){
      if (task.asset == asset && (task instanceof OptimizeImageTask || task instanceof UploadVideoPartTask || (task instanceof DownloadVideoPartTask && ((DownloadVideoPartTask)task).optimize))){
        return true;
      }
    }
    return false;
  }

  public boolean hasOtherRestoreTasks(Asset asset){
    for (AssetTask task : queue){
      if (task.asset != asset && (task instanceof RestoreImageTask || (task instanceof DownloadVideoPartTask && !((DownloadVideoPartTask)task).optimize))){
        return true;
      }
    }
    return false;
  }

  public boolean hasRestoreTasks(Asset asset){
    for (AssetTask task : queue){
      if (task.asset == asset){
        if (task instanceof RestoreImageTask || (task instanceof DownloadVideoPartTask && !((DownloadVideoPartTask)task).optimize)){
          return true;
        }
      }
    }
    return false;
  }

  public void startAlarm(){
    if (!alarmIsRunning){
      Intent intent = new Intent(context, BackgroundService.class);
      PendingIntent pending_intent = PendingIntent.getService(context, 0, intent, 0);
      AlarmManager alarm_mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      // ELAPSED_REALTIME_WAKEUP with a start time of now fires the service at once and then every
      // alarmPeriod, waking the device if needed. stopAlarm builds the same intent with request
      // code 0, so its PendingIntent matches and cancel finds it.
      alarm_mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmPeriod, pending_intent);
      alarmIsRunning = true;
    }
  }

  public void stopAlarm(){
    Intent intent = new Intent(context, BackgroundService.class);
    PendingIntent pending_intent = PendingIntent.getService(context, 0, intent, 0);
    AlarmManager alarm_mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarm_mgr.cancel(pending_intent);
    alarmIsRunning = false;
  }

  private boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Compares the class name against every running service that ActivityManager reports.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  public String toString(){
    StringBuilder sb = new StringBuilder();
    int running = 0;
    int waiting = 0;
    for (AssetTask task : queue){
      if (task.running){
        running++;
      } else {
        waiting++;
      }
    }
    
    // This summary is written to the trace at the start of every pass: the wifi flag, the running
    // and waiting counts, then one line per task.
    sb.append("checkStartTask " + wifiConnected + " Active:" + running + " Queue:" + waiting + "\n");
    for (AssetTask task : queue){
      sb.append("Queue: " + task.running + " " + task.getFileId() + " " + task.getClass().getCanonicalName() + "\n");
    }
    return sb.toString();
  }
}
