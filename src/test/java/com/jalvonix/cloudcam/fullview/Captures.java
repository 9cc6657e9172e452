package com.jalvonix.cloudcam.fullview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.compressed.AssetCell;
import com.jalvonix.cloudcam.compressed.AssetRow;
import com.jalvonix.cloudcam.compressed.CompressedView;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetStore;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the photos-page and full-view jobs: the bytes a camera delivers, handed to the
 * app's own capture path (a temp original, AssetStore.create, the created event) as CameraPreview
 * does, and the screen's frames (the clock moves on and the window is drawn, which the app's
 * transition animations wait for).
 */
public class Captures {

	/** A noisy w x h JPEG, so the app's screen-sized copy comes out much smaller. */
	public static byte[] jpeg(int w, int h, long seed) {
		Random random = new Random(seed);
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt(0xffffff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** As CameraPreview's picture callback: the original to a temp file, the asset made off the main thread. */
	public static Asset photo(final Context context, final byte[] jpeg) throws Exception {
		final Asset[] made = new Asset[1];
		final File file = FileUtils.getOutputMediaFile(context, 1);
		Thread capture = new Thread(() -> {
			try {
				File original = FileUtils.getTempImageFile(context);
				Files.write(original.toPath(), jpeg);
				made[0] = AssetStore.getInstance(context).create(false, false, original, file, null);
				AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(made[0], AssetEvent.Type.created));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		capture.start();
		capture.join();
		Thread.sleep(5); // the next capture gets another file name
		return made[0];
	}

	/** As CameraPreview's recording observer: a finished mp4 in the media folder becomes a video asset. */
	public static Asset video(Context context, File mp4, long durationMs) throws Exception {
		File file = FileUtils.getOutputMediaFile(context, 2);
		Files.copy(mp4.toPath(), file.toPath());
		// what the platform's metadata retriever reads from the clip
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, String.valueOf(durationMs));
		Asset asset = AssetStore.getInstance(context).create(true, false, file, null, null);
		AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(asset, AssetEvent.Type.created));
		return asset;
	}

	/** A short noisy mp4 as a phone records it (about 2 MB a second), made by ffmpeg. */
	public static File mp4(File dir, int seconds) throws Exception {
		File mp4 = new File(dir, "clip" + seconds + ".mp4");
		Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=size=480x360:rate=30:duration=" + seconds + ",noise=alls=30:allf=t", "-c:v", "mpeg4", "-q:v", "2", mp4.getPath())
				.redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("ffmpeg could not make " + mp4);
		}
		return mp4;
	}

	/** Frames of the screen (16 ms of clock, the window drawn) until the condition holds or millis pass. */
	public static boolean frames(Activity activity, long millis, Callable<Boolean> condition) {
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + millis;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
				window.draw(new Canvas(screen));
				if (condition.call()) {
					return true;
				}
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs until the asset is backed up, its size posted and its temp original gone. */
	public static boolean backedUp(Activity activity, final Asset asset) {
		return frames(activity, 30000, () -> asset.uploaded && asset.tempPath == null && (asset.isVideo || asset.sizeUploaded));
	}

	/** The photos page's tiles, newest first as shown. */
	public static List<AssetCell> tiles(CompressedView page) {
		ListView list = field(page, "listView");
		List<AssetCell> tiles = new ArrayList<AssetCell>();
		for (int row = 0; row < list.getChildCount(); row++) {
			for (int i = 0; list.getChildAt(row) instanceof AssetRow && i < ((ViewGroup) list.getChildAt(row)).getChildCount(); i++) {
				tiles.add((AssetCell) ((ViewGroup) list.getChildAt(row)).getChildAt(i));
			}
		}
		return tiles;
	}

	/** A private field of a view (the pages keep their buttons in fields). */
	public static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				@SuppressWarnings("unchecked")
				T value = (T) f.get(owner);
				return value;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
