/*
 * Deletes an asset on the server and then removes it locally. The constructor marks the asset
 * deleted as soon as the task is built. run posts the asset's clientPath to postDeleteUploads.
 * Both success response shapes finish through onComplete before dropping the AssetStore and
 * Variables entries, while a failure drops them too and then reports through onError.
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;

import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.Variables;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteTask extends AssetTask {

  public DeleteTask(Context context, Asset asset) {
    super(context, asset);
    asset.deleted = true;
  }

  public void run(){
    // Guarded so a second run while the request is in flight sends nothing.
    if (!running){
      super.run();
      ArrayList<String> deleteFiles = new ArrayList<String>();
      deleteFiles.add(asset.clientPath);
      RestClient.getInstance(context).postDeleteUploads(deleteFiles, new JsonHttpResponse(){
        public void onSuccess(int statusCode, Header[] headers, JSONArray jsonRoot){
          Trace.warn("deleteImage success: " + jsonRoot);
          DeleteTask.this.onComplete();
          AssetStore.getInstance(DeleteTask.this.context).remove(DeleteTask.this.asset);
          Variables.deleteAsset(DeleteTask.this.context, DeleteTask.this.asset);
        }
        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonRoot){
          Trace.warn("deleteImage success: " + jsonRoot);

          // onComplete saves the asset, so it runs before the stored record is removed
          DeleteTask.this.onComplete();
          AssetStore.getInstance(DeleteTask.this.context).remove(DeleteTask.this.asset);
          Variables.deleteAsset(DeleteTask.this.context, DeleteTask.this.asset);
        }

        // The local records are removed even when the server call fails.
        public void onFail(int statusCode, Header[] headers, Throwable t){
          AssetStore.getInstance(DeleteTask.this.context).remove(DeleteTask.this.asset);
          Variables.deleteAsset(DeleteTask.this.context, DeleteTask.this.asset);
          DeleteTask.this.onError(t);
        }
      });
    }
  }

  /**
   * Overrides the base check and ignores minStartTime, so a delay from setDelay or retry does not
   * hold this task back. It needs only one connection flag set.
   */
  public boolean canStart(boolean wifi, boolean cell){
    return wifi || cell;
  }
}
