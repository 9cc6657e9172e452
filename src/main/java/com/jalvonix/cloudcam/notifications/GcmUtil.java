/*
 * Keeps one shared push helper that, when Play Services is available, obtains a GCM registration
 * id and sends it to the app's server. Creating the instance drives the flow. A stored id saved
 * under the current app version is reused and uploaded at once. Otherwise registration runs in a
 * background task that stores the id with the version code and posts the upload back to the main
 * thread. Uploading is skipped while the user still has to register.
 */
package com.jalvonix.cloudcam.notifications;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.JsonHttpResponse;
import com.jalvonix.cloudcam.io.RestClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.http.Header;
import org.json.JSONObject;

public class GcmUtil {
	private static final String GCM_APP_VERSION = "GcmAppVersion";
	private static final String GCM_REGISTRATION_ID = "GcmRegistrationID";
	private Context context;
	private String gcmRegistrationId;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging gcm;
	String GCM_PROJECT_ID = "YOUR_GCM_SENDER_ID";
	private static GcmUtil instance;
	/**
	 * The first caller's context is kept for the life of the process; contexts passed later are
	 * ignored.
	 */
	public static GcmUtil getInstance(Context context) {
		if (instance == null) {
			instance = new GcmUtil(context);
		}
		return instance;
	}
	private GcmUtil(Context context) {
		this.context = context;
		// Without Play Services nothing is registered and gcm stays null.
		if (checkPlayServices()) {
		    gcm = GoogleCloudMessaging.getInstance(context);
		    gcmRegistrationId = getRegistrationId(context.getApplicationContext());
		    // A missing id, or one saved under another version code, triggers a fresh
		    // registration; otherwise the stored id is uploaded immediately.
		    if ("".equals(gcmRegistrationId)) {
		        registerInBackground();
		    } else {
		    	uploadPushToken();
		    }
		}
	}
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    return resultCode == ConnectionResult.SUCCESS;
	}
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID or it was registered with a different app version.
	 */
	public String getRegistrationId(Context context) {
		// Reads from the identification store; an id saved under a different version code is
		// discarded, so an app update forces re-registration.
		Variables vars = Variables.getInstance(this.context, Variables.IDENTIFICATION_STORE);
		String registrationId = vars.getValue(GCM_REGISTRATION_ID, "");
		if ("".equals(registrationId)) {
			registrationId = "";
		} else {
			int registeredVersion = vars.getValue(GCM_APP_VERSION, -1);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				Trace.warn("GCM id was registered with a different version of the app");
				registrationId = "";
			}
		}
		return registrationId;
	}
	@SuppressWarnings("unchecked")
	private void registerInBackground() {
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				Context context = GcmUtil.this.context.getApplicationContext();
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					gcmRegistrationId = gcm.register(GCM_PROJECT_ID);
					// Persist the regID - no need to register again.
					Variables vars = Variables.getInstance(context, Variables.IDENTIFICATION_STORE);
					vars.setValue(GCM_REGISTRATION_ID, gcmRegistrationId);
					vars.setValue(GCM_APP_VERSION, getAppVersion(context));
					Runnable uploadPushTokenRunnable = new Runnable() {
						@Override
						public void run() {
							uploadPushToken();
						}
					};
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(uploadPushTokenRunnable);
				} catch (Exception e) {
					Trace.warn("GCM registration failed");
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object msg) {}
		};
		task.execute();
	}
	/**
	 * Safe to call even if gcmRegistrationId == null
	 * does nothing if user hasn't registered
	 */
	public void uploadPushToken() {
		// While User.needsToRegister reports true the token is not sent, and nothing here retries
		// later.
		if (User.needsToRegister(context)) {
			Trace.warn("GcmUtil.uploadPushToken has push token, but user hasn't registered yet");
			return;
		}
		if (gcmRegistrationId != null && !"".equals(gcmRegistrationId)) {
			final RestClient restClient = RestClient.getInstance(context);
			// The server reply is only logged: success as JSON pretty-printed with an indent of 5,
			// failure with status code and error.
			restClient.postUpdateUser(gcmRegistrationId, new JsonHttpResponse() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonRoot) {
					try {
						Trace.info(jsonRoot.toString(5));
					} catch (Exception e) {}
				}
				@Override
				public void onFail(int statusCode, Header[] headers, Throwable e) {
					Trace.warn("GcmUtil.uploadPushToken failed", statusCode, e);
				}
			});
		} else {
			Trace.warn("GcmUtil.uploadPushToken gcmRegistrationId == null can't upload");
		}
	}
	/**
	 * @return Application's version code from the {@code PackageManager}, or 0 if unavailable.
	 */
	private static int getAppVersion(Context context) {
		// getRegistrationId compares this value with the stored one, so a lookup failure returning
		// 0 makes a version code stored earlier look different and discards the id.
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {}
		return versionCode;
	}
}
