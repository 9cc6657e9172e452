package com.jalvonix.cloudcam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;

/**
 * The hooks MainActivity calls from its lifecycle. The Facebook SDK's callback manager lives here,
 * and activity results are handed to it so that a Facebook login can complete.
 */
public class Environment {

	public static CallbackManager callbackManager;

	public static void onCreate(Activity activity, Bundle savedInstanceState) {
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}
	}

	public static void onResume(Activity activity) {
		Trace.info("Environment.onResume", activity.getLocalClassName());
	}

	public static void onPause(Activity activity) {
		Trace.info("Environment.onPause", activity.getLocalClassName());
	}

	public static void onDestroy(Activity activity) {
		Trace.info("Environment.onDestroy", activity.isFinishing());
	}

	public static void onSaveInstanceState(Bundle outState) {
		Trace.info("Environment.onSaveInstanceState");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
