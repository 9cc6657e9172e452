/*
 * Reads images and videos from the device media provider through one open Cursor and turns rows
 * into Asset objects on demand. Each Asset is cached by its row index, so later calls return the
 * same mutable object. A constructor or refresh runs runQuery, which filters the rows and orders
 * them newest first, then records the column indexes that getAsset reads from. Static methods keep
 * a badge flag shared by all instances: updateBadgeState checks for media added since the last
 * clear time stored in Variables, and clearBadgeState stamps a new time and counts the clears.
 * Every badge change is announced as a badge_changed event.
 */
package com.jalvonix.cloudcam.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.timing.Profiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NativeAssetStore
{
	// Persistent variable keys for badge tracking
	public final static String BADGE_CLEARED_TS = "badgeClearedTs";
	public final static String BADGE_CLEARED_COUNT = "badgeClearedCount";

	/**
	 * Shared across instances: true when media newer than the last clear was found the last time
	 * updateBadgeState ran.
	 */
	private static boolean badgeState = false;
	private static boolean badgeCheckPending = false;

	/**
	 * Number of rows getAsset may read; forced to 0 when the query returns null or lacks the data
	 * column, so loops over 0..count-1 do not read a missing cursor.
	 */
	private int count = 0;
	/**
	 * Keyed by cursor row index, not media id; runQuery replaces it with an empty map, so indexes
	 * from an earlier query never return objects built from old rows.
	 */
	private HashMap<Integer, Asset> assets = new HashMap<>();
	private Cursor cursor;
	private Context context;

	/**
	 * -1 means the column is absent, or, for width and height, not requested on older API levels;
	 * getAsset then leaves the matching Asset field at its -1 or null default.
	 */
	private int idColumn, dataColumn, dateColumn, mimeColumn, widthColumn, heightColumn, sizeColumn;

	/**
	 * Time from Formatting.getTime() taken right after the latest refresh query, whether or not
	 * that query returned rows.
	 */
	public long queryTime = 0;

	public NativeAssetStore(Context context)
	{
		this.context = context;
		// afterTs 0 drops the date filter, so all matching media are listed.
		refresh(context, 0);
	}

	/**
	 * afterTs is in milliseconds; runQuery divides it by 1000 to compare with the seconds-based
	 * DATE_ADDED column.
	 */
	public NativeAssetStore(Context c, long afterTs)
	{
		this.context = c;
		refresh(c, afterTs);
	}

	public int getCount()
	{
		return count;
	}

	/**
	 * Reads indexes 0..count-1 in order, so the list follows the query's newest-first order and
	 * every row ends up in the cache.
	 */
	public synchronized ArrayList<Asset> getAllAssets()
	{
		int count = getCount();
		ArrayList<Asset> result = new ArrayList<Asset>();
		for (int i = 0; i < count; i++)
		{
			result.add(getAsset(i));
		}
		return result;
	}


	/**
	 * index is a cursor row position expected in 0..count-1; repeated calls with the same index
	 * return the same Asset until the next query replaces the cache.
	 */
	public synchronized Asset getAsset(int index)
	{
		Asset asset;

		// cache objects so they can be mutated over time
		if (assets.containsKey(index))
		{
			asset = assets.get(index);
		}
		else
		{
			// The cursor is only moved on a cache miss, so its position between calls says nothing
			// about which row was read last.
			cursor.moveToPosition(index);

			Profiler.startEvent(Profiler.Event.IMPORT_ASSET);

			// -1 and null mark values the row does not provide.
			int dbId = -1, originalWidth = -1, originalHeight = -1;
			long originalSize = -1;
			String path = cursor.getString(dataColumn);
			String createdTs = null, mime = null;

			if (idColumn != -1) dbId = cursor.getInt(idColumn);
			if (dateColumn != -1) createdTs = cursor.getString(dateColumn);
			if (mimeColumn != -1) mime = cursor.getString(mimeColumn);
			if (widthColumn != -1) originalWidth = cursor.getInt(widthColumn);
			if (heightColumn != -1) originalHeight = cursor.getInt(heightColumn);
			if (sizeColumn != -1) originalSize = cursor.getLong(sizeColumn);

			asset = new Asset();
			if (mime == null)
			{
				// determine by extension
				asset.isVideo = path.endsWith("4");
			}
			else
			{
				// Only video/mp4 counts as video, matching the two MIME types runQuery selects.
				asset.isVideo = "video/mp4".equals(mime);
			}
			asset.imported = true;
			asset.mediaId = dbId;
			asset.clientPath = path;
			asset.originalPath = path;
			asset.originalWidth = originalWidth;
			asset.originalHeight = originalHeight;
			asset.originalFileSize = originalSize;
			// A new random id is made on each cache miss, so the same row read after a new query
			// gets a different clientId.
			asset.clientId = UUID.randomUUID().toString();
			// DATE_ADDED holds seconds, so it is multiplied by 1000: 1500000000 becomes
			// 1500000000000 ms. A missing date gives 0.
			asset.createdTs = (createdTs == null) ? 0 : Long.parseLong(createdTs) * 1000;
			asset.willOptimize = false;
			asset.optimized = false;
			asset.external = true;

			assets.put(index, asset);
		}

		return asset;
	}

	/**
	 * Runs the query, which also empties the asset cache, then closes the old cursor and adopts
	 * the new one. When the query returns null, count drops to 0 and the previous cursor is kept.
	 */
	public synchronized void refresh(Context c, long afterTs)
	{
		Cursor result = runQuery(c, afterTs);
		queryTime = Formatting.getTime();
		if (result == null)
		{
			count = 0;
		}
		else
		{
			count = result.getCount();
			Trace.info("NATIVE ASSET STORE COUNT", count);

			if (cursor != null) {
				cursor.close();
			}
			cursor = result;

			idColumn = cursor.getColumnIndex(Media._ID);
			dataColumn = cursor.getColumnIndex(Media.DATA);
			dateColumn = cursor.getColumnIndex(Media.DATE_ADDED);
			mimeColumn = cursor.getColumnIndex(Media.MIME_TYPE);

			// Width and height are only in the projection from Jelly Bean on, so their indexes are
			// looked up only there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				widthColumn = cursor.getColumnIndex(Media.WIDTH);
				heightColumn = cursor.getColumnIndex(Media.HEIGHT);
			}
			else
			{
				widthColumn = -1;
				heightColumn = -1;
			}
			sizeColumn = cursor.getColumnIndex(Media.SIZE);

			// Without the data column getAsset cannot read a path, so no rows are exposed.
			if (dataColumn == -1) count = 0;
		}
	}

	/**
	 * Order matters: clearBadgeState increments the stored clear count, and the count is then set
	 * back to 0.
	 */
	public static synchronized void resetForNUF(Context context)
	{
		clearBadgeState(context);

		// reset badge count
		Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(BADGE_CLEARED_COUNT, Long.toString(0));
	}

	/**
	 * Stores the current time in ms as the new cutoff for updateBadgeState, adds one to the stored
	 * clear count, and turns the badge off. It dispatches badge_changed even when the badge was
	 * already off.
	 */
	public static synchronized void clearBadgeState(Context context)
	{
		Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(BADGE_CLEARED_TS, Long.toString(
				(new Date()).getTime()));

		// increment badge count
		long count = Long.parseLong(Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(BADGE_CLEARED_COUNT, "0"));
		Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(BADGE_CLEARED_COUNT, Long.toString(count + 1));

		badgeState = false;
		AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
		dispatcher.dispatch(new AssetEvent(AssetEvent.Type.badge_changed));
	}

	/**
	 * Builds a full store, which runs one unfiltered query, then runs a second query for media
	 * added after the stored clear time. It dispatches only when the flag flips. With no stored
	 * time, ts is 0 and the date filter is dropped.
	 */
	public static synchronized void updateBadgeState(Context context)
	{
		long ts = Long.parseLong(Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(BADGE_CLEARED_TS, "0"));

		NativeAssetStore store = new NativeAssetStore(context);
		boolean newState = store.existsNewAssets(context, ts);
		if (newState != badgeState)
		{
			badgeState = newState;
			AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
			dispatcher.dispatch(new AssetEvent(AssetEvent.Type.badge_changed));
		}

	}

	public static synchronized boolean getBadgeState()
	{
		return badgeState;
	}

	/**
	 * True only while the badge is on and it has been cleared fewer than 5 times: a stored count
	 * of 4 allows the tooltip, 5 does not.
	 */
	public static synchronized boolean getImportTooltipState(Context context)
	{
		return badgeState && Long.parseLong(Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(BADGE_CLEARED_COUNT, "0")) < 5;
	}

	/**
	 * Opens a temporary cursor only to count rows, then closes it; this instance's cursor and
	 * count are untouched, but runQuery still empties the asset cache.
	 */
	public synchronized boolean existsNewAssets(Context context, long afterTs)
	{
		Cursor cursor = runQuery(context, afterTs);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	/**
	 * Selects external media whose bucket is none of the three listed names, whose type is
	 * video/mp4 or image/jpeg, and whose size is unknown (0) or above 150000 bytes. It adds a date
	 * filter when afterTs is positive. From Jelly Bean on, a JPEG must also exceed the larger
	 * screen dimension in width or height, or have neither dimension recorded.
	 */
	private synchronized Cursor runQuery(Context context, long afterTs)
	{
		assets = new HashMap<>();
		ContentResolver cr = context.getContentResolver();
		Uri baseUri;
		// From Honeycomb on, the generic files table is queried, so the MIME filter is what limits
		// results to images and videos.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			baseUri = MediaStore.Files.getContentUri("external");
		} else {
			baseUri = Media.EXTERNAL_CONTENT_URI;
		}

		List<String> cols = new ArrayList<>(Arrays.asList(
				Media._ID, Media.DATA, Media.DATE_ADDED, Media.MIME_TYPE,
				Media.BUCKET_DISPLAY_NAME, Media.SIZE));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// Placed after MIME_TYPE in the projection; reads use getColumnIndex, so the position
			// does not affect getAsset.
			cols.addAll(4, Arrays.asList(Media.WIDTH, Media.HEIGHT));
		}

		Formatting formatting = Formatting.getInstance(context);
		// On a 1080x1920 screen maxScreenDim is 1920, so a JPEG needs a width or height above
		// 1920.
		int maxScreenDim = Math.max(formatting.screenWidth, formatting.screenHeight);

		String dateSelectWhere = Media.DATE_ADDED + " > ? ";
        String fileSizeWhere = "(" + Media.SIZE + " = ? OR " + Media.SIZE + " > ?)";
		String dimensionSelectWhere = "";

		// maxScreenDim is concatenated into the SQL instead of bound, so this clause adds no
		// placeholder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// pixel dimensions larger than the screen; rows with missing dimensions are accepted too
			dimensionSelectWhere = "(" + Media.WIDTH + " > " + maxScreenDim + " OR " + Media.HEIGHT + " > " + maxScreenDim
					+ " OR (" + Media.WIDTH + " IS NULL AND " + Media.HEIGHT + " IS NULL))";
		}

		// Placeholder order: three bucket names, the optional date, the video MIME type, the image
		// MIME type, then the two size values. selectionArgs must follow the same order.
		String whereClause = Media.BUCKET_DISPLAY_NAME + " NOT IN (?,?,?) "
				+ (afterTs <= 0 ? "" : " AND " + dateSelectWhere)
				+ " AND (" + Media.MIME_TYPE + " = ? OR (" + Media.MIME_TYPE + " = ?" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? "" : " AND " + dimensionSelectWhere) + ")) AND " + fileSizeWhere;

		Trace.warn("Where.length", whereClause.length());
		List<String> selectionArgs = new ArrayList<>(Arrays.asList("FotoFox", "Fotofox", "포토폭스",
				"video/mp4", "image/jpeg", 	// Must be jpeg
				"0", "150000"		// Size unknown (0) or larger than 150000 bytes
				));

		if (afterTs > 0) { // do this so as not to add a ? that isn't in the string
			// Goes at position 3, right after the bucket names, where the date placeholder falls;
			// 1500000000123 ms becomes "1500000000".
			selectionArgs.add(3, String.valueOf(afterTs / 1000));
		}

		// Rows come back newest first; the caller owns the returned cursor, which may be null.
		return cr.query(baseUri, cols.toArray(new String[0]), whereClause,
				selectionArgs.toArray(new String[0]), Media.DATE_ADDED + " DESC");
	}
}
