package com.jalvonix.cloudcam;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.stubs.media.MediaProvider;
import com.jalvonix.cloudcam.stubs.server.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the tests: the stand-in backend on a localhost port, the app
 * pointed at it, the process-wide state of an earlier run cleared (Robolectric keeps statics between
 * tests, a phone starts a new process), MainActivity driven through its lifecycle, and the main
 * looper run while the app's threads work.
 */
public class AppHost {

	/** RestClient reads its base URL once per process, so each new server takes the first one's port. */
	private static int port = 0;
	public final BackendServer server;
	/** The phone's media store (the gallery), registered for the "media" authority. */
	public final MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
	public ActivityController<MainActivity> controller;

	public AppHost() {
		server = BackendServer.start(port);
		port = server.port();
		System.setProperty("cloudcam.baseUrl", server.baseUrl());
		resetProcess();
	}

	public MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		return controller.get();
	}

	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most the given milliseconds. */
	public static boolean runUntil(long millis, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return true;
				}
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper, with the app's threads, for the given milliseconds. */
	public static void run(long millis) {
		runUntil(millis, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		});
	}

	private static final String[] SINGLETONS = {
			"Formatting", "notifications.GlobalNotifications", "notifications.GcmUtil", "data.DeviceList",
			"data.AssetStore", "data.AssetEventDispatcher", "io.AssetTaskManager", "io.RestClient",
			"main.MainActivity", "main.MainView", "chathead.ChatHeadService", "MainApplication"};

	/** A finger touch as the platform delivers it, one pointer per (x, y) pair in xy. */
	public static MotionEvent touch(long downTime, long time, int action, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		return MotionEvent.obtain(downTime, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** What a new process of the app starts with; the tests and steps call it to restart the app. */
	public static void resetProcess() {
		for (String name : SINGLETONS) {
			setStatic("com.jalvonix.cloudcam." + name, "instance", null);
		}
		setStatic("com.jalvonix.cloudcam.MainApplication", "initialized", false);
		setStatic("com.jalvonix.cloudcam.io.AssetTaskManager", "alarmIsRunning", false);
		setStatic("com.jalvonix.cloudcam.Environment", "callbackManager", null);
		setStatic("com.jalvonix.cloudcam.location.LocationUtil", "location", null);
		setStatic("com.jalvonix.cloudcam.notifications.GlobalNotifications", "wifiOffTime", 0L);
		((Map<?, ?>) getStatic("com.jalvonix.cloudcam.data.Variables", "instances")).clear();
		com.facebook.login.LoginManager.getInstance().logOut();
		for (String cache : new String[] {"userStatsCache", "queueStatsCache"}) {
			Object stats = getStatic("com.jalvonix.cloudcam.main.StatsLogger", cache);
			try {
				java.lang.reflect.Method clear = stats.getClass().getDeclaredMethod("clear");
				clear.setAccessible(true);
				clear.invoke(stats);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// As a new process does: the application's onCreate runs with the statics fresh.
		((MainApplication) org.robolectric.RuntimeEnvironment.getApplication()).onCreate();
	}

	static Object getStatic(String className, String field) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void setStatic(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
