/*
 * Posts device stats (free and total storage plus image and video counts) and the
 * optimize-plus-restore queue size to the server log. A post goes out only when the values differ
 * from the last ones stored in the last six hours, unless the caller forces it. Each kind has its
 * own StatsCache, and every error is caught and traced, so callers never see an exception.
 */
package com.jalvonix.cloudcam.main;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.RestClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatsLogger {

	/**
	 * 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours, after which cached stats count as expired.
	 */
	private static final StatsCache userStatsCache = new StatsCache(6 * 60 * 60 * 1000);
	
	private static final StatsCache queueStatsCache = new StatsCache(6 * 60 * 60 * 1000);
	
	public static void logUserStats(Context context, boolean withForce) {
		try {
			long freeBytes = FileUtils.getAvailableStorage(context);
			long totalBytes = FileUtils.getTotalStorage(context);
			int totalAssetCount = 0;
	
			Uri internalImageUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			Uri externalImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Uri internalVideoUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
			Uri externalVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			totalAssetCount += FileUtils.getTotalFileCount(context, internalImageUri);
			// The external store is counted only when its path differs from the internal one, so a
			// shared path is not counted twice.
			if (!internalImageUri.getPath().equals(externalImageUri.getPath())) {
				totalAssetCount += FileUtils.getTotalFileCount(context, externalImageUri);
			}
			totalAssetCount += FileUtils.getTotalFileCount(context, internalVideoUri);
			if (!internalVideoUri.getPath().equals(externalVideoUri.getPath())) {
				totalAssetCount += FileUtils.getTotalFileCount(context, externalVideoUri);
			}
	
			Map<String, Object> stats = new LinkedHashMap<String, Object>();
			stats.put("free_bytes", freeBytes);
			stats.put("total_bytes", totalBytes);
			stats.put("total_assets", totalAssetCount);
			// When forced, || skips putIfChanged, so put refreshes the cache instead; otherwise
			// putIfChanged both decides and stores.
			if (withForce || userStatsCache.putIfChanged(stats)) {
				if (withForce) {
					userStatsCache.put(stats);
				}
				RestClient.getInstance(context).postLog(null, "user-stats", stats);
			} else {
				Trace.debug("user stats will not be logged because they have not changed");
			}
		} catch (Exception e) {
			Trace.error("log memory and number of assets error", e);
		}
	}
	
	public static void logQueueStats(Context context, boolean withForce) {
		try {
			AssetStore store = AssetStore.getInstance(context);
			// The queue size is the sum of the optimize and restore counts.
			int queueCount = store.getWillOptimizeCount() + store.getWillRestoreCount();
			Map<String, Object> stats = new LinkedHashMap<String, Object>();
			stats.put("queue_size", queueCount);
			if (withForce || queueStatsCache.putIfChanged(stats)) {
				if (withForce) {
					queueStatsCache.put(stats);
				}
				RestClient.getInstance(context).postLog(null, "queue-stats", stats);
			} else {
				Trace.debug("queue stats will not be logged because they have not changed");
			}
		} catch (Exception e) {
			Trace.error("log queue stats error", e);
		}
	}

	private static class StatsCache {
		
		private Map<String, Object> stats;
		
		private long lastUpdated;
		
		private final long expirationInMillis;
		
		/**
		 * @param expirationInMillis The number of milliseconds before
		 *        the cached value is considered invalid.
		 */
		public StatsCache(long expirationInMillis) {
			// Starts with no stats, so the first putIfChanged with a non-null map reports a
			// change.
			this.lastUpdated = System.currentTimeMillis();
			this.expirationInMillis = expirationInMillis;
		}
		
		public synchronized Map<String, Object> get() {
			if (stats == null) {
				return null;
			} else {
				//determine whether the cached value is still valid
				if (lastUpdated + expirationInMillis >= System.currentTimeMillis()) {
					return stats;
				} else {
					//discard expired stats
					return null;
				}
			}
		}
		
		public synchronized void put(Map<String, Object> map) {
			if (map == null) {
				clear();
			} else {
				// Stored as a read-only view of the caller's map; each caller builds a new map per
				// call.
				stats = Collections.unmodifiableMap(map);
				lastUpdated = System.currentTimeMillis();	
			}
		}
		
		public synchronized boolean putIfChanged(Map<String, Object> map) {
			if (map == null) {
				clear();
				return false;
			}
			// get returns null for expired stats, so after six hours even identical values count
			// as changed and are logged again.
			Map<String, Object> currentMap = get();
			if (!map.equals(currentMap)) {
				put(map);
				return true;
			} else {
				return false;
			}
		}
		
		public synchronized void clear() {
			// Clearing also resets the timestamp, and the next putIfChanged with a non-null map
			// reports a change.
			stats = null;
			lastUpdated = System.currentTimeMillis();
		}
	}
}
