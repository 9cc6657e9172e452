// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a "me" request answers, on the
// main thread, with the fields asked for that the stand-in login knows (id, name).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = null;
				Profile profile = Profile.getCurrentProfile();
				if (accessToken != null && profile != null && accessToken.getUserId().equals(profile.getId())) {
					me = new JSONObject();
					try {
						me.put("id", profile.getId());
						String fields = parameters.getString("fields");
						if (fields == null || fields.contains("name")) {
							me.put("name", profile.getName());
						}
					} catch (JSONException e) {
						throw new FacebookException(e.toString());
					}
				}
				callback.onCompleted(me, new GraphResponse(me));
			}
		});
	}
}
