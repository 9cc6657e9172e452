package com.jalvonix.cloudcam.io;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.notifications.GlobalNotifications;
import com.jalvonix.cloudcam.settings.Settings;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Uploads an image asset.
 */
public class UploadImageTask extends AssetTask {
    /**
     * Private copy of the source file, made off the main thread. This copy is what gets uploaded.
     * It is deleted on both completion and failure, so the asset's own files are never removed
     * here.
     */
    private File taskFile;
    private FileChannel fileChannel;
    public boolean uploading = false;

    /**
     * Constructor
     *
     * @param context top level context for this application
     * @param asset {@link com.jalvonix.cloudcam.data.Asset} being uploaded
     */
    public UploadImageTask(Context context, Asset asset) {
        super(context, asset);
        isUpload = true;

        if (asset.isVideo) {
            // video assets are uploaded in parts by UploadVideoPartTask
            Trace.error("UploadImageTask can only be used with image assets (isVideo == true)");
            // Called during construction, before run, so a video asset is reported as failed at
            // once.
            onError();
        } else {
            // Clearing failedUploadTime means a queued upload starts with no backoff. onError sets
            // it again on failure.
            asset.failedUploadTime = 0; // reset backoff time here
            asset.save(context); // save storage
            AssetEventDispatcher.getInstance(context).
                    dispatch(new AssetEvent(asset, AssetEvent.Type.upload_queued));
        }
    }

    /**
     * Overrides {@link com.jalvonix.cloudcam.io.AssetTask#run}, gets the local file from the asset
     */
    @Override
    public void run() {
        super.run();

        // use the temp file, or the asset's own file if the asset is not optimized
        File file = asset.getTempFile();
        // Only an unoptimized asset may fall back to its own file. An optimized asset with no temp
        // file ends in an error below.
        if ((file == null || !file.exists()) && !asset.optimized) {
            file = asset.getFile();
        }

        AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
        if (file == null || !file.exists()) {
            Trace.error("UploadImageTask !file.exists() " + file);
            onError();
            dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));
        } else {
            // copy to a temp file then upload
            final File sourceFile = file;

            // The copy runs on a background thread. onPostExecute runs on the main thread, so
            // startUpload and the request chain start from there.
            new AsyncTask<Void, Void, File>() {
                @Override
                protected File doInBackground(Void... params) {
                    File taskFile = FileUtils.getTempImageFile(context);
                    FileUtils.copyFile(sourceFile, taskFile);
                    return taskFile;
                }

                @Override
                protected void onPostExecute(File file) {
                    taskFile = file;
                    startUpload();
                }
            }.execute();
        }
    }

    private void startUpload() {
        // Covers a copy that was never made. onFailure removes any partial file and reports the
        // error.
        if (taskFile == null || !taskFile.exists()) {
            onFailure();
        } else {
            uploading = true;
            AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
            dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.upload_started));

            RestClient.getInstance(context).getS3Url(asset.isVideo, new JsonHttpResponse() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Trace.warn( response);
                    try {
                        // input paramters for uploadFileToS3
                        String timestamp = response.getString("timestamp");
                        String accessKeyId = response.getString("accessKeyId");
                        final String uploadUrl = response.getString("uploadUrl");
                        String signature = response.getString("signature");

                        // once the file is on s3, the server is told about the upload
                        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
                                Trace.warn("upload success : " + uploadUrl);
                                asset.originalURL = uploadUrl;

                                // inform the server of the uploaded asset. Once this succeeds the
                                // upload is complete
                                RestClient.getInstance(context).postUpload(asset, asset.originalURL, new JsonHttpResponse() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] responseHeaders, JSONObject result) {
                                        // With FAIL_UPLOADS set, the failure path runs even after
                                        // the server accepted the upload, so the asset is never
                                        // marked uploaded.
                                        if (Settings.FAIL_UPLOADS.get(context)) {
                                            UploadImageTask.this.onFailure();
                                        } else {
                                            Trace.warn("uploadFileToS3 result: " + result);
                                            try {
                                                // A response without fileId throws here and goes to
                                                // the catch, leaving uploaded false.
                                                asset.fileId = result.getString("fileId");
                                                asset.setExifExtraData(context);
                                                asset.uploaded = true;
                                                asset.uploadTs = Formatting.getTime();
                                                asset.save(context);
                                                AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(asset, AssetEvent.Type.upload_complete));
                                                // after upload, delete the temp file of the asset
                                                AssetTaskManager tasks = AssetTaskManager.getInstance(context);
                                                // Queued only after uploaded was saved as true.
                                                // UploadSizeTask's canStart needs that flag.
                                                tasks.addTask(new DeleteTempTask(context, asset));

                                                // then tell the server the optimized size
                                                tasks.addTask(new UploadSizeTask(context, asset));

                                                // uploaded...
                                                onComplete();
                                            } catch (Exception e) {
                                                Trace.error("RestClient.postUploaded failed", e);
                                                UploadImageTask.this.onFailure();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(int statusCode, Header[] headers, Throwable failure) {
                                        Trace.error("RestClient.postUpload failed", failure);
                                        UploadImageTask.this.onFailure();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Trace.error("upload failed : " + uploadUrl, error);
                                RestClient.getInstance(context).postErrorLog(responseBody, "location", "UploadImageTask.startUpload");
                                UploadImageTask.this.onFailure();
                            }
                        };

                        // upload file, handler is called when the upload ends
                        fileChannel = RestClient.getInstance(context).uploadFileToS3(asset.isVideo,
                                uploadUrl, signature, accessKeyId, taskFile, 0, -1, timestamp, handler);
                    } catch (Exception e) {
                        Trace.error("Failed to upload to S3 : ", e);
                        UploadImageTask.this.onFailure();
                    }
                }

                @Override
                public void onFail(int statusCode, Header[] headers, Throwable failure) {
                    UploadImageTask.this.onFailure();
                }
            });
        }
    }

    /**
     * Overrides {@link com.jalvonix.cloudcam.io.AssetTask#onComplete}. Deletes the temp
     * upload file
    */
    @Override
    public void onComplete() {
        if (taskFile != null && taskFile.exists()) {
            taskFile.delete();
        }
        super.onComplete();
    }

    /**
     * Overrides {@link com.jalvonix.cloudcam.io.AssetTask#onError}, dispatches an
     * upload_failed event and records the failed upload time
     */
    @Override
    public void onError() {
        AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(asset, AssetEvent.Type.upload_failed));
        // No failure time is recorded when wifi went off recently, so a dropped connection does
        // not start a backoff.
        if (!GlobalNotifications.wifiRecentlyOff()) {
            asset.failedUploadTime = new Date().getTime();
            asset.save(context);
        }
        super.onError();
    }

    /**
     * Unlike onError, this also deletes the temp copy and dispatches an error event after
     * upload_failed.
     */
    private void onFailure() {
        if (taskFile != null && taskFile.exists()) {
            taskFile.delete();
        }
        onError();
        AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(asset, AssetEvent.Type.error));
    }

    /**
     * Overridden to enforce settings.
     *
     * @param haveWifi wifi is on
     * @param haveCell cell data exists
     * @return true if Task can be started (if this returns false the Task will be queued)
     */
    @Override
    public boolean canStart(boolean haveWifi, boolean haveCell) {
        // if wifi only is turned on, then wifi is required. If wifi only is not turned on, any
        // connection is ok
        return Settings.WIFI_ONLY.get(context) ? haveWifi : (haveCell || haveWifi);
    }

    /**
     * Overrides {@link com.jalvonix.cloudcam.io.AssetTask#checkProgress}, provides
     * estimated progress of the upload.
     */
    @Override
    public void checkProgress() {
        float lastProgress = progress;
        // Until the S3 upload has started there is no channel, so progress stays at 0.
        if (fileChannel == null) {
            progress = 0;
        } else {
            try {
                if (taskFile != null && taskFile.exists()) {
                    // Scaled and capped at 0.99, so the channel position alone never shows the
                    // upload as finished. For example, 3 MB read of a 4 MB file gives 0.7425.
                    progress = Math.min(0.99f, (0.99f * fileChannel.position()) /
                            (float) taskFile.length());
                }
            } catch(Exception e) {
                Trace.warn("UploadImageTask.getProgress exception", e);
            }
        }

        // An event is sent only when the value changed, so repeated polls with no progress stay
        // silent.
        if (progress != lastProgress) {
            AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(asset, AssetEvent.Type.progress));
        }
    }
}
