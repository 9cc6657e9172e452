/*
 * Fetches a signed URL for an asset's small or original file through RestClient, then downloads
 * that file in parts into a temp path, resuming from a byte offset. The constructor sets the
 * starting progress, dispatches download_queued and, on a fresh start, deletes any leftover temp
 * file. Control runs from run to getRemoteUrl, then urlHandler, then downloadVideo and its
 * ResultsHandler. When a part ends before the file is done, a new task is queued that resumes from
 * the temp file's current length. When the file is done, the temp file is renamed onto
 * asset.getFile().
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;

import com.jalvonix.cloudcam.ResultsHandler;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.settings.Settings;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

public class DownloadVideoPartTask extends AssetTask {
	/**
	 * True fetches the small file, false the original; it also selects the temp path, the server
	 * call and the progress denominator.
	 */
	public boolean optimize = false;

	/**
	 * Byte offset the download resumes from; 0 means a fresh download.
	 */
	private long start;
	private String tempPath;

	/**
	 * Downloads the small or original file of an asset, either from the
	 * beginning or resuming a partial download.
	 * 
	 * @param optimize: download the small file (or original)
	 * @param start: marks resume download or start (if start == 0)
	 */
	public DownloadVideoPartTask(Context context, Asset asset, boolean optimize, long start) {
		super(context, asset);
		isDownload = true;

		this.optimize = optimize;
		this.start = start;

		// Both guards avoid a division by zero and keep a fresh start at 0, e.g. start 25,000,000
		// of ioFileSize 100,000,000 gives 0.25.
		if (start > 0 && asset.ioFileSize > 0) {
			progress = (1f * start) / asset.ioFileSize;
		}

		AssetEventDispatcher.getInstance(context).dispatch(
						new AssetEvent(asset, AssetEvent.Type.download_queued));

		tempPath = optimize ? asset.getTempOptimizePath() : asset.getTempRestorePath();

		// Only a fresh start can call setDelay or delete the temp file; resumed parts must keep
		// the bytes already written.
		if (start == 0) {
			// setDelay is called only when the asset is not transcoded and has no known transcoded
			// size.
			if (!asset.transcoded && asset.transcodedFileSize <= 0) {
				setDelay();
			}
			File f = new File(tempPath);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	@Override
	public void run() {
		super.run();
		getRemoteUrl();
	}

	private void getRemoteUrl() {
		RestClient rc = RestClient.getInstance(context);
		if (optimize) {
			rc.getDownloadSmall(asset.fileId, urlHandler);
		} else {
			rc.getDownloadOriginal(asset.fileId, urlHandler);
		}
	}

	JsonHttpResponse urlHandler = new JsonHttpResponse() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
			// An interrupted task completes without error and skips the download.
			if (interrupt) {
				Trace.warn("DownloadVideoPartTask interrupted");
				onComplete();
			} else {
				try {
					Trace.warn(rsp.toString(5));
					final String signedUrl = rsp.getString("signedUrl");

					// fileSize is optional in the response; -1 marks it absent and fails the check
					// below.
					final long fileSize = rsp.has("fileSize") ? rsp.getLong("fileSize") : -1;

					// When optimizing and the server reports a size, nothing is downloaded: the
					// asset is only marked optimized, saved and announced.
					if (optimize && fileSize > 0) {
						asset.transcodedFileSize = fileSize;
						asset.optimized = true;

						asset.save(context);
						AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
						dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.optimized));

						onComplete();
					} else {
						downloadVideo(signedUrl);
					}

				} catch (final Exception e) {
					onError(e);

					AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
					dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));

				}
			}
		}

		@Override
		public void onFail(int statusCode, Header[] headers, final Throwable e) {
			Trace.warn("DownloadVideoPartTask.urlHandler ", e);

			// Small-file failures go through retry() and become permanent only when it returns
			// false; original-file failures fail at once and dispatch an error event.
			if (optimize) {
				if (!retry()) {
					asset.onPermanentError(context);
					onError();
				}
			} else {

				onError(e);

				AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
				dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.error));

			}
		}
	};

	private void downloadVideo(final String signedUrl) {

		final AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
		dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.download_started));

		RestClient.getInstance(context).downloadFilePart(signedUrl, tempPath, start, asset, new ResultsHandler() {

			@Override
			public void onSuccess(Object bundle) {
				if (interrupt) {
					Trace.warn("DownloadVideoPartTask interrupted");
					onComplete();
				} else {

					// The handler's bundle must be a Boolean saying whether the whole file has
					// arrived.
					final boolean done = ((Boolean) bundle).booleanValue();
					final File tempFile = new File(tempPath);

					if (done) {
						// If the rename fails, the task errors and returns before onComplete, and
						// no events are dispatched.
						if (!tempFile.renameTo(asset.getFile())) {
							onError();
							return;
						}
						asset.optimized = optimize;
						asset.finalizeFile(context);
						asset.save(context);

						// broadcast successful download
						AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
						dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.download_complete));

						dispatcher.dispatch(new AssetEvent(asset, optimize 
								? AssetEvent.Type.optimized	: AssetEvent.Type.restored));

					} else {
						// Not done: queue a follow-up that resumes at the bytes on disk and keeps
						// this task's allowCell, e.g. 4,194,304 written means the next part starts
						// there; this task still completes below.
						AssetTaskManager tm = AssetTaskManager.getInstance(context);
						AssetTask task = new DownloadVideoPartTask(context, asset, optimize, tempFile.length());
						task.allowCell = allowCell;
						tm.addTask(task);
					}

					onComplete();
				}
			}

			@Override
			public void onFailure(Object bundle) {
				onError();
			}

			@Override
			public void onProgress(int progress, int filesize) {
				long max;

				if (optimize) {
					max = asset.transcodedFileSize;
				} else {
					max = asset.originalFileSize;
				}

				// A max of 0 or less leaves progress unchanged, but the progress event is still
				// sent; e.g. 5,000,000 of 20,000,000 gives 0.25.
				if (max > 0) {
					DownloadVideoPartTask.this.progress = (1f * progress) / max;
				}

				AssetEventDispatcher.getInstance(context).dispatch(
								new AssetEvent(asset, AssetEvent.Type.progress));
			}
		});
	}

	@Override
	public boolean canStart(boolean hasWifi, boolean hasCellular) {
		// With cellular disallowed for this task and the WIFI_ONLY setting on, only Wi-Fi may
		// start it; otherwise any connection will do.
		if (!allowCell && Settings.WIFI_ONLY.get(context)) {
			return hasWifi;
		}
		return hasCellular || hasWifi;
	}
}
