/*
 * Keeps the stored state of one captured photo or video and drives its backup, optimize, restore
 * and delete steps by queuing tasks in AssetTaskManager and sending AssetEvents through
 * AssetEventDispatcher. willOptimize holds the state the user asked for and optimized holds the
 * state that has actually been reached. While the two differ, a task is pending, and getProgress,
 * getWaiting and cancelOperation all read that gap. The instance is persisted as JSON: toString
 * and fromString copy the declared fields by reflection, and save hands the instance to
 * Variables.saveAsset. Most methods that change a flag call save right after, so the stored copy
 * keeps up.
 */
package com.jalvonix.cloudcam.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.io.AssetTask;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.io.DeleteTask;
import com.jalvonix.cloudcam.io.DownloadVideoPartTask;
import com.jalvonix.cloudcam.io.OptimizeImageTask;
import com.jalvonix.cloudcam.io.RestoreImageTask;
import com.jalvonix.cloudcam.io.UploadImageTask;
import com.jalvonix.cloudcam.io.UploadSizeTask;
import com.jalvonix.cloudcam.io.UploadVideoPartTask;
import com.jalvonix.cloudcam.location.LocationUtil;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.settings.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Asset {

    // Local file details

    // Path on client device to file
    public String clientPath;

    /**
     * Path of a temporary copy of the media; deleteTemp sets it to null, and setExifExtraData tags
     * this copy as well as the main file.
     */
    public String tempPath;

    // Time in milliseconds asset was created
    public long createdTs;

    // Time when asset was imported
    public boolean imported = false;
    /**
     * Stays -1 until the asset is imported; getSortByTime uses it only when it is positive.
     */
    public long importedTs = -1;

    // Our asset's unique id
    public String fileId;

    public String originalPath;

    // Etags for chunks
    public String[] chunkEtags;

    /**
     * Passed to UploadVideoPartTask together with the resume chunk index; onPermanentError clears
     * it along with chunkEtags.
     */
    public String chunkKey;

    /**
     * Listed in storageExclusions, so toString never writes it.
     */
    public int mediaId;
    public String clientId;
    public String originalURL;

    public int originalWidth;
    public int originalHeight;
    /**
     * -1 means unknown; every size comparison below first checks for a positive value, so an
     * unknown size never counts as a saving.
     */
    public long originalFileSize = -1;
    /**
     * -1 means unknown; finalizeFile fills it in from the file length for optimized videos.
     */
    public long transcodedFileSize = -1;
    public boolean frontFacing = false;
    /**
     * Length in milliseconds; -1 means not read yet, and getVideoDuration fills it in and saves it
     * on first success.
     */
    public long duration = -1;

    // Set to true once we've detected this is a video
    public boolean isVideo = false;

    /**
     * A value of zero in either coordinate is treated as no stored location by getCity.
     */
    public double latitude;
    public double longitude;

    /**
     * Listed in storageExclusions, so it is not written to disk.
     */
    public boolean external = false;

    public boolean uploaded = false;

    public long uploadTs = 0;

    public boolean transcoded = false;

    // True once optimization has concluded
    public boolean optimized = true;

    // True if user has elected to optimize the asset
    public boolean willOptimize = true;

    // True if the bytes saved by this asset have been counted
    public boolean savingsCounted = false;

    // Upload state at the time optimization was requested
    public boolean wasUploaded = false;

    public boolean sizeUploaded = false;

    // True once the asset has been deleted
    public boolean deleted = false;

    /**
     * Set by onPermanentError.
     */
    public boolean error = false;

    /**
     * Listed in storageExclusions, so it is not written to disk.
     */
    public long ioFileSize = -1;

    // Time of the last failed upload
    public long failedUploadTime = 0;

    /**
     * Parsed from clientPath on first use and then reused. toString and fromString skip it because
     * Uri is not one of the field types they handle.
     */
    private Uri uri;

    /**
     * 10485760 bytes is 10 × 1024 × 1024, or 10 MiB, the size above which a cell-network transfer
     * needs the user's confirmation.
     */
    private static long fileSizeCutoff= 10485760L;

    // Exclude these from being saved to disk
    private static String[] storageExclusions = {"uploading", "downloading", "savingsCounted", "wasUploaded",
            "ioFileSize", "external", "mediaId"};

    /**
     * Sort key: import time when the asset was imported, otherwise creation time.
     */
    public long getSortByTime() {
        return importedTs > 0 ? importedTs : createdTs;
    }

    public void share(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, getUri());
        if (isVideo) {
            intent.setType("video/mp4");
        } else {
            intent.setType("image/jpeg");
        }
        // Recorded before the chooser opens so MainActivity can tell that the coming pause was
        // caused by this action.
        MainActivity.pausedByActionTime = Formatting.getTime();
        context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.send_to)));
    }

    /**
     * A second call on an already deleted asset only retries the local file removal. A first call
     * saves deleted=true before queuing anything, so the flag is persisted. It then drops pending
     * tasks so no upload or optimize runs on a deleted asset, and queues the server-side
     * DeleteTask.
     */
    public void delete(Context context) {
        if (deleted) {
            Trace.warn("Asset already deleted: " + clientPath);
            deleteLocal(context);
        } else {
            Trace.debug("Deleting asset: " + clientPath);
            deleted = true;
            save(context);
            AssetTaskManager tasks = AssetTaskManager.getInstance(context);
            tasks.removeAllTasks(this);
            tasks.addTask(new DeleteTask(context, this));
            deleteLocal(context);
            deleteTemp(context);
        }
    }

    /**
     * Runs on a new thread, so this returns before the file is gone; a failure is only logged. The
     * MediaStore entry is removed even when the file no longer exists.
     */
    public void deleteLocal(final Context context) {
        if (clientPath == null || clientPath.length() == 0) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run () {
                try {
                    File file = getFile();
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    FileUtils.deleteFileFromMediaStore(context, Asset.this);
                } catch (Exception e) {
                    Trace.error("ImageData.deleteLocal couldn't delete local file", e);
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Synchronous. tempPath is cleared and saved even when the file was already missing. If
     * deletion throws, tempPath is kept.
     */
    public void deleteTemp(Context context) {
        File tempFile = getTempFile();
        if (tempFile == null) {
            Trace.warn("ImageData.deleteTempSync tempFile == null");
            return;
        }
        try {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempPath = null;
            save(context);
            Trace.info("TempFile deleted");
        } catch (Exception e) {
            Trace.error("ImageData.deleteTempSync couldn't delete temp file", e);
        }
    }

    /**
     * Does nothing if the asset is already uploaded or an upload task is already queued, so no
     * duplicate uploads run.
     */
    public void upload(Context context) {
        if (uploaded) {
            Trace.warn("Trying to start upload, but asset is already uploaded");
            return;
        }
        AssetTaskManager tasks = AssetTaskManager.getInstance(context);
        if (tasks.hasUploadTask(this)) {
            Trace.warn("Trying to start upload while upload is in progress");
            return;
        }
        if (isVideo) {
            // Determine chunkIndex to start upload from
            int chunkIndex = 0;
            if (chunkEtags != null) {
                for (int i = 0; i < chunkEtags.length; i++) {
                    if (chunkEtags[i] == null) {
                        chunkIndex = i;
                        break;
                    }
                }
            }
            tasks.addTask(new UploadVideoPartTask(context, this, chunkIndex, chunkKey));
        } else {
            tasks.addTask(new UploadImageTask(context, this));
        }
    }

    /**
     * A confirmation is needed only when the Wi-Fi-only setting is on and the device is on a cell
     * network. If the transfer is small enough, the action runs at once with allowCell true;
     * otherwise the dialog asks first. In every other case toggle runs without cell permission.
     */
    public void userInitiatedToggle(Context context) {
        AssetTaskManager assetTaskManager = AssetTaskManager.getInstance(context);
        if (Settings.WIFI_ONLY.get(context) && assetTaskManager.cellConnected) {
            if (willOptimize) {
                if (canRestoreWithoutPrompt()) {
                    restore(context, true);
                } else {
                    showToggleDialog(context, !isVideo);
                }
            } else {
                if (canOptimizeWithoutPrompt(context)) {
                    optimize(context, true);
                } else {
                    showToggleDialog(context, !isVideo);
                }
            }
        } else {
            toggle(context);
        }
    }

    /**
     * Drops any pending optimize or restore tasks and sets the requested state back to the reached
     * one, so getProgress returns 1 again and listeners get action_canceled.
     */
    public void cancelOperation(Context context) {
        AssetTaskManager tasks = AssetTaskManager.getInstance(context);
        tasks.removeOptimizeTasks(this);
        tasks.removeRestoreTasks(this);
        willOptimize = optimized;
        AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(this, AssetEvent.Type.action_canceled));
    }

    /**
     * A restore needs a download only for an optimized, uploaded asset. The prompt is therefore
     * skipped unless the original is at least 10 MiB. For example, a 20,000,000-byte original
     * returns false. An unknown size of -1 is below the cutoff and returns true.
     */
    public boolean canRestoreWithoutPrompt() {
        return !optimized || !uploaded || originalFileSize < fileSizeCutoff;
    }

    /**
     * Returns false, and so asks for confirmation, only for an unoptimized video on a non-Wi-Fi
     * connection whose original is at least 10 MiB and whose transcoded size is unknown or also at
     * least 10 MiB.
     */
    public boolean canOptimizeWithoutPrompt(Context context) {
        return AssetTaskManager.getInstance(context).wifiConnected || !isVideo || optimized
                || originalFileSize < fileSizeCutoff
                || (transcodedFileSize > 0 && transcodedFileSize < fileSizeCutoff);
    }

    /**
     * willOptimize true means the user currently wants the optimized copy, so toggling restores;
     * otherwise it optimizes.
     */
    private void toggle(Context context) {
        if (willOptimize) {
            restore(context);
        } else {
            optimize(context);
        }
    }

    /**
     * The direction is captured in optimizeOnContinue when the dialog is built, so the Continue
     * button does what the title said even if willOptimize changes while the dialog is open.
     * isPhoto only picks the item word placed into the texts.
     */
    private void showToggleDialog(final Context context, boolean isPhoto) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final boolean optimizeOnContinue = !willOptimize;
        if (optimizeOnContinue) {
            alertDialogBuilder.setTitle(context.getString(R.string.data_ask_compress));
        } else {
            alertDialogBuilder.setTitle(Formatting.internationalize(context, R.string.data_ask_restore, "[item type]",
                            context.getString(isPhoto ? R.string.camera_photo_tab : R.string.camera_video_tab)));
        }
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.data_ask_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(optimizeOnContinue) {
                                    optimize(context, true);
                                } else {
                                    restore(context, true);
                                }
                            }
                        })
                .setNegativeButton(context.getString(R.string.data_ask_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alertDialogBuilder.setMessage(Formatting.internationalize(context, R.string.data_ask_usage_warning,
                "[item type]", context.getString(isPhoto ? R.string.camera_photo_tab : R.string.camera_video_tab)));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void restore(Context context) {
        restore(context, false);
    }

    /**
     * When the transcoded copy is not smaller than the original, no transfer is done: the flags
     * are flipped and restoring and restored are both sent at once. Otherwise the request is
     * recorded first, and any pending optimize or restore task is removed so opposite tasks never
     * run together.
     */
    public void restore(Context context, boolean allowCell) {
        if (transcodedFileSize > 0 && originalFileSize > 0 && transcodedFileSize >= originalFileSize) {
            Trace.warn("Asset.restore Transcoded file is > original file", transcodedFileSize, originalFileSize);
            optimized = false;
            willOptimize = false;
            save(context);
            AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(Asset.this, AssetEvent.Type.restoring));
            AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(Asset.this, AssetEvent.Type.restored));
            return;
        }
        if (willOptimize) {
            willOptimize = false;
            save(context);
        }
        AssetTaskManager tasks = AssetTaskManager.getInstance(context);
        tasks.removeOptimizeTasks(this);
        tasks.removeRestoreTasks(this);
        // A video that was never uploaded gets the restoring event but no task, since its download
        // task is queued only for uploaded videos.
        if (!optimized) {
            // Asset is already restored, send spurious update
            AssetEvent event = new AssetEvent(Asset.this, AssetEvent.Type.restored);
            event.spurious = true;
            AssetEventDispatcher.getInstance(context).dispatch(event);
        } else {
            AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(Asset.this, AssetEvent.Type.restoring));
            if (isVideo) {
                if (uploaded) {
                    AssetTask restoreTask = new DownloadVideoPartTask(context, this, false, 0);
                    restoreTask.allowCell = allowCell;
                    tasks.addTask(restoreTask);
                }
            } else {
                AssetTask restoreTask = new RestoreImageTask(context, this);
                restoreTask.allowCell = allowCell;
                tasks.addTask(restoreTask);
            }
        }
    }

    public void optimize(Context context) {
        optimize(context, false);
    }

    /**
     * Same shape as restore, in the other direction. wasUploaded is recorded first so getProgress
     * knows whether an upload is part of this optimization.
     */
    public void optimize(Context context, boolean allowCell) {
        if (transcodedFileSize > 0 && originalFileSize > 0 && transcodedFileSize >= originalFileSize) {
            Trace.warn("Asset.optimize Transcoded file is > original file", transcodedFileSize, originalFileSize);
            optimized = true;
            willOptimize = true;
            save(context);
            AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(Asset.this, AssetEvent.Type.optimizing));
            AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(Asset.this, AssetEvent.Type.optimized));
            return;
        }
        if (!willOptimize) {
            willOptimize = true;
            save(context);
        }
        wasUploaded = uploaded;
        AssetTaskManager tasks = AssetTaskManager.getInstance(context);
        tasks.removeOptimizeTasks(this);
        tasks.removeRestoreTasks(this);
        if (optimized) {
            // Asset is already optimized, send spurious update
            AssetEvent event = new AssetEvent(Asset.this, AssetEvent.Type.optimized);
            event.spurious = true;
            AssetEventDispatcher.getInstance(context).dispatch(event);
        } else {
            AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(Asset.this, AssetEvent.Type.optimizing));
            // An uploaded video is optimized by downloading a transcoded copy. A video not yet
            // uploaded gets no new task here; its already queued upload tasks only gain cell
            // permission when allowCell is true.
            if (isVideo) {
                if (uploaded) {
                    AssetTask optimizeTask = new DownloadVideoPartTask(context, this, true, 0);
                    optimizeTask.allowCell = allowCell;
                    tasks.addTask(optimizeTask);
                }
                // Not uploaded yet: let the pending upload tasks use the cell network
                else if (allowCell) {
                    ArrayList<AssetTask> uploadTasks = tasks.getTasksByAsset(this);
                    for (AssetTask task : uploadTasks) {
                        if (task instanceof UploadVideoPartTask) {
                            task.allowCell = allowCell;
                        }
                    }
                }
            } else {
                tasks.addTask(new OptimizeImageTask(context, this));
            }
        }
    }

    /**
     * Returns bytes saved only when both sizes are known and the transcoded copy is not larger.
     * For example, original 5,000,000 and transcoded 1,200,000 give 3,800,000; every other case
     * gives 0.
     */
    public long getSpaceSavings() {
        return (transcodedFileSize > 0 && originalFileSize > 0 && transcodedFileSize <= originalFileSize) ? originalFileSize - transcodedFileSize : 0;
    }

    /**
     * Shows the transcoded size capped at the original, so a larger transcode is shown as no
     * change; an unknown transcoded size shows as 0.
     */
    public long displayedTranscodedSize() {
        return transcodedFileSize >= 0 ? Math.min(transcodedFileSize, originalFileSize) : 0;
    }

    /**
     * Does nothing when no MainActivity instance exists.
     */
    public void showFullView(Context context, View view) {
        if (MainActivity.instance == null) {
            return;
        }
        MainActivity.instance.mainView.showFullView(this, view);
    }

    public void playVideo(Context context) {
        // The pause window is extended by the video length in milliseconds, so a pause that
        // happens during playback is also credited to this action.
        MainActivity.pausedByActionTime = Formatting.getTime() + getVideoDuration(context);
        Intent video = new Intent(Intent.ACTION_VIEW);
        video.setDataAndType(getUri(), "video/mp4");
        video.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(video);
    }

    /**
     * The cached value is not rebuilt if clientPath changes after the first call.
     */
    public Uri getUri() {
        String uriString = getUriString();
        if (this.uri == null && uriString != null) {
            this.uri = Uri.parse(uriString);
        }
        return this.uri;
    }

    public String getUriString() {
        return clientPath == null ? null : "file://" + clientPath;
    }

    public File getFile() {
        return clientPath == null || clientPath.length() == 0 ? null : new File(clientPath);
    }

    public File getTempFile() {
        return tempPath == null || tempPath.length() == 0 ? null : new File(tempPath);
    }

    // Returns {width, height}, or {0, 0} for videos whose size can't be read
    public int[] getWidthHeight() {
        // Photos decode only the bounds, so no pixel memory is allocated. For videos, a metadata
        // or parse failure, or an SDK below ICE_CREAM_SANDWICH, yields {0, 0}.
        int[] size = new int[2];
        if (isVideo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(clientPath);
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    size[0] = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    size[1] = Integer.parseInt(height);
                    retriever.release();
                } catch (Exception e) {
                    Trace.error("Unable to get video width, height :" + toString());
                    size[0] = 0;
                    size[1] = 0;
                }
            } else {
                size[0] = 0;
                size[1] = 0;
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(clientPath, options);
            size[0] = options.outWidth;
            size[1] = options.outHeight;
        }
        return size;
    }

    public File getTempRestoreFile() {
        return new File(getTempRestorePath());
    }

    /**
     * Temporary file for a restore in progress: clientPath with "R" appended.
     */
    public String getTempRestorePath() {
        return clientPath + "R";
    }

    public File getTempOptimizeFile() {
        return new File(getTempOptimizePath());
    }

    /**
     * Temporary file for an optimization in progress: clientPath with "O" appended.
     */
    public String getTempOptimizePath() {
        return clientPath + "O";
    }

    /**
     * Writes userId, fileId and the optimized flag into the EXIF user comment of both the main
     * file and the temp copy, as "userId=…&fileId=…&optimized=1". retrieveExifExtraData reads this
     * same format back. Videos are skipped.
     */
    public void setExifExtraData(Context context) {
        if (isVideo) {
            return;
        }
        File file = getFile();
        if (file != null && file.exists()) {
            ImageUtils.setExifData(getFile(), ImageUtils.USER_COMMENT_TAG, "userId=" + User.getUserId(context) +
                    "&fileId=" + fileId + "&optimized=" + (optimized ? "1" : "0"));
        }
        file = getTempFile();
        if (file != null && file.exists()) {
            ImageUtils.setExifData(file, ImageUtils.USER_COMMENT_TAG, "userId=" + User.getUserId(context) +
                    "&fileId=" + fileId + "&optimized=" + (optimized ? "1" : "0"));
        }
    }

    /**
     * Rebuilds the creation time, fileId and optimized flag from the file's own metadata. For
     * videos only the date is read and userData stays null, so optimized always ends up true for
     * them.
     */
    public void retrieveExifExtraData() {
        String userData = null;
        if(isVideo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                try {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(getFile().getPath());
                    String date = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    mmr.release();
                    if (date != null && !"null".equals(date) ) {
                        // The retriever gives e.g. 20141012T123456.000Z, in UTC.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date varDate = sdf.parse(date);
                        createdTs = varDate.getTime();
                    }

                } catch (Exception e) {
                    Trace.warn("Unable to get metadata date for video");
                }
            }
        } else {
            userData = ImageUtils.getExifData(getFile(), ImageUtils.USER_COMMENT_TAG);
            // The EXIF DateTime is parsed in the device's default time zone, because no zone is
            // set on this formatter.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            try {
                Date varDate = sdf.parse(ImageUtils.getExifData(getFile(), ExifInterface.TAG_DATETIME));
                createdTs = varDate.getTime();
            } catch (Exception e) {
                Trace.warn("Unable to get exif date for image");
            }
        }
        // An image without the comment is treated as optimized. A pair whose value itself contains
        // '=' splits into more than two parts and is ignored; userId is read but not kept.
        if (userData == null) {
            optimized = true;
        } else {
            String[] fields = userData.split("&");
            for (String field : fields) {
                String[] subfields = field.split("=");
                if (subfields.length == 2) {
                    if ("fileId".equals(subfields[0])) {
                        this.fileId = subfields[1];
                    } else if ("optimized".equals(subfields[0])) {
                        this.optimized = subfields[1].equals("1");
                    }
                }
            }
        }
    }

    // Shorthand way to save to disk
    public synchronized void save(Context context) {
        Variables.saveAsset(context, this);
    }

    @Override
    public String toString() {
        Field[] allFields = this.getClass().getDeclaredFields();
        JSONObject store = new JSONObject();
        try {
            for (Field field : allFields) {
                String name = field.getName();
                boolean skip = false;
                for (String exclustion : storageExclusions) {
                    if (exclustion.equals(name)) {
                        skip =true;
                        break;
                    }
                }
                if (skip) {
                    continue;
                }
                Type type = field.getGenericType();
                if (boolean.class.equals(type)) {
                    store.put(name, field.getBoolean(this));
                } else if (String.class.equals(type)) {
                    store.put(name, field.get(this));
                } else if (int.class.equals(type)) {
                    store.put(name, field.getInt(this));
                } else if (long.class.equals(type)) {
                    store.put(name, field.getLong(this));
                } else if (double.class.equals(type)) {
                    store.put(name, field.getDouble(this));
                }
            }
            // Null entries stay in place, so the position of the first missing etag, which upload
            // uses to resume, survives a save.
            if (chunkEtags != null && chunkEtags.length > 0) {
                JSONArray etags = new JSONArray();
                for (String etag : chunkEtags) {
                    etags.put(etag);
                }
                store.put("chunkEtags", etags);
            }
        } catch (Exception e) {
            Trace.error("Asset.toString failed", e);
        }
        return store.toString();
    }

    /**
     * Only keys present in the JSON overwrite fields; all other fields keep their current values.
     * The exclusion list is not checked here. On any exception it returns false, and any fields
     * already set stay set.
     */
    public boolean fromString(Context context, String store) {
        Field[] allFields = this.getClass().getDeclaredFields();
        try {
            JSONObject object = new JSONObject(store);
            for (Field field : allFields) {
                String name = field.getName();
                if (object.has(name)) {
                    Type type = field.getGenericType();
                    if (boolean.class.equals(type)) {
                        field.setBoolean(this, object.getBoolean(name));
                    } else if (String.class.equals(type)) {
                        field.set(this, object.getString(name));
                    } else if (int.class.equals(type)) {
                        field.setInt(this, object.getInt(name));
                    } else if (long.class.equals(type)) {
                        field.setLong(this, object.getLong(name));
                    } else if (double.class.equals(type)) {
                        field.setDouble(this, object.getDouble(name));
                    }
                }
            }
            if (object.has("chunkEtags")) {
                JSONArray arr = object.getJSONArray("chunkEtags");
                chunkEtags = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    chunkEtags[i] = arr.isNull(i) ? null : arr.getString(i);
                }
            }

            boolean save = false;
            // An "id" key is copied into fileId and the asset is saved at once, so the stored copy
            // then holds fileId under its own name.
            if(object.has("id")) {
                save = true;
                fileId = object.getString("id");
            }
            if(save) {
                save(context);
            }
        } catch (Exception e) {
            Trace.error("ImageData.fromString failed", e);
            return false;
        }
        return true;
    }

    /**
     * The asset keeps the state it reached, and the request is set to match it. An unoptimized
     * asset is also marked not uploaded. Clearing the chunks makes the next video upload start at
     * chunk 0. Tasks are removed after the save so the persisted state is already settled.
     */
    public void onPermanentError(Context context) {
        error = true;
        if (optimized) {
            willOptimize = true;
            chunkEtags = null;
            chunkKey = null;
        } else {
            uploaded = false;
            willOptimize = false;
            chunkEtags = null;
            chunkKey = null;
        }
        save(context);
        AssetTaskManager.getInstance(context).removeAllTasks(this);
        Trace.error("Asset has permanent error " + toString());
    }

    public void finalizeFile(Context context) {
        File file = getFile();
        if (file == null) {
            Trace.warn("finalizeFile file == null");
            return;
        }

        // Makes the file readable by all, not only the owner, before it is added to the
        // MediaStore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            file.setReadable(true, false);
        }

        FileUtils.addFileToMediaStore(context, this);

        // For optimized videos, record the size of the transcoded file
        if (isVideo && optimized) {
            transcodedFileSize = file.length();
        }
    }

    /**
     * Stored coordinates come first. For photos, the EXIF GPS position is used when either stored
     * coordinate is zero. Returns "" when no usable location is found.
     */
    public String getCity(Context context) {
        String city = "";
        if (latitude != 0 && longitude != 0) {
            city = LocationUtil.getLocationCity(context, latitude, longitude);
        } else if (!isVideo) {
            double[] latLon = ImageUtils.getLatLong(getFile());
            if (latLon != null && latLon[0] != 0 && latLon[1] != 0) {
                return LocationUtil.getLocationCity(context, latLon[0], latLon[1]);
            }
        }
        return city;
    }

    /**
     * Returns the cached value when known. A failed or empty read returns 0 without caching, so
     * the next call tries again. Photos always return 0.
     */
    public long getVideoDuration(Context context) {
        if (!isVideo) {
            return 0;
        }
        if (duration >= 0) {
            return duration;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(clientPath);
                String retrievedDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (retrievedDuration != null) {
                    duration = Long.parseLong(retrievedDuration);
                    save(context);
                    return duration;
                }
            } catch (Exception e) {
                Trace.error("Asset.getVideoDuration failed", e);
            }
        }
        return 0;
    }

    /**
     * Returns 1 when no change is pending and 0 when no task exists or it is interrupted.
     * Optimizing a video that was not uploaded first needs an upload and then a download. The
     * upload fills the first 80% and the download the last 20%, so an upload at 0.5 reads 0.4 and
     * a download at 0.5 reads 0.9.
     */
    public float getProgress(Context context) {
        if (optimized == willOptimize) {
            return 1;
        }
        AssetTask task = AssetTaskManager.getInstance(context).getTaskByAsset(this);
        if (task == null || task.interrupt) {
            return 0;
        }
        if (willOptimize && isVideo && !wasUploaded) {
            if (task instanceof UploadVideoPartTask) {
                return .8f * task.getProgress();
            } else if (task instanceof DownloadVideoPartTask) {
                return .2f * task.getProgress() + .8f;
            }
        }
        return task.getProgress();
    }

    /**
     * Only an upload task reports partial progress; any other task, or no task, reads 0 until
     * uploaded is set.
     */
    public float getBackupProgress(Context context) {
        if (uploaded) {
            return 1;
        }
        AssetTask task = AssetTaskManager.getInstance(context).getTaskByAsset(this);
        if (task instanceof UploadVideoPartTask || task instanceof UploadImageTask) {
            return task.getProgress();
        }
        return uploaded ? 1 : 0;
    }

    public enum UploadState {
        IN_PROGRESS, WAITING_FOR_WIFI, INTERRUPTED, COMPLETE, DELETED
    };

    /**
     * Order of precedence: deleted, then uploaded, then the first upload-type task found, then a
     * recorded failure, then waiting. A queued upload task counts as in progress if it could start
     * on the current network, and as waiting for Wi-Fi otherwise.
     */
    public UploadState getUploadStatus(Context context) {
        if (deleted) {
            return UploadState.DELETED;
        }
        if (uploaded) {
            return UploadState.COMPLETE;
        }
        AssetTaskManager assetTaskManager = AssetTaskManager.getInstance(context);
        ArrayList<AssetTask> uploadTasks = assetTaskManager.getTasksByAsset(this);
        for (AssetTask task : uploadTasks) {
            if (task instanceof UploadVideoPartTask || task instanceof UploadImageTask || task instanceof UploadSizeTask) {
                if (task.running) {
                    return UploadState.IN_PROGRESS;
                } else {
                    if (task.canStart(assetTaskManager.wifiConnected, assetTaskManager.cellConnected)) {
                        return UploadState.IN_PROGRESS;
                    } else {
                        return UploadState.WAITING_FOR_WIFI;
                    }
                }
            }
        }
        if (failedUploadTime > 0) {
            return UploadState.INTERRUPTED;
        }
        return UploadState.WAITING_FOR_WIFI;
    }

    /**
     * No waiting is shown when nothing is pending, for a photo being optimized, or when the
     * current network is allowed. Otherwise it returns true if any task is not running, is not an
     * image upload and cannot start on the current network. An asset with no tasks returns false.
     */
    public boolean getWaiting(Context context) {
        if ((willOptimize == optimized) || (!isVideo && willOptimize)) {
            return false;
        }
        AssetTaskManager assetTaskManager = AssetTaskManager.getInstance(context);
        if (assetTaskManager.wifiConnected || (!Settings.WIFI_ONLY.get(context) && assetTaskManager.cellConnected)) {
            return false;
        }
        ArrayList<AssetTask> tasks = assetTaskManager.getTasksByAsset(this);
        // Waiting if any task is neither running, an image upload, nor able to start now
        for (AssetTask task : tasks) {
            if (task.running) {
                continue;
            }
            if (task instanceof UploadImageTask) {
                continue;
            }
            if (task.canStart(assetTaskManager.wifiConnected, assetTaskManager.cellConnected)) {
                continue;
            }
            return true;
        }
        return false;
    }
}
