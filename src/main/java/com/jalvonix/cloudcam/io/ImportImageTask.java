/*
 * Re-encodes an external asset's file as a screen-sized JPEG on an AsyncTask, then swaps it in as
 * the asset's file. run rejects a null or non-external asset and records tStart, which drives
 * getProgress. onPostExecute runs on the main thread. If the task was interrupted, it discards the
 * new JPEG but still completes; otherwise it renames the JPEG over the asset file, marks the asset
 * optimized, saves and finalizes it, and dispatches optimized.
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;

import java.io.File;
import java.util.HashMap;

public class ImportImageTask extends AssetTask {

	private File optimizedFile;
	/**
	 * 0 means run has not started; getProgress reports 0 until then.
	 */
	private long tStart = 0;

	public ImportImageTask(Context context, Asset asset) {
		super(context, asset);
	}

	@Override
	public void run() {
		super.run();

		if (asset == null || !asset.external) {
			onError();
			return;
		}

		tStart = Formatting.getTime();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				if (asset == null) {
					Trace.error("ImageUtils.optimizeImage asset == null");
					return false;
				}

				// An already optimized asset returns false, which ends as an error and an error
				// event.
				if (asset.optimized) {
					Trace.warn("ImageUtils.optimizeImage asset.optimized == true");
					return false;
				}

				File source = asset.getFile();
				if (source == null || !source.exists()) {
					source = asset.getFile();
				}

				if (source == null || !source.exists()) {
					Trace.warn("ImageUtils.optimizeImage source == null || !source.exists()");
					return false;
				}

				Formatting formatting = Formatting.getInstance(context);
				final int maxDisplayDim = Math.max(formatting.screenWidth, formatting.screenHeight);

				try {
					// EXIF is read before decoding and reapplied to the new JPEG.
					HashMap<String, String> m = ImageUtils.getExifHash(source);

					Bitmap bitmap = ImageUtils.fetchScreenImage(source, maxDisplayDim, maxDisplayDim);
					// The JPEG goes to a new temp file, so the asset's file is untouched until the
					// rename in onPostExecute.
					optimizedFile = ImageUtils.saveBitmapAsJpg(bitmap, 
							FileUtils.getTempImageFile(context).getPath());

					ImageUtils.setExifHash(m, optimizedFile);
					return true;

				} catch (Exception e) {
					Trace.warn("ImageUtils.optimizeImage failed", e);
					return false;
				}
			}

			protected void onPostExecute(Boolean result) {
				AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);

				if (result) {
					if (interrupt) {
						if (optimizedFile != null && optimizedFile.exists()) {
							optimizedFile.delete();
						}
						Trace.warn("OptimizeImageTask interrupted");
					} else {
						File file = asset.getFile();
						// With no asset file, only a warning is logged and the task still
						// completes without an event.
						if (file != null) {
							optimizedFile.renameTo(asset.getFile());
							asset.optimized = true;
							// The size is read after the rename, so it is the new JPEG's length.
							asset.transcodedFileSize = asset.getFile().length();
							asset.setExifExtraData(context);
							asset.save(context);
							asset.finalizeFile(context);
							dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.optimized));

						} else {
							Trace.warn("OptimizeImageTask failed asset.getFile() == null");
						}
					}

					onComplete();
				} else {
					onError();
					dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));
				}
			}
		}.execute();
	}

	@Override
	public float getProgress() {
		// Elapsed time stands in for progress: dt 250 ms gives 0.45, and anything over 500 ms
		// stays at 0.9.
		if (tStart == 0) {
			return 0f;
		} else {
			// use time to generate a dummy progress
			long dt = Formatting.getTime() - tStart;

			if (dt > 500) {
				return 0.9f;
			} else {
				return 0.9f * (dt / 500f);
			}
		}
	}
}
