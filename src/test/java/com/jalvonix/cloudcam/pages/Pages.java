package com.jalvonix.cloudcam.pages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.main.MainView;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page tests' start (a first start of the app) and how they look at the screen and the server. */
abstract class Pages {

	AppHost host;
	MainActivity activity;
	MainView mainView;

	@Before
	public void start() {
		host = new AppHost();
		activity = host.start();
		mainView = activity.mainView;
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Waits for the first start's registration, then closes the splash as a user would (Back). */
	void registered() {
		assertTrue(until(() -> !User.getUserId(activity).isEmpty()));
		activity.onBackPressed();
	}

	/** A photo as a capture delivers it: a JPEG in a temp file handed to the store, as CameraPreview does. */
	Asset photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, 1200, 900, 0xff2060a0, 0xfff0c040, Shader.TileMode.MIRROR));
		new Canvas(bitmap).drawPaint(paint);
		File original = FileUtils.getTempImageFile(activity);
		try (FileOutputStream out = new FileOutputStream(original)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		Thread.sleep(2); // file names are made from the time in milliseconds
		Asset asset = AssetStore.getInstance(activity).create(false, false, original, FileUtils.getOutputMediaFile(activity, 1), null);
		AssetEventDispatcher.getInstance(activity).dispatch(new AssetEvent(asset, AssetEvent.Type.created));
		return asset;
	}

	/** Waits (running the main looper) until the condition holds; false after 20 s. */
	static boolean until(Callable<Boolean> condition) {
		return AppHost.runUntil(20000, condition);
	}

	/** Moves the main looper's clock on, running what was posted for that time (AppHost.run does not). */
	static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits until the server has a log with this action. */
	boolean logged(String action) {
		return until(() -> {
			synchronized (host.server.logs) {
				for (Map<String, Object> log : host.server.logs) {
					if (action.equals(log.get("action"))) {
						return true;
					}
				}
			}
			return false;
		});
	}

	/** The first view under root, in drawing order, with this text or content description. */
	static View view(View root, String label) {
		for (View v : find(root, View.class)) {
			if (label.equals(v.getContentDescription())
					|| (v instanceof TextView && label.equals(((TextView) v).getText().toString()))) {
				return v;
			}
		}
		return null;
	}

	static String text(ViewGroup parent, int child) {
		return ((TextView) parent.getChildAt(child)).getText().toString();
	}

	/** Every view under root (root included) of the given class, in drawing order, level by level. */
	@SuppressWarnings("unchecked")
	static <T extends View> List<T> find(View root, Class<T> type) {
		List<View> views = new ArrayList<View>();
		List<T> found = new ArrayList<T>();
		views.add(root);
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (type.isInstance(v)) {
				found.add((T) v);
			}
			for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
				views.add(((ViewGroup) v).getChildAt(c));
			}
		}
		return found;
	}
}
