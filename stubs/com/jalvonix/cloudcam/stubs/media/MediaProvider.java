// Stand-in for the phone's media store (the "media" content provider behind the gallery): rows for files on disk, queried with the app's own selections.
package com.jalvonix.cloudcam.stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The platform's MediaStore keeps one "files" table; the images and video URIs are views of it by
 * media_type. Here the table lives in an in-memory SQLite database, and the URIs the app uses map to
 * a filter on it: content://media/{external|internal}/file[/id] and
 * content://media/{volume}/{images|video|audio}/media[/id]. Selections, their ? args and sort orders
 * are run as given. Deleting a row deletes its file, as the platform does. Register it for the
 * "media" authority (tests: Robolectric.buildContentProvider(MediaProvider.class).create("media")),
 * then put the gallery's files in with addFile.
 */
public class MediaProvider extends ContentProvider {

	private static final String TABLE = "files";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, media_type INTEGER,"
				+ " _data TEXT, _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER,"
				+ " mime_type TEXT, width INTEGER, height INTEGER, _size INTEGER, bucket_id INTEGER,"
				+ " bucket_display_name TEXT, duration INTEGER, orientation INTEGER)");
		return true;
	}

	/**
	 * What the media scanner records for a file on disk: type by extension, size, times, the folder
	 * as bucket, and the pixel size (and length for videos) read from the file. Returns its row URI
	 * (images or video), or null for a type the gallery doesn't hold.
	 */
	public Uri addFile(File file) {
		String name = file.getName().toLowerCase();
		boolean video = name.endsWith(".mp4");
		if (!video && !name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("_display_name", file.getName());
		values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
		values.put("mime_type", video ? "video/mp4" : "image/jpeg");
		values.put("_size", file.length());
		values.put("date_added", System.currentTimeMillis() / 1000);
		values.put("date_modified", file.lastModified() / 1000);
		values.put("bucket_display_name", file.getParentFile().getName());
		values.put("bucket_id", file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
		if (video) {
			long[] info = mp4Info(file);
			if (info != null) {
				values.put("width", info[0]);
				values.put("height", info[1]);
				values.put("duration", info[2]);
			}
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (options.outWidth > 0) {
				values.put("width", options.outWidth);
				values.put("height", options.outHeight);
			}
			values.put("orientation", 0);
		}
		return insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Width, height (of the first track that has a size) and length in ms from an MP4's moov box, or
	 * null if the file has none.
	 */
	static long[] mp4Info(File file) {
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				for (long at = 0; at + 8 <= in.length();) {
					in.seek(at);
					long size = in.readInt() & 0xffffffffL;
					int type = in.readInt();
					if (size == 1) {
						size = in.readLong();
					}
					if (type == 0x6d6f6f76) { // moov
						byte[] moov = new byte[(int) size];
						in.seek(at);
						in.readFully(moov);
						long[] info = new long[3];
						boxes(ByteBuffer.wrap(moov), 8, moov.length, info);
						return info;
					}
					if (size < 8) {
						return null;
					}
					at += size;
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// not an MP4 the scanner can read: the columns stay null
		}
		return null;
	}

	private static void boxes(ByteBuffer b, int from, int to, long[] info) {
		for (int at = from; at + 8 <= to;) {
			int size = b.getInt(at);
			int type = b.getInt(at + 4);
			if (size < 8) {
				return;
			}
			if (type == 0x7472616b) { // trak
				boxes(b, at + 8, at + size, info);
			} else if (type == 0x6d766864) { // mvhd: timescale, duration
				boolean v1 = b.get(at + 8) == 1;
				long scale = b.getInt(at + (v1 ? 28 : 20)) & 0xffffffffL;
				long duration = v1 ? b.getLong(at + 32) : b.getInt(at + 24) & 0xffffffffL;
				info[2] = scale == 0 ? 0 : duration * 1000 / scale;
			} else if (type == 0x746b6864 && info[0] == 0) { // tkhd: width, height as 16.16 at its end
				info[0] = (b.getInt(at + size - 8) & 0xffffffffL) >> 16;
				info[1] = (b.getInt(at + size - 4) & 0xffffffffL) >> 16;
			}
			at += size;
		}
	}

	/** The rows' filter for a URI: clause (volume, media type, id) and its args. */
	private static final class Filter {
		String clause;
		List<String> args = new ArrayList<String>();
		int mediaType = 0;
	}

	private static Filter filter(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.isEmpty()) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Filter f = new Filter();
		String volume = path.get(0).startsWith("external") ? "external" : path.get(0);
		f.clause = "volume = ?";
		f.args.add(volume);
		int idIndex;
		if (path.size() >= 2 && path.get(1).equals("file")) {
			idIndex = 2;
		} else if (path.size() >= 3 && path.get(2).equals("media")) {
			String type = path.get(1);
			f.mediaType = type.equals("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					: type.equals("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
					: type.equals("audio") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : -1;
			if (f.mediaType < 0) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			f.clause += " AND media_type = ?";
			f.args.add(String.valueOf(f.mediaType));
			idIndex = 3;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (path.size() > idIndex) {
			f.clause += " AND _id = ?";
			f.args.add(String.valueOf(Long.parseLong(path.get(idIndex))));
		}
		return f;
	}

	/** The URI's filter joined with the caller's selection; the filter's args come first. */
	private static String where(Filter f, String selection) {
		return selection == null || selection.trim().isEmpty() ? f.clause : f.clause + " AND (" + selection + ")";
	}

	private static String[] args(Filter f, String[] selectionArgs) {
		List<String> all = new ArrayList<String>(f.args);
		if (selectionArgs != null) {
			all.addAll(Arrays.asList(selectionArgs));
		}
		return all.toArray(new String[0]);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Filter f = filter(uri);
		Cursor cursor = db.query(TABLE, projection, where(f, selection), args(f, selectionArgs), null, null, sortOrder);
		cursor.getCount();
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Filter f = filter(uri);
		ContentValues row = new ContentValues(values);
		row.put("volume", f.args.get(0));
		if (f.mediaType != 0) {
			row.put("media_type", f.mediaType);
		} else if (!row.containsKey("media_type")) {
			String mime = row.getAsString("mime_type");
			row.put("media_type", mime == null ? MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
					: mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					: mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
					: mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
					: MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
		}
		String data = row.getAsString("_data");
		if (data != null && !row.containsKey("bucket_display_name")) {
			row.put("bucket_display_name", new File(data).getParentFile().getName());
		}
		if (!row.containsKey("date_added")) {
			row.put("date_added", System.currentTimeMillis() / 1000);
		}
		long id = db.insert(TABLE, null, row);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		Filter f = filter(uri);
		String where = where(f, selection);
		String[] args = args(f, selectionArgs);
		Cursor rows = db.query(TABLE, new String[] { "_data" }, where, args, null, null, null);
		try {
			while (rows.moveToNext()) {
				if (rows.getString(0) != null) {
					new File(rows.getString(0)).delete();
				}
			}
		} finally {
			rows.close();
		}
		int count = db.delete(TABLE, where, args);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Filter f = filter(uri);
		int count = db.update(TABLE, values, where(f, selection), args(f, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		Filter f = filter(uri);
		if (f.clause.endsWith("_id = ?")) {
			Cursor row = query(uri, new String[] { "mime_type" }, null, null, null);
			try {
				return row.moveToFirst() ? row.getString(0) : null;
			} finally {
				row.close();
			}
		}
		return f.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? "vnd.android.cursor.dir/image"
				: f.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "vnd.android.cursor.dir/video" : null;
	}
}
