/*
 * Deletes an asset's temporary file off the main thread, clears tempPath and saves the asset.
 * onPostExecute then calls onComplete on the main thread, which removes the task from the queue
 * whether or not the deletion succeeded.
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;

import java.io.File;

public class DeleteTempTask extends AssetTask {

  public DeleteTempTask(Context context, Asset asset) {
    super(context, asset);
  }

  /**
   * There is no running guard, so a second call logs an error in super.run and starts another
   * deletion.
   */
  public void run() {
    super.run();
    new AsyncTask<Void,Void,Boolean>(){
      protected Boolean doInBackground(Void... params){
        Boolean success;
        try {
          File file = asset.getTempFile();
          if (file != null && file.exists()) {
            file.delete();
          }
          asset.tempPath = null;
          asset.save(context);
          Trace.info("TempFile deleted");
          success = true;
        } catch(Exception e){
          Trace.warn("DeleteTempTask failed for some reason");
          success = false;
        }
        return success;
      }

      protected void onPostExecute(Boolean success){
        onComplete();
      }
    }.execute();

  }
}
