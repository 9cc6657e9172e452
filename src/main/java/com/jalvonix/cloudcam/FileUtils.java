package com.jalvonix.cloudcam;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.Variables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's storage: photos and videos live in one folder of the phone's pictures dir, where the
 * gallery shows them and they outlast a reinstall, named as the first bucket that the gallery
 * queries in data/ leave out, so the app's own media never shows up for import; temp files live in
 * the cache dir of the same volume, so they can be renamed into place.
 */
public class FileUtils {

	private static final String FOLDER = "FotoFox";
	private static final String COPY_LOG_COUNT = "copyLogCount";
	private static final AtomicInteger tempCount = new AtomicInteger();

	private static File mediaDir(Context context) {
		File base = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		File dir = new File(base != null ? base : context.getFilesDir(), FOLDER);
		dir.mkdirs();
		return dir;
	}

	private static File tempDir(Context context) {
		File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) != null
				? context.getExternalCacheDir() : null;
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir;
	}

	public static long getAvailableStorage(Context context) {
		return new StatFs(mediaDir(context).getPath()).getAvailableBytes();
	}

	/**
	 * An import writes to both the media dir and the temp dir, so the smaller free space counts.
	 */
	public static long getAvailableImportStorage(Context context) {
		long free = Long.MAX_VALUE;
		for (File dir : getStorageDirectories(context, false)) {
			free = Math.min(free, new StatFs(dir.getPath()).getAvailableBytes());
		}
		return free;
	}

	public static long getTotalStorage(Context context) {
		return new StatFs(mediaDir(context).getPath()).getTotalBytes();
	}

	public static int getTotalFileCount(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { BaseColumns._ID }, null, null, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * recordings true: the dirs new photos and videos are written to. false: every dir the app
	 * writes files to (media and temp).
	 */
	public static List<File> getStorageDirectories(Context context, boolean recordings) {
		List<File> dirs = new ArrayList<File>();
		dirs.add(mediaDir(context));
		File temp = tempDir(context);
		if (!recordings && !dirs.contains(temp)) {
			dirs.add(temp);
		}
		return dirs;
	}

	/**
	 * type 1: a new photo file IMG_<time>.jpg, type 2: a new video file VID_<time>.mp4; null for
	 * another type or when the folder can't be made. The file itself is not created.
	 */
	public static File getOutputMediaFile(Context context, int type) {
		File dir = mediaDir(context);
		if (!dir.isDirectory()) {
			Trace.error("FileUtils.getOutputMediaFile can't create " + dir);
			return null;
		}
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		if (type == 1) {
			return new File(dir, "IMG_" + time + ".jpg");
		} else if (type == 2) {
			return new File(dir, "VID_" + time + ".mp4");
		}
		return null;
	}

	/**
	 * A new, unused file name in the temp dir. These files may be kept as an asset's tempPath.
	 */
	public static File getTempImageFile(Context context) {
		return new File(tempDir(context), "TMP_" + System.currentTimeMillis() + "_" + tempCount.incrementAndGet() + ".jpg");
	}

	public static String getLastPathSegment(String path) {
		return path.substring(path.lastIndexOf(File.separatorChar) + 1);
	}

	/**
	 * The native file's name in the media dir (a JPEG gets the ".jpg" extension the app uses for
	 * photos), prefixed with the time if that name is taken.
	 */
	public static File getLocalTargetForNativeFile(Context context, File nativeFile) {
		String name = nativeFile.getName();
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && (name.substring(dot).equalsIgnoreCase(".jpg") || name.substring(dot).equalsIgnoreCase(".jpeg"))) {
			name = name.substring(0, dot) + ".jpg";
		}
		File target = new File(mediaDir(context), name);
		return target.exists() ? new File(target.getParentFile(), System.currentTimeMillis() + "_" + name) : target;
	}

	public static void copy(Context context, File source, Uri target) throws IOException {
		OutputStream out = context.getContentResolver().openOutputStream(target);
		if (out == null) {
			throw new IOException("Can't open " + target);
		}
		pipe(new FileInputStream(source), out, null);
	}

	/**
	 * Copies source to target. Setting cancel stops the copy with an IOException; on any failure
	 * the partial target is deleted.
	 */
	public static void copy(File source, File target, AtomicBoolean cancel) throws IOException {
		try {
			pipe(new FileInputStream(source), new FileOutputStream(target), cancel);
		} catch (IOException e) {
			target.delete();
			throw e;
		}
	}

	public static void copyFile(File source, File target) {
		try {
			copy(source, target, null);
		} catch (IOException e) {
			Trace.error("FileUtils.copyFile failed " + source, e);
		}
	}

	private static void pipe(InputStream in, OutputStream out, AtomicBoolean cancel) throws IOException {
		try {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				if (cancel != null && cancel.get()) {
					throw new IOException("copy cancelled");
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Only the first two copies of an install report their free-space changes.
	 */
	public static boolean shouldLogCopy(Context context) {
		Variables variables = Variables.getInstance(context, Variables.PREFERENCES_STORE);
		int count = variables.getValue(COPY_LOG_COUNT, 0);
		variables.setValue(COPY_LOG_COUNT, count + 1);
		return count < 2;
	}

	/**
	 * After an import: deletes the native file and its media store row, points the asset at its
	 * local copy at path and adds that to the media store.
	 */
	public static void deleteNativeAndUpdateMedia(Context context, Asset asset, String path) {
		File nativeFile = asset.getFile();
		if (nativeFile != null && nativeFile.exists() && !nativeFile.delete()) {
			Trace.warn("FileUtils.deleteNativeAndUpdateMedia can't delete " + nativeFile);
		}
		deleteFileFromMediaStore(context, asset);
		asset.clientPath = path;
		addFileToMediaStore(context, asset);
	}

	private static Uri mediaUri(Asset asset) {
		return asset.isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * The media store row id of the asset's file, or -1 when it has none.
	 */
	private static long mediaRowId(Context context, Asset asset) {
		Cursor cursor = context.getContentResolver().query(mediaUri(asset), new String[] { BaseColumns._ID },
				MediaStore.MediaColumns.DATA + " = ?", new String[] { asset.clientPath }, null);
		if (cursor == null) {
			return -1;
		}
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public static void deleteFileFromMediaStore(Context context, Asset asset) {
		long id = asset.clientPath == null ? -1 : mediaRowId(context, asset);
		if (id >= 0) {
			context.getContentResolver().delete(ContentUris.withAppendedId(mediaUri(asset), id), null, null);
		}
	}

	/**
	 * Has the media scanner index the asset's file.
	 */
	public static void addFileToMediaStore(Context context, Asset asset) {
		File file = asset.getFile();
		if (file != null) {
			MediaScannerConnection.scanFile(context, new String[] { file.getPath() },
					new String[] { asset.isVideo ? "video/mp4" : "image/jpeg" }, null);
		}
	}
}
