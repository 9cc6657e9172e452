package com.jalvonix.cloudcam;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.jalvonix.cloudcam.data.Asset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Loading of asset images into views, JPEG re-encoding and EXIF access.
 */
public class ImageUtils {

	public static final String USER_COMMENT_TAG = ExifInterface.TAG_USER_COMMENT;

	/** JPEG quality of re-encoded (optimized) photos. */
	private static final int JPEG_QUALITY = 70;

	/**
	 * Tags carried over when a photo is re-encoded. Orientation and pixel dimensions are left out:
	 * the re-encoded pixels are already upright and have a new size.
	 */
	private static final String[] EXIF_TAGS = {
			ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
			ExifInterface.TAG_SUBSEC_TIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
			ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_F_NUMBER,
			ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_PROCESSING_METHOD,
			USER_COMMENT_TAG };

	/**
	 * Square thumbnail of size pixels with rounded corners of corner pixels (0 for square corners).
	 */
	public static void showThumbnail(final Asset asset, ImageView view, final int size, final int corner) {
		if (asset == null || asset.getFile() == null) {
			return;
		}
		Thumbnailer.load(view, Thumbnailer.cacheKey(asset.clientPath, size, size, corner), new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return Thumbnailer.round(load(asset, size, size, true, 0), corner);
			}
		}, null);
	}

	public static void showScreenImage(Asset asset, ImageView view, int width, int height, Thumbnailer.LoadedHandler handler) {
		show(asset, view, width, height, false, 0, handler);
	}

	/**
	 * Loads the photo at up to twice the screen size for zooming, turned by rotation degrees on top
	 * of its EXIF rotation.
	 */
	public static void showFullImage(Asset asset, ImageView view, int rotation, Thumbnailer.LoadedHandler handler) {
		android.util.DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int max = Math.min(4096, 2 * Math.max(dm.widthPixels, dm.heightPixels));
		show(asset, view, max, max, false, rotation, handler);
	}

	/**
	 * A frame of the video, width pixels wide; with crop it is cut to a width x width square.
	 */
	public static void showVideoImage(Asset asset, ImageView view, int width, Thumbnailer.LoadedHandler handler, boolean crop) {
		show(asset, view, width, crop ? width : Integer.MAX_VALUE, crop, 0, handler);
	}

	private static void show(final Asset asset, ImageView view, final int width, final int height, final boolean crop,
			final int rotation, Thumbnailer.LoadedHandler handler) {
		if (asset == null || asset.getFile() == null) {
			return;
		}
		Thumbnailer.load(view, null, new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return load(asset, width, height, crop, rotation);
			}
		}, handler);
	}

	/**
	 * The photo, or a frame of the video, fitted to the box (filling it with crop), upright per its
	 * EXIF orientation plus rotation degrees.
	 */
	private static Bitmap load(Asset asset, int width, int height, boolean crop, int rotation) {
		if (asset.isVideo) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(asset.clientPath);
				Bitmap frame = retriever.getFrameAtTime();
				return frame == null ? null : Thumbnailer.fit(frame, width, height, crop, rotation);
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					Trace.warn("ImageUtils.load release failed", e);
				}
			}
		}
		return Thumbnailer.decode(null, asset.clientPath, width, height, crop, exifRotation(asset.getFile()) + rotation);
	}

	private static int exifRotation(File file) {
		try {
			return Thumbnailer.degrees(new ExifInterface(file.getPath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * The upright image scaled to fit inside maxW x maxH.
	 */
	public static Bitmap fetchScreenImage(File file, int maxW, int maxH) throws IOException {
		Bitmap bitmap = Thumbnailer.decode(null, file.getPath(), maxW, maxH, false, exifRotation(file));
		if (bitmap == null) {
			throw new IOException("Can't decode " + file);
		}
		return bitmap;
	}

	public static File saveBitmapAsJpg(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				throw new IOException("JPEG encoding failed " + path);
			}
		} finally {
			out.close();
		}
		return new File(path);
	}

	/**
	 * The EXIF tags worth keeping across a re-encode; empty if the file has none or can't be read.
	 */
	public static HashMap<String, String> getExifHash(File file) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			ExifInterface exif = new ExifInterface(file.getPath());
			for (String tag : EXIF_TAGS) {
				String value = exif.getAttribute(tag);
				if (value != null) {
					map.put(tag, value);
				}
			}
		} catch (Exception e) {
			Trace.warn("ImageUtils.getExifHash failed " + file, e);
		}
		return map;
	}

	public static void setExifHash(HashMap<String, String> exif, File file) throws IOException {
		ExifInterface target = new ExifInterface(file.getPath());
		for (String tag : exif.keySet()) {
			target.setAttribute(tag, exif.get(tag));
		}
		target.saveAttributes();
	}

	public static String getExifData(File file, String tag) {
		try {
			return new ExifInterface(file.getPath()).getAttribute(tag);
		} catch (Exception e) {
			Trace.warn("ImageUtils.getExifData failed " + file, e);
			return null;
		}
	}

	public static void setExifData(File file, String tag, String value) {
		try {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(tag, value);
			exif.saveAttributes();
		} catch (Exception e) {
			Trace.warn("ImageUtils.setExifData failed " + file, e);
		}
	}

	/**
	 * {latitude, longitude} from the EXIF GPS tags, or null when the file has none.
	 */
	public static double[] getLatLong(File file) {
		float[] latLong = new float[2];
		try {
			if (file != null && new ExifInterface(file.getPath()).getLatLong(latLong)) {
				return new double[] { latLong[0], latLong[1] };
			}
		} catch (Exception e) {
			Trace.warn("ImageUtils.getLatLong failed " + file, e);
		}
		return null;
	}

	public static void addGeo(File file, Location location) {
		try {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(location.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(location.getLongitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
			if (location.hasAltitude()) {
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(location.getAltitude()) * 100) + "/100");
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, location.getAltitude() < 0 ? "1" : "0");
			}
			exif.saveAttributes();
		} catch (Exception e) {
			Trace.warn("ImageUtils.addGeo failed " + file, e);
		}
	}

	/** A coordinate as EXIF degrees, minutes, seconds: 37.5 gives "37/1,30/1,0/1000". */
	private static String rational(double coordinate) {
		coordinate = Math.abs(coordinate);
		int degrees = (int) coordinate;
		coordinate = (coordinate - degrees) * 60;
		int minutes = (int) coordinate;
		long seconds = Math.round((coordinate - minutes) * 60 * 1000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}

	/**
	 * Writes the asset's photo (its temp original, or its own file) as a screen-sized JPEG at its
	 * client path, keeping the EXIF data. The original is copied there instead when re-encoding does
	 * not make it smaller. The asset is then optimized with the client file's size as transcoded
	 * size; it is not saved here.
	 */
	public static void optimizeImage(Context context, Asset asset) {
		File source = asset.getTempFile();
		if (source == null || !source.exists()) {
			source = asset.getFile();
		}
		File target = asset.getFile();
		if (source == null || !source.exists() || target == null) {
			Trace.warn("ImageUtils.optimizeImage source or target missing");
			return;
		}
		File optimized = null;
		try {
			Formatting formatting = Formatting.getInstance(context);
			int maxDim = Math.max(formatting.screenWidth, formatting.screenHeight);
			HashMap<String, String> exif = getExifHash(source);
			optimized = saveBitmapAsJpg(fetchScreenImage(source, maxDim, maxDim), FileUtils.getTempImageFile(context).getPath());
			setExifHash(exif, optimized);
			if (optimized.length() < source.length()) {
				if (!optimized.renameTo(target)) {
					FileUtils.copy(optimized, target, null);
				}
			} else if (!source.equals(target)) {
				FileUtils.copy(source, target, null);
			}
			asset.transcodedFileSize = target.length();
			asset.optimized = true;
		} catch (Exception e) {
			Trace.error("ImageUtils.optimizeImage failed", e);
		} finally {
			if (optimized != null && optimized.exists()) {
				optimized.delete();
			}
		}
	}
}
