/*
 * Keeps the app's assets in one in-memory list loaded from Variables and answers queries by
 * walking that list under the store's lock; the insert methods place assets by time, while add
 * simply appends. Filters such as getBackingUp, getWillOptimize and getMemoryUsage skip deleted
 * assets and derive sublists or totals from the uploaded, optimized, willOptimize and
 * failedUploadTime flags. create turns a fresh capture into an asset and starts its upload, and
 * queueTasks and requeueTasks turn each asset's flags into pending work. scheduleTasksForImport
 * stamps a batch with one import time that the getRecentImport methods later match, and
 * getNativeAssets queries MediaStore for media not yet known locally.
 */
package com.jalvonix.cloudcam.data;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.io.AssetTask;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.io.DeleteTask;
import com.jalvonix.cloudcam.io.ImportAssetTask;
import com.jalvonix.cloudcam.io.UploadSizeTask;
import com.jalvonix.cloudcam.notifications.GlobalNotifications;
import com.jalvonix.cloudcam.timing.Profiler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds every asset in one list, kept newest first, and hands out filtered views of it. Every
 * method that walks the list is synchronized on this store, except create.
 */
public class AssetStore {

	/**
	 * Loaded once in the constructor from Variables.getAssets.
	 */
	private List<Asset> assets;

	/**
	 * Appended to the creation time in create, so two assets made within the same tick of
	 * Formatting.getTime still get distinct clientIds.
	 */
	private int creationCount = 0;
	private Context context;

	/**
	 * Maximum time in milliseconds between a failed upload and wifi turning
	 * off for that upload to count as recent.
	 */
	public static final int WIFI_RESET_FAILED_THRESHOLD = 10000;

	/**
	 * Time of the last completed MediaStore scan in getNativeAssets; 0 means no scan yet, which
	 * selects the full query instead of the date_added filter.
	 */
	private long lastNativeCheck = 0;

	private static AssetStore instance;

	/**
	 * Holds only the application context, so no Activity is kept alive by the store; the
	 * class-level lock makes racing first calls share one instance.
	 */
	public synchronized static AssetStore getInstance(Context context) {
		if (instance == null)
			instance = new AssetStore(context.getApplicationContext());
		return instance;
	}

	/**
	 * Reset the instance.
	 */
	public static void clear() {
		// The next getInstance then builds a new store, reloading assets from Variables.
		instance = null;
	}

	public AssetStore(Context context) {
		this.context = context;
		assets = Variables.getAssets(context);
	}

	public synchronized void remove(Asset asset) {
		if (assets != null)
			assets.remove(asset);
	}

	public synchronized void add(Asset asset) {
		if (assets != null)
			assets.add(asset);
	}

	/**
	 * Merges a batch by the larger of createdTs and importedTs: each asset goes before the first
	 * existing asset whose createdTs is not greater, and the cursor i is not reset between assets,
	 * which relies on the batch being sorted newest first. Example: list createdTs 900,500,100 and
	 * batch times 700,300 give 900,700,500,300,100.
	 */
	public synchronized void insert(Collection<Asset> fetchedAssets) {
		// Sorting a copy leaves the caller's collection in its own order.
		List<Asset> fetchedAssetsCopy = new ArrayList<Asset>(fetchedAssets);
		Collections.sort(fetchedAssetsCopy, new DateComparator());
		int i = 0;
		for (Asset asset : fetchedAssetsCopy) {
			long time = Math.max(asset.createdTs, asset.importedTs);
			while (i < assets.size() && assets.get(i).createdTs > time) {
				i++;
			}
			assets.add(i, asset);
		}
	}

	/**
	 * Same placement as the batch insert, scanning from the head: with createdTs 900,500 and a key
	 * of 600 it lands at index 1. On equal times the new asset goes in front.
	 */
	public synchronized void insert(Asset fetchedAsset) {
		long time = Math.max(fetchedAsset.createdTs, fetchedAsset.importedTs);
		int i = 0;
		while (i < assets.size() && assets.get(i).createdTs > time) {
			i++;
		}
		assets.add(i, fetchedAsset);
	}

	public synchronized void removeAll() {
		assets.clear();
	}

	/**
	 * Picks the lowest-ordinal UploadState among assets still backing up, so the state declared
	 * earliest in the enum wins; with nothing backing up the result stays COMPLETE.
	 */
	public synchronized Asset.UploadState getUploadStatus() {
		Asset.UploadState state = Asset.UploadState.COMPLETE;
		for (Asset a : getBackingUp()) {
			Asset.UploadState thisState = a.getUploadStatus(context);
			if (thisState.ordinal() < state.ordinal())
				state = thisState;
		}
		return state;
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it change the store.
	 */
	public synchronized List<Asset> getAssets() {
		return assets;
	}

	/**
	 * Causes all failed uploads to retry.
	 * 
	 * @param recentOnly
	 *            If true only uploads that failed shortly before wifi turned
	 *            off will be retried.
	 */
	public synchronized void resetFailedUploads(boolean recentOnly) {
		for (Asset a : getBackingUp()) {
			// A failedUploadTime of 0 means no pending failure; resetting it to 0 and saving is
			// what lets queueTasks and requeueTasks start the upload again.
			if (a.failedUploadTime > 0) {
				// Example with recentOnly: wifi off at 50000 and a failure at 45000 differ by
				// 5000, under 10000, so it resets; a failure at 30000 differs by 20000 and stays
				// failed.
				if (!recentOnly
						|| GlobalNotifications.wifiOffTime
								- a.failedUploadTime < WIFI_RESET_FAILED_THRESHOLD) {
					a.failedUploadTime = 0;
					a.save(context);
				}
			}
		}
	}

	public synchronized Asset getByPath(String path) {
		if (path != null)
			for (Asset a : assets)
				if (path.equals(a.clientPath))
					return a;
		return null;
	}

	public synchronized Asset getByFileId(String fileId) {
		if (fileId != null)
			for (Asset a : assets)
				if (fileId.equals(a.fileId))
					return a;
		return null;
	}

	/**
	 * Deleted assets and those without a clientPath don't count, so a list holding only such
	 * entries is reported as empty.
	 */
	public synchronized boolean isEmpty() {
		for (Asset asset : assets) {
			if (!asset.deleted
					&& (asset.clientPath != null && asset.clientPath.length() != 0))
				return false;
		}
		return true;
	}

	/**
	 * Checks the disk for each undeleted asset, keeps those whose file exists and whose clientPath
	 * is nonempty, then sorts newest first by getSortByTime.
	 */
	public synchronized ArrayList<Asset> getGalleryAssets() {
		ArrayList<Asset> moments = new ArrayList<Asset>();
		for (Asset asset : assets) {
			if (!asset.deleted) {
				File file = asset.getFile();
				if (file.exists())
					if ((asset.clientPath != null && !"".equals(asset.clientPath)))
						moments.add(asset);
			}
		}
		sortByDate(moments);
		return moments;
	}

	/**
	 * Shared base for getUploadStatus and resetFailedUploads; the nested call is fine because the
	 * lock is reentrant.
	 */
	public synchronized ArrayList<Asset> getBackingUp() {
		ArrayList<Asset> moments = new ArrayList<Asset>();
		for (Asset asset : assets)
			if (!asset.uploaded && !asset.deleted)
				moments.add(asset);
		sortByDate(moments);
		return moments;
	}

	/**
	 * Excludes external assets, such as those built by getNativeAssets, which are marked uploaded;
	 * the result is ordered by most recent uploadTs.
	 */
	public synchronized ArrayList<Asset> getRecentBackedUp() {
		ArrayList<Asset> moments = new ArrayList<Asset>();
		for (Asset asset : assets)
			if (!asset.external && !asset.deleted && asset.uploaded)
				moments.add(asset);
		sortByUploadDate(moments);
		return moments;
	}

	/**
	 * Returns the latest asset whose local file exists.
	 */
	public synchronized Asset getLatestAsset() {
		// Keeps the asset with the greatest getSortByTime in one pass; the file check runs only
		// for a candidate that would beat the current best, and on ties the first one found is
		// kept.
		Asset latestAsset = null;
		for (Asset asset : assets)
			if (!asset.deleted
					&& (asset.clientPath != null && asset.clientPath.length() != 0)
					&& (latestAsset == null || asset.getSortByTime() > latestAsset
							.getSortByTime()))
				if (asset.getFile().exists()) {
					latestAsset = asset;
				}
		return latestAsset;
	}

	/**
	 * Get the number of bytes saved by optimizing all photos.
	 */
	public synchronized long getSpaceSaved() {
		long saved = 0;
		for (Asset asset : assets) {
			boolean hasOptimized = !asset.deleted
					&& (asset.clientPath != null && !""
							.equals(asset.clientPath));
			// Only optimized assets with both sizes known count. A transcoded file no smaller than
			// the original is logged and still subtracted, so the total can fall. Example: 4000000
			// original and 1500000 transcoded add 2500000.
			if (hasOptimized && asset.optimized && asset.originalFileSize != 0
					&& asset.transcodedFileSize != 0) {
				if (asset.transcodedFileSize >= asset.originalFileSize)
					Trace.warn("Asset.getSpaceSaved asset.transcodedFileSize >= asset.originalFileSize");
				saved += asset.originalFileSize - asset.transcodedFileSize;
			}
		}
		return saved;
	}

	/**
	 * Return true if at least one asset should be optimized
	 */
	public synchronized boolean atLeastOneOptimized() {
		for (Asset a : assets)
			if (a.willOptimize)
				return true;
		return false;
	}

	/**
	 * Saves the file locally and adds it to the queue.
	 */
	public Asset create(boolean isVideo, boolean frontFacing, File location,
			File tmpLocation, Location geoLocation) {
		Asset asset = new Asset();
		creationCount++;
		long createdTs = Formatting.getTime();
		asset.isVideo = isVideo;
		// clientId joins the creation time and the running count, e.g. time 5000 and count 3 give
		// 5000_3.
		asset.clientId = createdTs + "_" + creationCount;
		asset.optimized = false;
		asset.uploaded = false;
		// Size of the captured file before any optimization; getSpaceSaved and getMemoryUsage
		// measure against it.
		asset.originalFileSize = location.length();
		Trace.warn("asset.originalFileSize = file.length()", asset.originalFileSize);
		asset.createdTs = createdTs;
		asset.savingsCounted = false;
		asset.frontFacing = frontFacing;

		if (geoLocation != null) {
			asset.latitude = geoLocation.getLatitude();
			asset.longitude = geoLocation.getLongitude();
			// Only photo files get a geotag written in; a video keeps its coordinates on the asset
			// alone.
			if (!isVideo)
				ImageUtils.addGeo(location, geoLocation);
		}

		if (isVideo) {
			asset.clientPath = location.getPath();
			int[] wh = asset.getWidthHeight();
			asset.originalWidth = wh[0];
			asset.originalHeight = wh[1];
		} else {
			// For photos the captured file is tempPath and clientPath points at tmpLocation, and
			// optimizeImage runs with both set; the original dimensions are then read from the
			// captured file.
			asset.tempPath = location.getPath();
			asset.clientPath = tmpLocation.getPath();

			ImageUtils.optimizeImage(context, asset);

			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
			bmpOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(location.getPath(), bmpOptions);
			asset.originalWidth = bmpOptions.outWidth;
			asset.originalHeight = bmpOptions.outHeight;
		}

		// The asset is appended, saved and finalized before its upload starts; add puts it at the
		// end, not in time order.
		add(asset);
		asset.save(context);

		asset.finalizeFile(context);

		asset.upload(context);

		return asset;
	}

	/**
	 * Newest first by getSortByTime; comparing rather than subtracting avoids overflow when the
	 * long difference is cast to an int.
	 */
	private static class DateComparator implements Comparator<Asset> {
		@Override
		public int compare(Asset lhs, Asset rhs) {
			final long a = lhs.getSortByTime();
			final long b = rhs.getSortByTime();
			return (a == b) ? 0 : (a < b ? 1 : -1);
		}
	}

	private static class UploadDateComparator implements Comparator<Asset> {
		@Override
		public int compare(Asset lhs, Asset rhs) {
			return (lhs.uploadTs == rhs.uploadTs) ? 0
					: (lhs.uploadTs < rhs.uploadTs ? 1 : -1);
		}
	}

	/**
	 * Sorts in place and returns the same list for chaining.
	 */
	public static List<Asset> sortByDate(List<Asset> assets) {
		Collections.sort(assets, new DateComparator());
		return assets;
	}

	public static List<Asset> sortByUploadDate(List<Asset> assets) {
		Collections.sort(assets, new UploadDateComparator());
		return assets;
	}

	/**
	 * Assets meant to be optimized but not optimized yet, skipping deleted and errored ones;
	 * getWillOptimizeCount applies the same test without building a list.
	 */
	public synchronized ArrayList<Asset> getWillOptimize() {
		ArrayList<Asset> process = new ArrayList<Asset>();
		for (Asset a : assets)
			if (!a.deleted && !a.error && a.willOptimize && !a.optimized)
				process.add(a);
		return process;
	}

	public synchronized int getWillOptimizeCount() {
		int n = 0;
		for (Asset a : assets)
			if (!a.deleted && !a.error && a.willOptimize && !a.optimized)
				n++;
		return n;
	}

	/**
	 * Returns the number of failed uploads that have not been resolved. The
	 * first index of the array is photos, the second is videos.
	 */
	public synchronized int[] getFailedUploadsCount() {
		int[] n = new int[2];
		for (Asset a : assets)
			if (!a.deleted && !a.uploaded && (a.failedUploadTime != 0)) {
				if (a.isVideo)
					n[1]++;
				else
					n[0]++;
			}
		return n;
	}

	/**
	 * The reverse of getWillOptimize: optimized assets whose target is no longer optimized.
	 */
	public synchronized ArrayList<Asset> getWillRestore() {
		ArrayList<Asset> process = new ArrayList<Asset>();
		for (Asset a : assets)
			if (!a.deleted && !a.error && !a.willOptimize && a.optimized)
				process.add(a);
		return process;
	}

	public synchronized int getWillRestoreCount() {
		int n = 0;
		for (Asset a : assets)
			if (!a.deleted && !a.error && !a.willOptimize && a.optimized)
				n++;
		return n;
	}

	/**
	 * willOptimize != optimized covers both directions, so this is the union of getWillOptimize
	 * and getWillRestore.
	 */
	public synchronized ArrayList<Asset> getWillProcess() {
		ArrayList<Asset> process = new ArrayList<Asset>();
		for (Asset a : assets)
			if (!a.deleted && !a.error && (a.willOptimize != a.optimized))
				process.add(a);
		return process;
	}

	public synchronized int getWillProcessCount() {
		int n = 0;
		for (Asset a : assets)
			if (!a.deleted && !a.error && (a.willOptimize != a.optimized))
				n++;
		return n;
	}

	/**
	 * Returns an array of size 4. 0: space used by optimized assets, 1:
	 * uncompressed size of assets that have already been optimized, 2:
	 * uncompressed size of assets that are not optimized, 3: uncompressed size
	 * of assets that are not optimized yet but will be.
	 */
	public synchronized long[] getMemoryUsage() {
		long currentSpaceUsed = 0;
		long uncompressedSizeOptimized = 0;
		long uncompressedSizeNotOptimized = 0;
		long expectedSavings = 0;

		// Example: an optimized asset of 4000000 shrunk to 1500000 plus an unoptimized 3000000
		// marked willOptimize gives {1500000, 4000000, 3000000, 3000000}.
		for (Asset a : assets) {
			if (!a.deleted) {
				if (a.optimized) {
					uncompressedSizeOptimized += a.originalFileSize;
					currentSpaceUsed += a.transcodedFileSize;
				} else {
					uncompressedSizeNotOptimized += a.originalFileSize;
					if (a.willOptimize)
						expectedSavings += a.originalFileSize;
				}
			}
		}

		long[] data = { currentSpaceUsed, uncompressedSizeOptimized,
				uncompressedSizeNotOptimized, expectedSavings };
		return data;
	}

	public synchronized int getAssetCount() {
		int count = 0;
		for (Asset a : assets) {
			if (!a.deleted) {
				count++;
			}
		}
		return count;
	}

	public synchronized int getOptimizedAssetCount() {
		int count = 0;
		for (Asset a : assets) {
			if (!a.deleted && a.optimized) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds all pending tasks to the taskManager.
	 * 
	 * @param taskManager
	 */
	public synchronized void queueTasks(AssetTaskManager taskManager) {
		// Each asset without an error gets at most one action in priority order: delete, then
		// upload unless a failure is pending, then optimize or restore when the flags differ, then
		// a size upload for a photo not yet sent. Delete and size tasks go to the given manager;
		// upload, optimize and restore go through Asset methods.
		for (Asset asset : assets) {
			if (!asset.error) {
				if (asset.deleted) {
					taskManager.addTask(new DeleteTask(context, asset));
				} else if (!asset.uploaded) {
					if (asset.failedUploadTime == 0) {
						asset.upload(context);
					}
				} else if (asset.optimized != asset.willOptimize) {
					if (asset.willOptimize)
						asset.optimize(context);
					else
						asset.restore(context);
				} else if (!asset.isVideo) {
					if (!asset.sizeUploaded)
						taskManager.addTask(new UploadSizeTask(context, asset));
				}
			}
		}
	}

	/**
	 * Adds all uncompleted tasks that aren't already in the taskManager to the
	 * taskManager.
	 * 
	 * @param taskManager
	 */
	public synchronized void requeueTasks(AssetTaskManager taskManager) {
		// Optimize and restore are skipped when the shared AssetTaskManager already holds such a
		// task for the asset; upload is started for each asset not uploaded and without a pending
		// failure, and no delete or size tasks are queued.
		for (Asset asset : assets) {
			if (!asset.uploaded) {
				if (asset.failedUploadTime == 0) {
					asset.upload(context);
				}
			} else if (asset.optimized != asset.willOptimize) {
				if (asset.willOptimize) {
					if (!AssetTaskManager.getInstance(context).hasOptimizeTasks(
							asset))
						asset.optimize(context);
				} else if (!AssetTaskManager.getInstance(context)
						.hasRestoreTasks(asset))
					asset.restore(context);
			}
		}
	}

	/**
	 * Shared by every asset of the latest import batch; the getRecentImport methods select by
	 * equality with it, so each new batch replaces the previous one as recent.
	 */
	private long lastImportTime = 0;

	/**
	 * Doesn't add the assets to the list; it fills missing dimensions, stamps each asset with one
	 * import time, queues an ImportAssetTask for it and then notifies listeners.
	 */
	public void scheduleTasksForImport(Collection<Asset> assets) {
		AssetTaskManager taskManager = AssetTaskManager.getInstance(context);
		lastImportTime = Formatting.getTime();
		for (Asset asset : assets) {
			// Zero or negative dimensions are read from the file through getWidthHeight.
			if (asset.originalWidth <= 0 || asset.originalHeight <= 0) {
				int[] wh = asset.getWidthHeight();
				asset.originalWidth = wh[0];
				asset.originalHeight = wh[1];
			}
			asset.importedTs = lastImportTime;
			AssetTask importTask = new ImportAssetTask(context, asset);
			taskManager.addTask(importTask);
		}

		// Dispatch an event to update the view.
		AssetEventDispatcher.getInstance(context).dispatch(
				new AssetEvent(AssetEvent.Type.import_queued));
	}

	public synchronized ArrayList<Asset> getRecentImports() {
		ArrayList<Asset> recentImports = new ArrayList<Asset>();
		for (Asset asset : assets)
			if (asset.importedTs == lastImportTime)
				recentImports.add(asset);
		return recentImports;
	}

	public synchronized int getRecentImportTotal() {
		int count = 0;
		for (Asset asset : assets)
			if (asset.importedTs == lastImportTime)
				count++;
		return count;
	}

	public synchronized int[] getRecentImportCount() {
		int[] counts = new int[2];
		for (Asset asset : assets)
			if (asset.importedTs == lastImportTime) {
				if (asset.isVideo)
					counts[1]++;
				else
					counts[0]++;
			}
		return counts;
	}

	/**
	 * Returns a list of all native assets that haven't been imported yet.
	 * 
	 * @param context
	 *            Context
	 * @return Returns a list of all native assets that haven't been imported
	 *         yet.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public List<Asset> getNativeAssets(Context context) {
		ArrayList<Asset> assetList;
		// Skip the query if the last check was very recent.
		if (Formatting.getTime() - lastNativeCheck < 400)
			assetList = new ArrayList<Asset>();
		else {
			ContentResolver cr = context.getContentResolver();
			Uri URI;
			// MediaStore.Files covers images and videos together from Honeycomb on; earlier
			// versions query images only.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				URI = MediaStore.Files.getContentUri("external");
			else
				URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] PROJECTION = new String[] { "_id", "_data",
					"date_added", "mime_type", "width",
					"height", "bucket_display_name", "_size" };
			// Photos match only when wider or taller than the longer screen side, so with a
			// 1080x1920 screen a 1920x1080 JPEG is left out and a 2048-wide one is kept; mp4
			// videos match at any size. The first two arguments exclude two bucket names.
			int max = Math.max(Formatting.getInstance(context).screenWidth,
					Formatting.getInstance(context).screenHeight);
			String SELECTION = "bucket_display_name"
					+ " NOT IN (?,?) AND "
					+ "("
					+ "mime_type"
					+ " = ?"
					+ " OR"
					+ " ("
					+ "mime_type"
					+ " = ? AND ("
					+ "width"
					+ " > "
					+ max
					+ " OR "
					+ "height" + " > " + max + ")))";
			String[] SELECTION_ARGS = new String[] { "FotoFox", "포토폭스",
					"video/mp4", "image/jpeg" };
			// After the first scan, rows must be newer than the last check; date_added is in
			// seconds, so the millisecond time is divided by 1000, e.g. 1234567 becomes 1234.
			if (lastNativeCheck > 0) {
				SELECTION = "bucket_display_name"
						+ " NOT IN (?,?) AND "
						+ "date_added"
						+ " > ? AND "
						+ "("
						+ "mime_type"
						+ " = ?"
						+ " OR"
						+ " ("
						+ "mime_type"
						+ " = ? AND ("
						+ "width"
						+ " > "
						+ max
						+ " OR "
						+ "height" + " > " + max + ")))";
				SELECTION_ARGS = new String[] {
						"FotoFox",
						"포토폭스", String.valueOf(lastNativeCheck / 1000),
						"video/mp4", "image/jpeg" };
			}
			Cursor cursor = cr.query(URI, PROJECTION, SELECTION, SELECTION_ARGS,
					null);
			// Column indexes are looked up on the first row and reused; -1 means not looked up
			// yet.
			int idIndex = -1;
			int dataIndex = -1;
			int dateIndex = -1;
			int mimeIndex = -1;
			int widthIndex = -1;
			int heightIndex = -1;
			int bucketNameIndex = -1;
			int sizeIndex = -1;

			cursor.getCount();

			assetList = new ArrayList<Asset>();
			// Known files are matched by lowercased last path segment, so the same file name in
			// another folder or in different case counts as already imported.
			final Set<String> locallyImportedAssetNames = new HashSet<String>();
			for (Asset asset : Variables.getAssets(context)) {
				locallyImportedAssetNames.add(FileUtils
						.getLastPathSegment(asset.clientPath).toLowerCase());
			}

			while (cursor.moveToNext()) {
				Profiler.startEvent(Profiler.Event.IMPORT_ASSET);
				if (idIndex == -1) {
					idIndex = cursor.getColumnIndex("_id");
					dataIndex = cursor.getColumnIndex("_data");
					dateIndex = cursor.getColumnIndex("date_added");
					mimeIndex = cursor.getColumnIndex("mime_type");
					widthIndex = cursor.getColumnIndex("width");
					heightIndex = cursor.getColumnIndex("height");
					bucketNameIndex = cursor
							.getColumnIndex("bucket_display_name");
					sizeIndex = cursor.getColumnIndex("_size");
				}
				cursor.getInt(idIndex);
				String path = cursor.getString(dataIndex);
				String dateSeconds = cursor.getString(dateIndex);
				String mimeType = cursor.getString(mimeIndex);
				int width = cursor.getInt(widthIndex);
				int height = cursor.getInt(heightIndex);
				cursor.getString(bucketNameIndex);
				long fileSize = cursor.getLong(sizeIndex);

				// Skip files that have already been imported locally.
				if (locallyImportedAssetNames.contains(FileUtils
						.getLastPathSegment(cursor.getString(dataIndex))
						.toLowerCase())) {
					Profiler.stopEvent(Profiler.Event.IMPORT_ASSET);
				} else {

					// Marked external, uploaded and sizeUploaded with willOptimize off, so
					// queueTasks finds no upload, optimize or size work for these entries.
					Asset asset = new Asset();
					asset.clientPath = path;
					asset.originalWidth = width;
					asset.originalHeight = height;
					asset.originalFileSize = fileSize;
					asset.isVideo = "video/mp4".equals(mimeType);
					// clientId is the current time plus the list position, e.g. 5000_0 then 5000_1
					// within one scan.
					asset.clientId = Formatting.getTime() + "_" + assetList.size();
					// date_added is in seconds, createdTs in milliseconds.
					asset.createdTs = Long.parseLong(dateSeconds) * 1000;
					asset.willOptimize = false;
					asset.optimized = false;
					asset.external = true;
					asset.uploaded = true;
					asset.sizeUploaded = true;
					assetList.add(asset);
					Profiler.stopEvent(Profiler.Event.IMPORT_ASSET);
				}
			}
			cursor.close();
			// Set only after a full pass, so the next call both waits 400 ms and asks only for
			// newer rows.
			lastNativeCheck = Formatting.getTime();
		}
		return assetList;
	}
}
