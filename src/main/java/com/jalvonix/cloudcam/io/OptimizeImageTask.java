/*
 * Shrinks an asset's photo to screen size on a background thread, and keeps the result only if it
 * is smaller than the asset's recorded original size. The background step picks the temp copy or
 * else the asset file as source, reads its EXIF, scales it to the larger screen side, writes a
 * JPEG to a fresh temp path and copies the EXIF back. onPostExecute then runs on the main thread,
 * honours the interrupt flag, updates and saves the asset, and dispatches an optimized or error
 * event. getProgress reports an elapsed-time estimate.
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

public class OptimizeImageTask extends AssetTask {

	/**
	 * Written by the background step and read in onPostExecute; stays null until a JPEG has been
	 * saved.
	 */
	private File optimizedFile;

	/**
	 * Zero means run has not started yet, and getProgress reports 0 in that case.
	 */
	private long tStart = 0;

	public OptimizeImageTask(Context context, Asset asset) {
		super(context, asset);
	}

	public void run() {

		super.run();

		tStart = Formatting.getTime();

		AsyncTask<Void, Void, Boolean> background = new AsyncTask<Void, Void, Boolean>() {

			protected Boolean doInBackground(Void... voids) {

				// Returning false sends onPostExecute to its error branch, which calls onError and
				// dispatches an error event.
				if(asset == null){
					Trace.error( "ImageUtils.optimizeImage asset == null" );
					return false;
				}
				// An asset that is already optimized is also treated as a failure and ends in
				// onError.
				if (asset.optimized){
					Trace.warn("ImageUtils.optimizeImage asset.optimized == true");
					return false;
				}

				File source = asset.getTempFile();

				// Prefer the temp copy and fall back to the asset's own file when the temp copy is
				// missing.
				if (source == null || !source.exists()){
					source = asset.getFile();
				}

				// paranoid check

				if ( source == null || !source.exists()){
					Trace.warn("ImageUtils.optimizeImage source == null || !source.exists()");
					return false;
				}

				Formatting formatting = Formatting.getInstance(context);
				// The larger side is passed as both bounds, so a 1080x1920 screen gives 1920 for
				// width and height whatever the orientation.
				int maxDim = Math.max(formatting.screenWidth, formatting.screenHeight);

				try {

					// EXIF is read from the source first and written onto the new JPEG afterwards,
					// so the metadata survives re-encoding the bitmap.
					HashMap<String, String> exif = ImageUtils.getExifHash(source);
					Bitmap bitmap = ImageUtils.fetchScreenImage(source, maxDim, maxDim);
					optimizedFile = ImageUtils.saveBitmapAsJpg(bitmap, FileUtils.getTempImageFile(context).getPath());

					ImageUtils.setExifHash(exif, optimizedFile);

					return true;

				} catch (Exception e) {
					Trace.warn("ImageUtils.optimizeImage failed", e);
				}

				return false;
			}

			protected void onPostExecute(Boolean result) {

				AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
				if ( result ) {

					try{

						// When interrupted, the new JPEG is discarded and the asset is left
						// unchanged, but onComplete still runs.
						if (interrupt) {
							if (optimizedFile != null && optimizedFile.exists()) {
								optimizedFile.delete();
							}
							Trace.warn("OptimizeImageTask interrupted");
						}else{

							File file = asset.getFile();

							// paranoid check

							if (file == null || optimizedFile == null) {
								Trace.warn("OptimizeImageTask failed asset.getFile() == null");
							} else {

								// A 900 KB result against a 3 MB original replaces the asset file,
								// while a larger result is deleted. The asset is marked optimized
								// either way, so a later run returns early.
								if (optimizedFile.length() < asset.originalFileSize) {
									optimizedFile.renameTo(asset.getFile());
								} else {
									optimizedFile.delete();
								}

								// Read after the rename, so it is the size of whichever file now
								// sits at the asset path.
								asset.transcodedFileSize = asset.getFile().length();
								asset.optimized = true;
								asset.setExifExtraData(context);
								asset.save(context);
								asset.finalizeFile(context);

								dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.optimized));
							}
						}

						onComplete();
						
					} catch (Exception e) {
						onError();
						dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));
					}
				} else {
					onError();
					dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));
				}
			}
		};

		background.execute();
	}

	public float getProgress(){
		if (tStart == 0){
			return 0;
		}
		long dt = Formatting.getTime() - tStart;
		// The estimate ramps linearly to 0.9 over 500 ms and then holds there. For example, 250 ms
		// gives 0.45.
		return dt > 500 ? 0.9f : 0.9f * (dt / 500f);
	}



}
