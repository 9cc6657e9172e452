package com.jalvonix.cloudcam;

import android.util.Log;

/**
 * The app's log: each call joins its arguments with spaces and writes them to android.util.Log. A
 * Throwable among the arguments is logged with its stack trace.
 */
public class Trace {

	private static final String TAG = "CloudCam";

	public static void debug(Object... args) {
		Log.d(TAG, message(args), throwable(args));
	}

	public static void info(Object... args) {
		Log.i(TAG, message(args), throwable(args));
	}

	public static void warn(Object... args) {
		Log.w(TAG, message(args), throwable(args));
	}

	public static void error(Object... args) {
		Log.e(TAG, message(args), throwable(args));
	}

	private static String message(Object[] args) {
		StringBuilder builder = new StringBuilder();
		for (Object arg : args) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(arg instanceof Throwable ? arg.toString() : String.valueOf(arg));
		}
		return builder.toString();
	}

	private static Throwable throwable(Object[] args) {
		for (Object arg : args) {
			if (arg instanceof Throwable) {
				return (Throwable) arg;
			}
		}
		return null;
	}
}
