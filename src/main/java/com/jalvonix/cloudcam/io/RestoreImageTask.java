/*
 * Puts an asset's full-size file back at its normal path, either by copying a local temp copy or
 * by downloading the original from the server. The constructor marks the task as a download and
 * announces it as queued. run tries the local copy on a background thread first. It falls back to
 * startDownload when there is no temp file, or when the copy fails and the asset is uploaded.
 * startDownload fetches a signed URL, and downloadImage saves it to a temp file that is renamed
 * over the asset file. Successes end in onImageRestored; failures end in onFailure, which deletes
 * any partial download before onError.
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.ResultsHandler;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.settings.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.http.Header;
import org.json.JSONObject;

public class RestoreImageTask extends AssetTask {

	/**
	 * Download target, kept so that onFailure and onImageRestored can delete leftovers; it stays
	 * null when restoring from the local copy.
	 */
	private File taskFile;

	public RestoreImageTask(Context context, Asset asset) {
		super(context, asset);
		isDownload = true;

		AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
		dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.download_queued));

	}

	public void run() {
		super.run();

		final File tempFile = asset.getTempFile();

		if (tempFile != null && tempFile.exists()) {
			AsyncTask<Void, Void, Boolean> fileCopy = new AsyncTask<Void, Void, Boolean>() {
				protected Boolean doInBackground(Void... voids) {

					boolean result = false;

					try {

						// The copy goes to a fresh temp path and is then renamed onto the asset
						// file, so the asset path never holds a half-written copy; the temp copy
						// itself is left in place.
						FileChannel src = (new FileInputStream(tempFile)).getChannel();
						File resultFile = FileUtils.getTempImageFile(context);
						FileChannel dst = (new FileOutputStream(resultFile)).getChannel();
						src.transferTo(0, src.size(), dst);

						if (src != null) {
							src.close();
						}

						if (dst != null) {
							dst.close();
						}

						// A failed rename throws, so result stays false and onPostExecute tries
						// the server or fails.
						if (!resultFile.renameTo(asset.getFile())) {
							throw new IOException("rename failed " + resultFile);
						}

						asset.optimized = false;
						asset.save(context);

						// The restored event goes out once, from onImageRestored.
						Trace.warn("Restored File Locally");
						result = true;

					} catch (Exception e) {
						Trace.error("Asset.restoreTempImageSync error", e);
					}
					return result;
				}

				protected void onPostExecute(Boolean result) {
					if (result) {
						onImageRestored();
					} else {
						// Only uploaded assets have a server copy to fall back on.
						if (asset.uploaded) {
							startDownload();
						} else {
							onFailure();
						}
					}
				}
			};

			fileCopy.execute();
		} else {
			startDownload();
		}
	}

	private void startDownload() {

		AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
		dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.download_started));

		getRemoteUrl(new JsonHttpResponse() {
			@Override
			public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {

				// When interrupted, the task ends with onComplete rather than an error, and no
				// download is started.
				if (interrupt) {
					Trace.warn("RestoreImageTask interrupted");
					onComplete();
				} else {
					Trace.warn(jsonObject);

					try {

						// A reply without signedUrl throws into the catch, which fails the task
						// and dispatches an error event.
						String signedUrl = jsonObject.getString("signedUrl");
						downloadImage(signedUrl);

					} catch (Exception e) {
						RestoreImageTask.this.onFailure();

						AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
						dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));
					}
				}
			}

			@Override
			public void onFail(int i, Header[] headers, Throwable throwable) {
				RestoreImageTask.this.onFailure();

				AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
				dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));
			}
		});
	}

	private void getRemoteUrl(JsonHttpResponse urlHandler) {
		RestClient.getInstance(context).getDownloadOriginal(asset.fileId, urlHandler);
	}

	private void downloadImage(String signedUrl) {
		taskFile = FileUtils.getTempImageFile(context);
		RestClient.getInstance(context).downloadFile(signedUrl, taskFile.getPath(), new ResultsHandler() {
			@Override
			public void onSuccess(Object object) {
				// The finished download is discarded when interrupted, leaving the asset file as
				// it was.
				if (interrupt) {
					Trace.warn("RestoreImageTask interrupted");
					if (taskFile != null && taskFile.exists()) {
						taskFile.delete();
					}
					onComplete();
				} else {

					// If the rename fails, onFailure deletes the downloaded temp file.
					if (taskFile.renameTo(asset.getFile())) {
						onImageRestored();
					} else {
						RestoreImageTask.this.onFailure();
					}
				}
			}

			@Override
			public void onFailure(Object object) {
				// Unlike the signed-URL failures above, a failed download dispatches no error
				// event here.
				RestoreImageTask.this.onFailure();
			}

			@Override
			public void onProgress(int totalBytes, int contentLength) {
				// With an unknown length, no progress is reported. For example, 250000 of 1000000
				// bytes sets progress to 0.25 and sends a progress event.
				if (contentLength > 0) {
					progress = 1f * totalBytes / contentLength;

					AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
					dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.progress));
				}
			}
		});
	}

	private void onFailure() {
		if (taskFile != null && taskFile.exists()) {
			taskFile.delete();
		}
		super.onError();
	}

	private void onImageRestored() {

		// After a successful rename the temp path no longer exists, so this only removes
		// leftovers.
		if (taskFile != null && taskFile.exists()) {
			taskFile.delete();
		}

		asset.setExifExtraData(context);
		asset.optimized = false;
		asset.save(context);
		asset.finalizeFile(context);

		AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
		// download_complete goes out before restored, even when the file came from the local copy.
		dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.download_complete));
		dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.restored));

		onComplete();
	}

	/**
	 * A local temp copy can start without any network. Otherwise the asset must be uploaded, and
	 * when Wi-Fi-only is set and allowCell is false, only Wi-Fi qualifies.
	 */
	public boolean canStart(boolean isWifi, boolean isCell) {

		File tempFile = asset.getTempFile();
		if (tempFile != null && tempFile.exists()){
			return true;
		}

		if (asset.uploaded ){
			if ( !allowCell && Settings.WIFI_ONLY.get(context)){
				return isWifi;
			}
			return isCell || isWifi;
		}

		return false;
	}

	public float getProgress() {

		// Only the download callback updates progress, so a local copy reports the inherited
		// value.
		return progress;
	}
}
