// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a "me" request answers, on the
// main thread, with the fields asked for that the stand-in login knows (id, name, and a picture: a
// plain placeholder square served on this machine, as the SDK's picture URL points at a CDN).
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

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

	private static HttpServer pictures;

	/** The profile picture's URL: a solid placeholder square, served from 127.0.0.1. */
	private static synchronized String pictureUrl(String userId) {
		if (pictures == null) {
			Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			square.eraseColor(0xff3b5998);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			square.compress(Bitmap.CompressFormat.PNG, 100, png);
			final byte[] bytes = png.toByteArray();
			try {
				pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new FacebookException(e.toString());
			}
			pictures.createContext("/picture/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					exchange.sendResponseHeaders(200, bytes.length);
					exchange.getResponseBody().write(bytes);
					exchange.close();
				}
			});
			pictures.start();
		}
		return "http://127.0.0.1:" + pictures.getAddress().getPort() + "/picture/" + userId;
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
						if (fields != null && fields.contains("picture")) {
							me.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl(profile.getId()))));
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
