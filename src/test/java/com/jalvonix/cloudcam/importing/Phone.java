package com.jalvonix.cloudcam.importing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.stubs.media.MediaProvider;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The host's part for the import and chat-head tests and steps: gallery photos, free space, the status bar; and finding views. */
public class Phone {

	/** A camera photo (noise, so it stays large as a JPEG) in DCIM/Camera, indexed by the media store. */
	public static File photo(MediaProvider media, String name, int width, int height) throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Random random = new Random(name.hashCode());
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		media.addFile(file);
		return file;
	}

	/** The phone's free space, in bytes, on the volumes the app writes to. */
	public static void freeSpace(Context context, long bytes) {
		for (File dir : FileUtils.getStorageDirectories(context, false)) {
			ShadowStatFs.registerStats(dir, (int) (bytes / 4096) * 2, (int) (bytes / 4096), (int) (bytes / 4096));
		}
	}

	/**
	 * The phone's windows: a status bar above other apps' windows, and overlay windows placed by their
	 * gravity (Robolectric's defaults have neither). Turn it off again after use: it outlives the test.
	 */
	public static void statusBar(boolean shown) throws Exception {
		if (shown) {
			System.setProperty("robolectric.windowManager.useRequestedSize", "true");
		} else {
			System.clearProperty("robolectric.windowManager.useRequestedSize");
		}
		Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
		Method get = ui.getDeclaredMethod("systemUiForDefaultDisplay");
		Field behavior = ui.getDeclaredField(shown ? "STANDARD_STATUS_BAR" : "NO_STATUS_BAR");
		Method set = ui.getDeclaredMethod("setStatusBarBehavior", Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
		get.setAccessible(true);
		behavior.setAccessible(true);
		set.setAccessible(true);
		set.invoke(get.invoke(null), behavior.get(null));
	}

	/** Every view under root (root included) of the given class, in drawing order. */
	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<View> views = new ArrayList<View>();
		List<T> found = new ArrayList<T>();
		views.add(root);
		for (int i = 0; i < views.size(); i++) {
			if (type.isInstance(views.get(i))) {
				found.add((T) views.get(i));
			}
			if (views.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) views.get(i);
				for (int c = 0; c < group.getChildCount(); c++) {
					views.add(group.getChildAt(c));
				}
			}
		}
		return found;
	}
}
