package com.jalvonix.cloudcam.io;

import android.content.Context;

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
 * Uploads one chunk of a video asset to the server.
 */
public class UploadVideoPartTask extends AssetTask {
    /**
     * 6 MiB is 6,291,456 bytes. Chunk i covers bytes from i * chunkSize up to the next chunk's
     * start.
     */
    public static final long chunkSize = 6 * 1024 * 1024; // 6 megs
    private String uploadUrl;
    private String accessKeyId;
    private String signature;
    private String timestamp;
    private String uploadId;
    private int partNumber;
    private String key;
    private int chunkIndex;
    private FileChannel fileChannel;
    private String ETag;
    /**
     * Counted per task instance, so each new chunk task starts at 0. The URL request retries and
     * the completion retries share the same limit.
     */
    private int retryCount = 0;

    /**
     * Constructor.
     *
     * @param context top level context for this application
     * @param asset {@link com.jalvonix.cloudcam.data.Asset} being uploaded
     * @param chunkIndex the chunk we are uploading
     * @param key the key returned by the server used to identify this upload (same for all chunks)
     */
    public UploadVideoPartTask(Context context, Asset asset, int chunkIndex, String key) {
        super(context, asset);
        isUpload = true;
        this.chunkIndex = chunkIndex;
        this.key = key; // multipart upload key

        // Only the first chunk dispatches upload_queued and, in run, upload_started, so a video
        // shows a single queued and a single started event.
        if (chunkIndex == 0) {
            AssetEventDispatcher.getInstance(context).
                    dispatch(new AssetEvent(asset, AssetEvent.Type.upload_queued));
        }

        asset.failedUploadTime =  0; // reset backoff time here
        asset.save(context); // save storage
    }

    /**
     * Overrides {@link com.jalvonix.cloudcam.io.AssetTask#run}, requests the upload url for this chunk
     */
    @Override
    public void run() {
        super.run();
        // Reset again because run may happen long after construction.
        asset.failedUploadTime =  0; // reset backoff time here
        asset.save(context); // save storage

        // Chunk 0 asks the server to begin a new multipart upload. Later chunks reuse the key it
        // returned.
        if (chunkIndex == 0) {
            getUrl();
            AssetEventDispatcher.getInstance(context).
                    dispatch(new AssetEvent(asset, AssetEvent.Type.upload_started));
        } else {
            getUrl(key, chunkIndex);
        }
    }

    // the initial async request is sent to the server to start the upload and get the key that
    // identifies the upload
    private void getUrl() {
        RestClient.getInstance(context).postUploadMulti(urlHandler);
    }

    // requests the upload url for a later chunk of the upload identified by key
    private void getUrl(String key, int chunkIndex) {
        // Server part numbers are 1-based, so chunkIndex 0 is part 1.
        RestClient.getInstance(context).postUploadMultiPart(key, chunkIndex + 1, urlHandler); //1based indexing...
    }

    // handles the response from the getUrl() methods above
    JsonHttpResponse urlHandler = new JsonHttpResponse() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Trace.warn(response);
            try {
                uploadUrl = response.getString("uploadUrl");
                accessKeyId = response.getString("accessKeyId");
                signature = response.getString("signature");
                timestamp = response.getString("timestamp");
                uploadId = response.getString("uploadId");
                partNumber = response.getInt("partNumber");
                key = response.getString("key");
                // Saved on the asset so the multipart upload is identified by the same key across
                // chunk tasks.
                asset.chunkKey = key;
                // success! now upload the part to s3
                uploadToS3();
            } catch (Exception e) {
                Trace.error("UploadPartTask.urlHandler failed to decode result : ", e);
                onError();
                // The same instance is re-queued, so retryCount carries over. Counting from the
                // first failure, at most 9 retries happen.
                if (++retryCount < 10) {
                    AssetTaskManager.getInstance(context).addRetry(UploadVideoPartTask.this);
                }
            }
        }

        @Override
        public void onFail(int statusCode, Header[] headers, Throwable failure) {
            // On 409 the saved multipart state is discarded and the whole upload restarts through
            // asset.upload unless it is already uploaded. This task is not retried.
            if (statusCode == 409) {
                asset.chunkEtags = null;
                asset.chunkKey = null;
                asset.save(context);
                if (!asset.uploaded) {
                    asset.upload(context);
                }
                onError();
            } else {
                Trace.error("UploadPartTask.urlHandler.onFailure ", failure);
                onError();
                if (++retryCount < 10) {
                    AssetTaskManager.getInstance(context).addRetry(UploadVideoPartTask.this);
                }
            }
        }
    };

    /**
     * Overrides {@link com.jalvonix.cloudcam.io.AssetTask#onError}, dispatches upload_failed
     * and error events and records the failed upload time
     */
    @Override
    public void onError() {
        AssetEventDispatcher.getInstance(context).
                dispatch(new AssetEvent(asset, AssetEvent.Type.upload_failed));

        AssetEventDispatcher.getInstance(context).
                dispatch(new AssetEvent(asset, AssetEvent.Type.error));

        if (!GlobalNotifications.wifiRecentlyOff()) {
            asset.failedUploadTime = new Date().getTime();
            asset.save(context);
        }
        super.onError();
    }

    private void uploadToS3() {
        // For example, chunk 2 starts at byte 12,582,912.
        long start = chunkSize * chunkIndex;
        File file = asset.getFile();
        if (file != null && file.exists()) {
            // Chunks are read from the asset's own file, not a temp copy, so the file must keep
            // the same size between chunks.
            fileChannel = RestClient.getInstance(context).uploadFileToS3(asset.isVideo, uploadUrl, signature, accessKeyId,
                    asset.getFile(), start, chunkSize, timestamp, uploadHandler);
        } else {
            Trace.error("UploadVideoPartTask file.exists() = false");
            asset.error = true;
            asset.save(context);
            onError();
        }
    }

    // handles the response from the chunk upload to s3. The ETag of the chunk is stored, then the
    // next chunk is queued (or if the chunk is last, the upload is completed)
    private AsyncHttpResponseHandler uploadHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (Settings.FAIL_UPLOADS.get(context)) {
                onError();
            } else {
                // Header names are matched in any letter case. Without an ETag the chunk fails.
                for (Header header : headers) {
                    if ("ETag".equalsIgnoreCase(header.getName())) {
                        ETag = header.getValue();
                        break;
                    }
                }

                Trace.info(chunkIndex + " Etag: " + ETag);

                if (ETag != null) {
                    long fileSize = asset.getFile().length();
                    // Rounds up to whole chunks. A file of 13,631,488 bytes gives 2 full chunks
                    // plus 1 partial, so 3.
                    int chunkTotal = (int) (fileSize / chunkSize);
                    chunkTotal += ((fileSize % chunkSize) == 0) ? 0 : 1;

                    // keep track
                    if (asset.chunkEtags == null) {
                        // Sized on the first stored ETag and reused by later chunks. The index
                        // check below catches a file whose size has changed since then.
                        asset.chunkEtags = new String[chunkTotal];
                    }

                    if (chunkIndex < asset.chunkEtags.length && chunkIndex < chunkTotal) {
                        asset.chunkEtags[chunkIndex] = ETag;
                        onComplete(chunkIndex == chunkTotal - 1);
                    } else {
                        Trace.warn("UploadVideoPartTask chunkTotal <= 0 setting error state on asset");
                        // An index beyond the chunk count means the file no longer matches the
                        // upload. The asset is put into a permanent error.
                        asset.onPermanentError(context);
                        onError();
                    }
                } else {
                    onError();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            RestClient.getInstance(context).postErrorLog(responseBody, "location", "UploadVideoPartTask.uploadHandler");
            Trace.error("uploadHandler.onFailure ", error);
            onError();
        }

        @Override
        public void onProgress(int progress, int max) { }
    };

    /**
     * If this task is not the last chunk of the video (indicated by the boolean param passed in),
     * queues a new task to upload the next chunk. If it is the last chunk, then
     * {@link com.jalvonix.cloudcam.io.RestClient#postCompleteMultiPart} is called.
     */
    private void onComplete(boolean lastPart) {
        if (lastPart) {
            // let server know we are done
            RestClient.getInstance(context).postCompleteMultiPart(
                    key, asset.chunkEtags, asset, new JsonHttpResponse() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    Trace.warn(result);
                    try {
                        String fileId = result.getString("fileId");
                        if ((fileId != null) && (fileId.length() != 0)) {
                            asset.fileId = fileId;
                            asset.uploaded = true;
                            asset.uploadTs = Formatting.getTime();
                            // Multipart state is cleared only once the server returns a non-empty
                            // fileId.
                            asset.chunkEtags = null;
                            asset.chunkKey = null;
                            asset.save(context);

                            if (asset.willOptimize) {
                                AssetTaskManager tasks = AssetTaskManager.getInstance(context);
                                // Pending optimize tasks are dropped, and a download of the
                                // uploaded video is queued with the same allowCell.
                                tasks.removeOptimizeTasks(asset);

                                AssetTask task = new DownloadVideoPartTask(context, asset, true, 0);
                                task.allowCell = allowCell;
                                tasks.addRetry(task);
                            }

                            AssetEventDispatcher.getInstance(context).dispatch(
                                    new AssetEvent(asset, AssetEvent.Type.upload_complete));

                            onComplete();
                        } else {
                            Trace.warn("UploadVideoPartTask fileId == null, retrying");
                            if (++retryCount < 10) {
                                // Re-sends the completion request with the same ETags, limited by
                                // retryCount.
                                onComplete(lastPart);
                            } else {
                                onError();
                            }
                        }
                    } catch (Exception e) {
                        Trace.error("UploadPartTask.onComplete error ", e);
                        if (++retryCount < 10) {
                            onComplete(lastPart);
                        } else {
                            onError();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable failure, JSONObject result) {
                    Trace.error("UploadPartTask.onComplete error ", failure);
                    RestClient.getInstance(context).postErrorLog(result, "location", "UploadVideoPartTask.onComplete");

                    // Same 409 handling as the URL request: the whole upload is restarted instead
                    // of retried.
                    if (statusCode == 409) {
                        asset.chunkEtags = null;
                        asset.chunkKey = null;
                        asset.save(context);
                        if (!asset.uploaded) {
                            asset.upload(context);
                        }
                        onError();
                    } else {
                        if (++retryCount < 10) {
                            onComplete(lastPart);
                        } else {
                            onError();
                        }
                    }
                }
            });
        } else {
            // The next chunk inherits this task's key and allowCell. This task then completes.
            AssetTask nextChunk = new UploadVideoPartTask(context, asset, chunkIndex + 1, key);
            nextChunk.allowCell = allowCell;
            AssetTaskManager.getInstance(context).addTask(nextChunk);
            onComplete();
        }
    }

    /**
     * Overrides  {@link com.jalvonix.cloudcam.io.AssetTask#destroy}. Does nothing.
     */
    @Override
    public void destroy() {
    }

    /**
     * Overridden to enforce settings.
     *
     * @param haveWifi - true if in wifi mode
     * @param haveCell - true if cell data exists
     * @return true if cell is allowed or no wifi_only constraint is set and there is a cell or
     * wifi connection, or wifi only is required and we are on wifi, or false
     */
    @Override
    public boolean canStart(boolean haveWifi, boolean haveCell) {
        // allowCell overrides WIFI_ONLY, so any connection is enough.
        return (allowCell || !Settings.WIFI_ONLY.get(context)) ? (haveCell || haveWifi) : haveWifi;
    }

    /**
     * Overrides {@link com.jalvonix.cloudcam.io.AssetTask#checkProgress}, provides
     * estimated progress of the video upload.
     */
    @Override
    public void checkProgress() {
        float lastProgress = progress;
        try {
            File transcodedFile = asset.getFile();
            long fileSize = transcodedFile.length();
            if (fileChannel == null) {
                // Before this chunk starts, progress is the fraction of bytes in earlier chunks.
                // Chunk 1 of 13,631,488 bytes gives about 0.46.
                progress = 1.0f * chunkIndex * chunkSize / fileSize;
            } else {
                // Capped at 1. The image upload caps at 0.99 instead.
                progress = Math.min(1, (1.0f * fileChannel.position()) / (1.0f * fileSize));
            }
        } catch (Exception e) {
            Trace.warn("UploadVideoPartTask exception", e);
        }

        if (progress != lastProgress) {
            AssetEventDispatcher.getInstance(context).
                    dispatch(new AssetEvent(asset, AssetEvent.Type.progress));
        }
    }
}
