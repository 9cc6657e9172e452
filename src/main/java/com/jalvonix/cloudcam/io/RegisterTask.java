/*
 * Creates an account for the device by registering a random email and password with the server,
 * then adopts the returned identity. run posts the credentials. A reply with a non-empty userId
 * leads to finishRegistration, which stores userId, password, email and username, swaps the shared
 * REST client's auth headers, asks Android backup to pick up the change, and uploads the push
 * token if the main activity has its helper ready. A failed request or a reply missing either
 * field ends in onError.
 */
package com.jalvonix.cloudcam.io;

import android.app.backup.BackupManager;
import android.content.Context;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.main.MainActivity;

import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterTask extends AssetTask{

	public RegisterTask(Context context, Asset asset) {
		super(context, asset);
	}

	/**
	 * Starts on any network once minStartTime has passed; unlike RestoreImageTask, no Wi-Fi-only
	 * setting is consulted.
	 */
	public boolean canStart(boolean isWifi, boolean isCell) {
		long now = Formatting.getTime();
		return minStartTime <= now && (isWifi || isCell);
	}

	public void run() {
		// Returning early stops a second call while a request is in flight from registering
		// another account.
		if (running) {
			return;
		}
		super.run();

		final String email = UUID.randomUUID().toString() + "@users.example";
		// This random password is later sent as the access token header.
		final String password = UUID.randomUUID().toString();

		RestClient.getInstance(context).postRegisterEmail(email, password, new JsonHttpResponse() {
			@Override
			public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
				try {
					Trace.warn(jsonObject.toString(5));

					String userId = jsonObject.getString("userId");
					String userName = jsonObject.getString("userName");

					// getString throws when a field is absent, which ends in onError. An empty
					// userId calls neither onComplete nor onError.
					if ( userId != null && userId.length() > 0 ) {

						finishRegistration(userId, password, email, userName);
						onComplete();
						Trace.info("registration complete");
					}

				} catch (Exception e) {
					onError();
				}
			}

			@Override
			public void onFail(int statusCode, Header[] headers, Throwable throwable) {
				onError();
			}
		});
	}

	private void finishRegistration(String userId, String password, String email, String userName) {

		User.setUserId(context, userId);
		User.setPassword(context, password);
		User.setEmail(context, email);
		User.setUsername(context, userName);

		RestClient restClient = RestClient.getInstance(context);

		// Removing before adding keeps a single value per header instead of leaving a previous
		// user's value alongside the new one.
		restClient.removeHeader("x-user-id");
		restClient.removeHeader("x-access-token");
		restClient.addHeader("x-user-id", userId);
		restClient.addHeader("x-access-token", password);

		Trace.info( "Backing up user data" );
		BackupManager backupManager = new BackupManager(context);
		// dataChanged only schedules a backup pass; what gets saved is decided by the app's backup
		// agent.
		backupManager.dataChanged();

		// The push token upload is skipped when the activity or its push helper has not been
		// created.
		if(MainActivity.instance != null
				&& MainActivity.instance.gcmUtil != null){
			MainActivity.instance.gcmUtil.uploadPushToken();
		}
	}
}
