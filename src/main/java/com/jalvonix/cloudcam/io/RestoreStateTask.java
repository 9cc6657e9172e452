/*
 * Rebuilds the local asset list from the server's list of uploads. run fetches the list, wipes the
 * stored asset metadata and the asset store, and creates an asset for each entry that has the
 * required fields and whose local file still exists with nonzero size. Assets that were neither
 * uploaded nor in error are set aside before the wipe and added back afterwards. On success the
 * app is marked synced and a created event is dispatched; any exception or failed request ends in
 * onError.
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.Variables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreStateTask extends AssetTask {

	public RestoreStateTask(Context context) {
		// Passes no asset, since the task works on the whole store.
		super(context, null);
	}

	public void run() {
		if (running) {
			return;
		}
		super.run();

		RestClient.getInstance(context).getListUploads(new JsonHttpResponse() {
			@Override
			public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
				try {

					Trace.warn(jsonObject.toString(5));

					// The values are discarded, but getInt and getLong throw when a field is
					// absent, so such a reply aborts before anything is cleared.
					jsonObject.getInt("videoCount");
					jsonObject.getInt("photoCount");

					jsonObject.getLong("totalBytesSaved");

					// A missing files list clears the store, so that only the kept local assets
					// come back.
					JSONArray files = jsonObject.has("files") ? jsonObject.getJSONArray("files") : new JSONArray();

					// clear the local asset metadata
					Variables.getInstance(context, Variables.ASSETS_STORE).removeAllValues();

					// keep assets that are not yet uploaded and have no error
					List<Asset> oldAssets = AssetStore.getInstance(context).getAssets();
					// Assets are picked before removeAll, because the store is emptied right
					// after.
					List<Asset>newAssets = new ArrayList<Asset>();
					for(Asset oldAsset : oldAssets){
						if(!oldAsset.error && !oldAsset.uploaded){
							newAssets.add(oldAsset);
						}
					}
					AssetStore.getInstance(context).removeAll();

					long tNow = Formatting.getTime();

					for (int index = 0; index < files.length(); index++) {

						JSONObject file = files.getJSONObject(index);
						// An entry missing any of the four required fields is skipped rather than
						// failing the whole restore.
						if (!file.has("fileId") || !file.has("originalUrl") || !file.has("clientPath") || !file.has("originalFilesize")) {
							Trace.warn( "Restclient.getListUploads missing field skipping this asset" );
							continue;
						}

						Asset asset = new Asset();
						asset.fileId = file.getString("fileId");
						asset.originalURL = file.getString("originalUrl");
						asset.clientPath = file.getString("clientPath");
						asset.originalFileSize = file.getLong("originalFilesize");

						if (file.has("transcodedFilesize")) {
							asset.transcodedFileSize = file.getLong("transcodedFilesize");
						}

						// Every listed entry is on the server, and a nonzero transcoded size also
						// counts as its size having been uploaded.
						asset.uploaded = true;
						if (asset.transcodedFileSize != 0) {
							asset.sizeUploaded = true;
						}

						if(asset.clientPath == null){
							Trace.warn( "Restclient.getListUploads asset.clientPath == null skipping this asset" );
							continue;
						}

						// only keep assets whose local file still exists and is not empty
						File localFile = asset.getFile();
						if(localFile == null || !localFile.exists()){
							Trace.warn( "Restclient.getListUploads localFile == null || !localFile.exists() skipping this asset" );
							continue;
						}

						long localSize = localFile.length();
						// An empty local file is skipped as if it were missing.
						if(localSize == 0){
							Trace.warn( "Restclient.getListUploads localSize == 0l skipping this asset" );
							continue;
						}

						// add fields that normally get stored when asset is created

						asset.clientId = tNow + "_" + index;
						// Any path not ending in ".jpg" counts as video, including ".jpeg" or
						// ".png".
						asset.isVideo = !asset.clientPath.endsWith(".jpg");
						// The file time stands in when the photo carries no EXIF date.
						asset.createdTs = localFile.lastModified();
						asset.retrieveExifExtraData();

						// check to see if was optimized locally
						asset.optimized = localSize < asset.originalFileSize;
						// A local file smaller than the original means it was optimized. For
						// example, 800000 bytes against 3000000 sets optimized and
						// transcodedFileSize to 800000. An equal or larger file counts as the
						// original.
						if(asset.optimized){
							asset.transcodedFileSize = localSize;
						}

						asset.willOptimize = asset.optimized;

						int[] wh = asset.getWidthHeight();

						// Measured dimensions are stored as original only when the local file is
						// the original.
						if(!asset.optimized){
							asset.originalWidth = wh[0];
							asset.originalHeight = wh[1];
						}


						AssetStore.getInstance(context).add(asset);
						asset.save(context);
					}

					// restore the kept assets
					for(Asset oldAsset : newAssets){
						// Kept local assets are added after the server entries, each saved again.
						AssetStore.getInstance(context).add(oldAsset);
						oldAsset.save(context);
					}

					// Set only after every asset has been added and saved, so a mid-loop exception
					// leaves sync unset and calls onError.
					Variables.setSynced(context, true);

					AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
					dispatcher.dispatch(new AssetEvent(AssetEvent.Type.created));

					onComplete();
				} catch (Exception e) {
					Trace.error("RestoreStateTask failed", e);
					onError();
				}
			}

			@Override
			public void onFail(int statusCode, Header[] headers, Throwable throwable) {
				onError();
			}
		});
	}
}
