/*
 * Moves a media item from its device path (clientPath) into app-owned storage on an AsyncTask,
 * then deletes the native file and updates media. A video is copied unchanged to the local target.
 * A photo is downscaled to screen size and saved as JPEG with its EXIF data restored, and the full
 * original is copied to a temp file, with free space optionally reported. cancel() sets a flag
 * that is checked between steps and passed to FileUtils.copy. On success, onPostExecute marks the
 * asset local and not uploaded, inserts it into AssetStore, requeues tasks and dispatches
 * imported.
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.timing.Profiler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImportAssetTask extends AssetTask {
	/**
	 * Assigned in doInBackground and read later in onPostExecute on the main thread.
	 */
	private File tempFile, localFile;

	/**
	 * Atomic because cancel() may be called from another thread while the background work reads
	 * the flag.
	 */
	private AtomicBoolean willCancel = new AtomicBoolean();

	public ImportAssetTask(Context context, Asset asset) {
		super(context, asset);
		isDiskTransfer = true;
	}

	public void cancel() {
		willCancel.set(true);
	}

	@Override
	public void run() {
		super.run();

		Formatting formatting = Formatting.getInstance(context);
		// Used as both bounds, so a 1080x1920 screen gives 1920 on each side.
		final int maxDisplayDim = Math.max(formatting.screenWidth, formatting.screenHeight);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (asset == null) {
					Trace.error("ImageUtils.CopyImageTask asset == null");
					return false;
				}

				if (asset.clientPath == null) {
					Trace.warn("ImageUtils.CopyImageTask path == null");
					return false;
				}

				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

				File nativeFile = new File(asset.clientPath);

				localFile = FileUtils.getLocalTargetForNativeFile(context, nativeFile);
				tempFile = FileUtils.getTempImageFile(context);

				// This check comes before any file is written, so cancelling here leaves nothing
				// to clean up.
				if (willCancel.get()) {
					return false;
				}

				if (asset.isVideo) {
					Profiler.startEvent(Profiler.Event.IMPORT_VIDEO);
					try {
						// Any exception fails the import before the native file is deleted; the
						// profiler event is stopped on both paths.
						FileUtils.copy(nativeFile, localFile, willCancel);
					} catch (Exception e) {
						Profiler.stopEvent(Profiler.Event.IMPORT_VIDEO);
						return false;
					}

					Profiler.stopEvent(Profiler.Event.IMPORT_VIDEO);
				} else {
					Profiler.startEvent(Profiler.Event.IMPORT_PHOTO);

					// EXIF is read from the original before it is re-encoded, so it can be written
					// back onto the JPEG.
					HashMap<String, String> map = ImageUtils.getExifHash(nativeFile);
					try {
						Bitmap bmp = ImageUtils.fetchScreenImage(nativeFile, maxDisplayDim, maxDisplayDim);
						if (willCancel.get()) {
							return false;
						}

						// The returned file replaces localFile and may be null, which is checked
						// after the catch.
						localFile = ImageUtils.saveBitmapAsJpg(bmp, localFile.getPath());
						if (willCancel.get()) {
							return false;
						}

						ImageUtils.setExifHash(map, localFile);

						// copy the original to the temp file, measuring free
						// space on the storage directories before and after
						final List<File> dirs = FileUtils.getStorageDirectories(context, false);
						// Free space per storage directory; the indices line up with dirs so the
						// after-values can be subtracted.
						Long[] freeBefore = new Long[dirs.size()];
						for (int i = 0; i < dirs.size(); i++) {
							freeBefore[i] = dirs.get(i).getUsableSpace();
						}

						FileUtils.copy(nativeFile, tempFile, willCancel);

						Long[] freeAfter = new Long[dirs.size()];
						for (int i = 0; i < dirs.size(); i++) {
							freeAfter[i] = dirs.get(i).getUsableSpace();
						}

						// Flat key/value pairs for each directory k: k_path, k_before, k_after and
						// k_change, where change is after minus before, e.g. 1,000,000 then
						// 800,000 gives -200,000.
						if (FileUtils.shouldLogCopy(context)) {
							final List<String> copyNumberParam = new ArrayList<String>();
							for (int k = 0; k < dirs.size(); ++k) {
								copyNumberParam.add(Integer.toString(k) + "_path");
								copyNumberParam.add(dirs.get(k).getPath());

								copyNumberParam.add(Integer.toString(k) + "_before");
								copyNumberParam.add(Long.toString(freeBefore[k]));

								copyNumberParam.add(Integer.toString(k) + "_after");
								copyNumberParam.add(Long.toString(freeAfter[k]));

								copyNumberParam.add(Integer.toString(k) + "_change");
								copyNumberParam.add(Long.toString(freeAfter[k] - freeBefore[k]));
							}

							// report the copy from the main thread
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									RestClient restClient = RestClient.getInstance(context);
									restClient.postAttemptedCopy(tempFile.getPath(), copyNumberParam);
								}
							});
						}
						// - end of code block

					} catch (Exception err) {
						Profiler.stopEvent(Profiler.Event.IMPORT_PHOTO);
						return false;
					}

					Profiler.stopEvent(Profiler.Event.IMPORT_PHOTO);
					if (localFile == null) {
						return false;
					}
				}

				// Pauses 200 ms before and after the delete; an interruption only shortens the
				// pause.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// ignore
				}

				// The native file is deleted only after the local copy succeeded, since every
				// failure path returns earlier.
				FileUtils.deleteNativeAndUpdateMedia(context, asset, localFile.getPath());

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// ignore
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A cancel that arrives after doInBackground returned still turns the result into
				// a failure.
				if (willCancel.get()) {
					result = false;
				}

				AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
				if (Boolean.TRUE.equals(result)) {
					asset.external = false;
					asset.uploaded = false;
					asset.sizeUploaded = false;
					// tempPath is set to the temp file for videos as well as photos.
					asset.tempPath = tempFile.getPath();
					asset.willOptimize = true;

					if (!asset.isVideo) {
						// ImageUtils is already scaling and converting to JPEG so
						// mark optimized
						asset.optimized = true;
						// Photos take their transcoded size from the local JPEG just written.
						asset.transcodedFileSize = localFile.length();
					}

					AssetStore as = AssetStore.getInstance(context);
					as.insert(asset);
					// Tasks are requeued only after the insert, so the new asset is included.
					as.requeueTasks(AssetTaskManager.getInstance(context));

					onComplete();

					dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.imported));
				} else {
					onError();
					Trace.warn("ImportAssetTask failed asset.getFile() == null");

					dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));
				}
			}
		}.execute();
	}
}
