/*
 * Wraps an asynchronous HTTP client as a single shared client for one JSON backend and for signed
 * storage URLs. Relative endpoint names are resolved against a base URL, and request bodies are
 * built as JSON objects or query parameters. Every outcome reaches the caller's response handler;
 * failures detected before sending are usually signalled through onFailure with status -1.
 * Identity headers are registered on the client once, at construction, and are rebuilt on every
 * JSON post and put, so those read the current user id and token from User. Diagnostic methods all
 * feed postLog, which flattens key, value pairs into one "log" post.
 */
package com.jalvonix.cloudcam.io;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.CamcorderProfile;
import android.os.Build;
import android.provider.Settings;

import com.jalvonix.cloudcam.ResultsHandler;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.camera.CameraData;
import com.jalvonix.cloudcam.camera.WrappedCamera;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.notifications.GcmUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestClient extends AsyncHttpClient {

	/**
	 * Held for the life of the singleton; each request reads the current user id, and JSON posts
	 * and puts also read the password, through it.
	 */
	private Context context;

	/**
	 * Android's secure ANDROID_ID, read once at construction; sent with login, registration, user
	 * updates and every log entry.
	 */
	public String deviceId;
	public String osVersion;
	public String deviceModel;
	public String appVersion;
	public int appBuild;
	
	/**
	 * The one shared client, created by the first getInstance call that passes a non-null context.
	 */
	private static RestClient instance;

	private static final String imageMime = "image/jpeg";
	private static final String videoMime = "video/mpeg";
	private static final String jsonType = "application/json";
	/**
	 * Can be overridden through the cloudcam.baseUrl system property; relative names are appended
	 * to it directly, so it needs its trailing slash.
	 */
	private static final String baseUrl = System.getProperty("cloudcam.baseUrl", "https://api.photo-backend.example/");

	/**
	 * Sixty seconds, in milliseconds, applied to the whole client in the constructor.
	 */
	private static int timeout = 60 * 1000;
	
	/**
	 * Any string beginning with "http" (https included) is taken as absolute; anything else, for
	 * example "login", becomes baseUrl + "login".
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		String url = relativeUrl.startsWith("http") ? relativeUrl : baseUrl + relativeUrl;
		return url;
	}

	/**
	 * A null context cannot build a client, so it returns only whatever instance already exists,
	 * possibly null; a non-null context creates the client on first use and is ignored afterwards.
	 */
	public static RestClient getInstance(Context context) {
		if (context==null) {
			return instance;
		}
		if (instance==null) {
			instance = new RestClient(context);
		}
		return instance;
	}
	
	/**
	 * Gathers device and app details once, then registers them as default headers for every
	 * request this client sends. If the package lookup fails, the version falls back to "0" and
	 * build 0 so the headers still have values. The user id and token set here are the ones stored
	 * when the singleton was created.
	 */
	private RestClient(Context context) {
		this.context = context;
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		osVersion = Build.VERSION.RELEASE;
        deviceModel = Build.MANUFACTURER + "/" + Build.MODEL+ "/" + Build.CPU_ABI; 
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionName;
			appBuild = pInfo.versionCode;
		} catch (Exception e) {
			appVersion = "0"; appBuild = 0;
		}
		setTimeout(timeout);
		// defaults
		addHeader("x-user-id", User.getUserId(context));
		addHeader("x-authentication-type", "password");
		addHeader("x-access-token", User.getPassword(context));
		addHeader("x-platform", "android");
		addHeader("x-platform-os-version", osVersion);
		addHeader("x-device-model", deviceModel);
		addHeader("x-app-version", appVersion);
		addHeader("x-app-build", ""+appBuild);
	}
		
	/**
	 * Rebuilt on every call instead of reusing the constructor's defaults, so the explicit headers
	 * given to post and put carry the user's current id and token, plus a JSON Content-Type.
	 */
	private Header[] getHeaders() {
		Header[] headers = { 
				new BasicHeader("x-user-id", User.getUserId(context)),
				new BasicHeader("x-authentication-type", "password"),
				new BasicHeader("x-access-token", User.getPassword(context)),
				new BasicHeader("x-platform", "android"),
				new BasicHeader("x-platform-os-version", osVersion),
				new BasicHeader("x-device-model", deviceModel),
				new BasicHeader("x-app-version", appVersion),
				new BasicHeader("x-app-build", ""+appBuild),
				new BasicHeader("Content-Type", jsonType)
		};
		return headers;
	}
	 
	/**
	 * Streams a byte range of a file to a signed storage URL with PUT. A len of zero or less means
	 * the whole file from offset 0; otherwise len is clamped to the bytes left after start. For
	 * example, a 10,000-byte file with start 8,000 and len 5,000 sends 2,000 bytes. If opening or
	 * skipping fails, the handler gets onFailure(-1) and no request is made. The returned channel
	 * belongs to the stream the entity reads from, or is null when the stream could not be opened.
	 */
	public FileChannel uploadFileToS3(boolean video, String url, String s3Signature, String s3Key, File file, long start, long len, String date, AsyncHttpResponseHandler jsonHandler) {
		
		Trace.debug("uploadFileToS3\n" + url + "\n" + s3Key + "\n" + date);

		// The caller supplies both the key and the signature, and the date is sent unchanged as
		// the Date header.
		Header[] headers = { 
				new BasicHeader("Authorization", "AWS " + s3Key + ":" + s3Signature),
				new BasicHeader("Date", date)
		};

		String mime = video ? videoMime : imageMime;
		
		AbstractHttpEntity entity = null;

		FileInputStream inputStream = null;
		if (len <= 0) {
			len = file.length();
			start = 0;
		}
		try {
			inputStream = new FileInputStream(file);
			inputStream.skip(start);
			// Clamping after the skip keeps the declared entity length from exceeding what the
			// stream can still supply.
			len = Math.min(file.length()-start, len);
			entity = new InputStreamEntity(inputStream, len);
			entity.setContentType(mime);
		} catch (Exception e) {
			Trace.error("uploadFileToS3 failed",e);
			jsonHandler.onFailure(-1, new Header[0], new byte[0], e);
		}
		if (entity != null) {
			put(this.context, url, headers, entity, mime, jsonHandler);
		}
		return (inputStream == null) ? null : inputStream.getChannel();
	}

	/**
	 * Identifies the original by user id and file id, sent as query parameters.
	 */
	public void getDownloadOriginal(String fileId, AsyncHttpResponseHandler jsonHandler) {
		
		RequestParams params = new RequestParams();
		params.put("userId", User.getUserId(context));
		params.put("fileId", fileId);
		
		get("downloadoriginal",  params, jsonHandler);
	}	

	
		public void get(String relativeUrl, RequestParams params, AsyncHttpResponseHandler jsonHandler) {
		
		// Resolves the endpoint and logs it, then hands off to the library's own get, which
		// carries only the client-wide headers registered in the constructor.
		String url = getAbsoluteUrl(relativeUrl);
		
		// Only the logged copy is masked, as in post.
		Trace.warn("get: " + url + " params: " + params.toString().replaceAll("password=[^&]*", "password=***"));
		
		super.get(url,  params, jsonHandler);
	}


	/**
	 * Serialises the JSON once for the body and once into a separate copy for logging, so masking
	 * the password in the log copy never changes what is sent. Any failure building the log copy
	 * or the entity reaches the handler as status -1, and nothing is sent.
	 */
	public void post(String relativeUrl, JSONObject json, AsyncHttpResponseHandler jsonHandler) {
		
		String url = getAbsoluteUrl(relativeUrl);
		
		try {
			JSONObject logged = new JSONObject(json.toString());
			if (logged.has("password")) {
				logged.put("password", "***");
			}
			Trace.warn("post: " + url + " params: " + logged.toString(5));
			StringEntity entity = new StringEntity(json.toString());
			post(this.context, url, getHeaders(), entity, jsonType, jsonHandler);
		} catch (Exception e) {
			Trace.error("RestClient.post failed",e);
			jsonHandler.onFailure(-1, new Header[0], new byte[0], e);
		}
	}

	/**
	 * Same flow as post, but uses HTTP PUT; the JSON is logged in full.
	 */
	public void put(String relativeUrl, JSONObject json, AsyncHttpResponseHandler jsonHandler) {
		
		String url = getAbsoluteUrl(relativeUrl);

		try {
			Trace.warn("post: " + url + " params: " + json.toString(5));
			StringEntity entity = new StringEntity(json.toString());
			put(this.context, url, getHeaders(), entity, jsonType, jsonHandler);
		} catch (Exception e) {
			Trace.error("RestClient.post failed",e);
			jsonHandler.onFailure(-1, new Header[0], new byte[0], e);
		}
	}

	
	/**
	 * Sends a DELETE with no body, carrying only the constructor's default headers.
	 */
	public void delete(String relativeUrl, AsyncHttpResponseHandler jsonHandler) {
		
		String url = getAbsoluteUrl(relativeUrl);
		
		Trace.warn("delete: " + url);
		
		super.delete(url, jsonHandler);
	}	

	
	
	/**
	 * Requests signing data for a single-file upload; the MIME type is chosen from the same video
	 * flag that uploadFileToS3 takes.
	 */
	public void getS3Url(boolean video, AsyncHttpResponseHandler jsonHandler) {
		
		RequestParams params = new RequestParams();
		params.put("userId", User.getUserId(context));
		params.put("mimeType", video ? videoMime : imageMime );

		get("uploadsignature", params, jsonHandler);
		
	}
	
	/**
	 * Starts a multipart upload, which is always declared as video.
	 */
	public void postUploadMulti(AsyncHttpResponseHandler jsonHandler) {
		
		JSONObject json = new JSONObject();
		try {
			json.put("userId", User.getUserId(context));
			json.put("mimeType", videoMime);
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("uploadmulti", json, jsonHandler);
	}
	
	/**
	 * Asks for signing data for one part, identified by the upload key and the caller's part
	 * index.
	 */
	public void postUploadMultiPart(String s3Key, int index, AsyncHttpResponseHandler jsonHandler) {
		
		JSONObject json = new JSONObject();
		try {
			json.put("userId", User.getUserId(context));
			json.put("mimeType", videoMime);
			json.put("key", s3Key);
			json.put("part", index);
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("uploadmultipart", json, jsonHandler);
	}
	
	/**
	 * Finishes a multipart upload: etags are sent in the array order given, followed by the
	 * asset's metadata. A latitude of exactly 0 counts as absent and drops the longitude with it.
	 * Width and height are sent only when both are non-zero.
	 */
	public void postCompleteMultiPart(String s3Key, String[] etags, Asset asset, AsyncHttpResponseHandler jsonHandler) {
		
		JSONObject json = new JSONObject();
		try {
			json.put("userId", User.getUserId(context));
			json.put("key", s3Key);
			JSONArray parts = new JSONArray();
			for (String etag : etags) {
				parts.put(etag);
			}
			json.put("etags", parts);
			json.put("clientPath", asset.clientPath);
			json.put("originalFileSize", asset.originalFileSize);
			json.put("imported", asset.imported);
			if (asset.latitude!=0) {
				json.put("latitude", asset.latitude);
				json.put("longitude", asset.longitude);
			} else {
				Trace.info("lat, lon omitted");
			}
			if (asset.originalWidth != 0 && asset.originalHeight != 0) {
				json.put("width", asset.originalWidth);
				json.put("height", asset.originalHeight);
			} else {
				Trace.info("width, height omitted");
			}
			json.put("originalTs", asset.createdTs);
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("completemultipart", json, jsonHandler);
	}

	/**
	 * Cancels the multipart upload named by the key.
	 */
	public void postAbortMultiPart(String s3Key, AsyncHttpResponseHandler jsonHandler) {
		
		JSONObject json = new JSONObject();
		try {
			json.put("userId", User.getUserId(context));
			json.put("key", s3Key);
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("abortmultipart", json, jsonHandler);
	}
	
	
	/**
	 * Sends the client paths in list order as one array; an empty list sends an empty array.
	 */
	public void postDeleteUploads(List<String> clientPaths, AsyncHttpResponseHandler jsonHandler) {
		
		JSONObject json = new JSONObject();
		try {
			json.put("userId", User.getUserId(context));
			JSONArray paths = new JSONArray();
			for (String path : clientPaths) {
				paths.put(path);
			}
			json.put("clientPaths", paths);

		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("delete", json, jsonHandler);
	}	

	/**
	 * Reads the whole body into memory and writes it to path, replacing any existing file. On
	 * success the File goes to the ResultsHandler. A write error or an HTTP failure gives
	 * onFailure(null); HTTP failures are also posted as an error log with the response body, and
	 * the response headers are traced.
	 */
	public void downloadFile(String url, final String path, final ResultsHandler handler) {
		
		Trace.debug("RestClient.downloadFile\nfrom: " + url + "\nto: " + path);
		
		AsyncHttpResponseHandler binHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					File file = new File(path);
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					fileOutputStream.write(binaryData);
					fileOutputStream.flush();
					fileOutputStream.close();
					handler.onSuccess(file);
				} catch (Exception e) {
					handler.onFailure(null);
					Trace.error("RestClient.downloadFile file exception", e);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				Trace.error("RestClient.downloadFile failed", e);
				handler.onFailure(null);
				RestClient.getInstance(context).postErrorLog(response, "location", "RestClient.downloadFile");
				if (headers != null) {
					for (Header header : headers) {
						Trace.error(header.getName() + " : " + header.getValue());
					}
				}
			}
			@Override
			public void onProgress(int completed, int total) {
				handler.onProgress(completed, total);
			}
		};
		get(this.context, url, binHandler);
	}
	
	/**
	 * Downloads the next chunk of a file and appends it to path, so repeated calls whose start
	 * equals the current file length resume the download. The Range header asks for start through
	 * start + 5 MiB inclusive, for example "bytes=0-5242880" for start 0. The ResultsHandler's
	 * onSuccess receives true once the last byte has arrived, and false otherwise.
	 */
	public void downloadFilePart(String url, final String path, final long start, final Asset asset, final ResultsHandler handler) {
		
		final long maxLen = 5 * 1024 * 1024;
		final long end = start + maxLen;
		final File file = new File(path);
		
		Header[] headers = new Header[1];
		String range = "bytes="+start+"-"+end;
		headers[0] = new BasicHeader("Range",  range);
		AsyncHttpResponseHandler binHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					
					String contentRange = null;
					for (Header header : headers) {
						if ("Content-Range".equals(header.getName())) {
							contentRange = header.getValue();
							break;
						}
					}
					if (contentRange==null) {
						handler.onFailure(null);
						return;
					}
					
					// Parses a header such as "bytes 0-5242880/12000000": the part after the slash
					// is the full length, and the part after the space splits into the first and
					// last byte served.
					String[] result = contentRange.split("/");
					long fileLen = Long.parseLong(result[1]);
					
					result = result[0].split(" ")[1].split("-");
					long start = Long.parseLong(result[0]);
					long end = Long.parseLong(result[1]);
					
					// Storing the total lets onProgress report against the whole file rather than
					// this chunk.
					asset.ioFileSize = fileLen;
					
					// The chunk is appended only when it starts exactly where the local file ends;
					// otherwise it would leave a gap or an overlap, so the mismatch is reported as
					// a failure.
					if (start != file.length()) {
						Trace.error("RestClient.downloadFilePart file.length() != start");
						handler.onFailure(null);
						return;
					}
					
					FileOutputStream fileOutputStream = new FileOutputStream(file, true);
					fileOutputStream.write(binaryData);
					fileOutputStream.flush();
					fileOutputStream.close();
					// With fileLen 12000000 and end 5242880 this is false; a final chunk ending at
					// 11999999 gives true.
					handler.onSuccess(end >= fileLen - 1);
					
				} catch (Exception e) {
					handler.onFailure(null);
					Trace.error("RestClient.downloadFile file exception", e);
				}
			}

			@Override
			public void onProgress(int completed, int total) {
				// Offsets chunk progress by the chunk's start, and takes the larger of the stored
				// total and this response's total, so the caller sees progress for the whole file.
				handler.onProgress((int)start+completed, Math.max((int)asset.ioFileSize, total));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				Trace.error("RestClient.downloadFile failed", e);
				handler.onFailure(null);
				RestClient.getInstance(context).postErrorLog(response, "location", "RestClient.downloadFilePart");
				if (headers != null) {
					for (Header header : headers) {
						if (header!=null) {
							Trace.error(header.getName() + " : " + header.getValue());
						}
					}
				}
			}
		};
		get(this.context, url, headers, new RequestParams(), binHandler);
	}


	// User
	
	public void postRegisterEmail(String email, String pw, AsyncHttpResponseHandler jsonHandler) {
		
		// Builds the registration body: device id and push token are included only when present,
		// and the Locale object is serialised through its toString.
		JSONObject json = new JSONObject();
		try {
			json.put("email",  email);
			json.put("password", pw);
			String pushToken = GcmUtil.getInstance(context).getRegistrationId(context);
			if (deviceId!=null) {
				json.put("deviceId", deviceId);
			}
			if (pushToken!=null && !"".equals(pushToken)) {
				json.put("pushToken", pushToken);
			}
			json.put("locale", Locale.getDefault());
			// The raw offset ignores daylight saving; UTC+5:30 gives 19800 and UTC-8 gives -28800.
			int secondsFromUTC = TimeZone.getDefault().getRawOffset()/1000;
			json.put("secondsOffUTC",  secondsFromUTC);

		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("register/email", json, jsonHandler);
	}

	/**
	 * Sends email and password; post masks the password only in its log copy.
	 */
	public void postSignInEmail(String email, String pw, AsyncHttpResponseHandler jsonHandler) {
		
		JSONObject json = new JSONObject();
		try {
			json.put("email",  email);
			json.put("password", pw);
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("signin/email", json, jsonHandler);
	}
	
	/**
	 * Sends exactly one kind of credential: the token when it is given, otherwise email and
	 * password when both are non-null.
	 */
	public void postWebCredentials(String facebookToken, String email, String password, AsyncHttpResponseHandler jsonHandler) {

		JSONObject json = new JSONObject();
		try {
			json.put("userId", User.getUserId(context));
			if (facebookToken!=null) {
				json.put("facebookToken", facebookToken);
			} else if (email!=null && password!=null) {
				json.put("email",  email);
				json.put("password", password);
			} else {
				throw new IllegalArgumentException("wrong parameters");
			}
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("webauth", json, jsonHandler);
	}
	
	public void deleteWebCredentials(AsyncHttpResponseHandler jsonHandler) {
		
		delete("webauth", jsonHandler);
	}	

	
	/**
	 * Chooses credentials the same way as postWebCredentials but sends them as query parameters.
	 * Here the IllegalArgumentException is not caught, so it reaches the caller before any request
	 * is made.
	 */
	public void getWebCredentials(String facebookToken, String email, String password, AsyncHttpResponseHandler jsonHandler) {

		RequestParams params = new RequestParams();
		params.put("userId", User.getUserId(context));
		if (facebookToken!=null) {
			params.put("facebookToken", facebookToken);
		} else if (email!=null && password!=null) {
			params.put("email",  email);
			params.put("password", password);
		} else {
			throw new IllegalArgumentException("wrong parameters");
		}
		get("webauth", params, jsonHandler);
	}
	
	/**
	 * With org.json, putting a null value removes the key, so a null push token or device id is
	 * simply left out.
	 */
	public void postLogin(AsyncHttpResponseHandler jsonHandler) {

		JSONObject json = new JSONObject();
		try {
			json.put("userId", User.getUserId(context));
			json.put("deviceId", deviceId);
			String pushToken = GcmUtil.getInstance(context).getRegistrationId(context);
			json.put("pushToken", pushToken);
			int secondsFromUTC = TimeZone.getDefault().getRawOffset()/1000;
			json.put("secondsOffUTC",  secondsFromUTC);

		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		post("login", json, jsonHandler);
	}

	/**
	 * Uses PUT on the user's own resource path; the push token comes from the caller instead of
	 * being looked up.
	 */
	public void postUpdateUser(String pushToken, AsyncHttpResponseHandler jsonHandler) {

		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			json.put("pushToken", pushToken);
			json.put("locale", Locale.getDefault());
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
		}
		put("users/"+User.getUserId(context), json, jsonHandler);
	}
	
	/**
	 * Records a finished single-file upload, applying the same latitude and size rules as
	 * postCompleteMultiPart.
	 */
	public void postUpload(Asset asset, String fileLink, AsyncHttpResponseHandler jsonHandler) {

		JSONObject json = new JSONObject();
		try {
			json.put("userId", User.getUserId(context));
			json.put("url", fileLink);
			json.put("clientPath", asset.clientPath);
			json.put("originalFileSize", asset.originalFileSize);
			json.put("imported", asset.imported);
			if (asset.latitude!=0) {
				json.put("latitude", asset.latitude);
				json.put("longitude", asset.longitude);
			} else {
				Trace.info("lat, lon omitted");
			}
			if (asset.originalWidth != 0 && asset.originalHeight != 0) {
				json.put("width", asset.originalWidth);
				json.put("height", asset.originalHeight);
			} else {
				Trace.info("width, height omitted");
			}
			json.put("originalTs", asset.createdTs);
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
			jsonHandler.onFailure(-1, new Header[0], new byte[0], e);
		}
		post("upload", json, jsonHandler);
	}	

	
	// Debug

	public void postAttemptedSnap(int cameraId, CameraData cameraData, CamcorderProfile profile,
								  boolean videoMode, String status, int priority, String time) {

		// The token is built from the user id and the time, so a null time skips this log
		// entirely.
		if (time==null) {
			return;
		}

		JSONObject json = new JSONObject();

		// Entries are added as alternating key, value items, and postLog depends on that pairing.
		ArrayList<String> log = new ArrayList<>();

		try {
			String[] strings = {
				"status", status,
				"priority", Integer.toString(priority),
				"token", User.getUserId(context) + "-" + time,
				"osVersion", osVersion,
				"appVersion", appVersion,
				"deviceModel", deviceModel,
				"isVideo", Boolean.toString(videoMode),
				"facingFront", Boolean.toString(cameraData.facingFront)

			};
			for (int i=0; i<strings.length; i+=2) {
				json.put(strings[i], strings[i+1]);
			}
			log.addAll(Arrays.asList(strings));

			// video profiles
			if (profile != null) {

				String profileString = "";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Each quality id this camera supports is appended with no separator, giving a
					// string of digits; before Honeycomb the string stays empty.
					for (int q = CamcorderProfile.QUALITY_LOW; q <= CamcorderProfile.QUALITY_2160P; q++) {
						if (CamcorderProfile.hasProfile(cameraId, q)) {
							profileString += Integer.toString(q);
						}
					}
				}

				String[] strings2 = {
					"availableVideoProfiles", profileString,
					"currentVideoProfile", Integer.toString(profile.quality),
					"currentVideoProfileSize", Integer.toString(profile.videoFrameWidth) + "x" + Integer.toString(profile.videoFrameHeight),
					"currentVideoProfileBitRate", Integer.toString(profile.videoBitRate),
					"currentVideoProfileFrameRate", Integer.toString(profile.videoFrameRate)
				};
				for (int i=0; i<strings2.length; i+=2) {
					json.put(strings2[i], strings2[i+1]);
				}
				log.addAll(Arrays.asList(strings2));
			}

			// camera parameters
			WrappedCamera.Parameters p = cameraData.parameters;
			String[] parameters = { "picture-size",	"picture-size-values", "flash-mode",  "flash-mode-values", "preview-size",	"preview-size-values",
					"preferred-preview-size-for-video", "video-size", "video-size-values" };
			// Only the parameters the camera reports are logged, each as a key followed by its
			// value.
			for (String param : parameters) {
				String value = p.get(param);
				if (null != value) {
					json.put(param, value);
					log.add(param);
					log.add(value);
				}
			}
		} catch (JSONException e) {
			Trace.error("RestClient json failed",e);
		}

		postLog(null, "attemptedSnap", log.toArray());
	}

	/**
	 * Logs under the same action and token format as postAttemptedSnap, carrying only the new
	 * status and priority.
	 */
	public void postUpdatedSnap(String status, int priority, String time) {

		if (time==null) {
			return;
		}

		JSONObject json = new JSONObject();

		ArrayList<String> log = new ArrayList<>();

		try {
			String[] strings = {
				"status", status,
				"priority", Integer.toString(priority),
				"token", User.getUserId(context) + "-" + time
			};
			for (int i=0; i<strings.length; i+=2) {
				json.put(strings[i], strings[i+1]);
			}
			log.addAll(Arrays.asList(strings));

		} catch (JSONException e) {
			Trace.error("RestClient json failed",e);
		}

		postLog(null, "attemptedSnap", log.toArray());

	}

	/**
	 * The space entries follow the fixed pairs, and postLog pairs them up in turn, so an odd
	 * number of them loses the last entry with a warning.
	 */
	public void postAttemptedDelete(String clientPath, List<String> space,
									boolean previousExists, boolean newExists) {

		ArrayList<String> log = new ArrayList<>();
		String[] strings = {
			"path", clientPath,
			"previousExistence", Boolean.toString(previousExists),
			"newExistence", Boolean.toString(newExists)

		};
		log.addAll(Arrays.asList(strings));
		log.addAll(space);

		postLog(null, "attemptedDelete", log.toArray());

	}

	/**
	 * Same layout as postAttemptedDelete, with the path as the only fixed pair.
	 */
	public void postAttemptedCopy(String clientPath, List<String> space) {

		ArrayList<String> log = new ArrayList<>();
		String[] strings = {
			"path", clientPath
		};
		log.addAll(Arrays.asList(strings));
		log.addAll(space);

		postLog(null, "attemptedCopy", log.toArray());

	}

	/**
	 * A length of zero or less is rejected locally with onFailure(0, null, null, null), so
	 * handlers must accept null headers and body here.
	 */
	public void postCompressedSize(String fileId, long length, AsyncHttpResponseHandler jsonHandler) {

		if (length<=0) {
			Trace.warn("RestClient.postCompressedSize failed transcodedFileSize <= 0");
			jsonHandler.onFailure(0, null, null, null);
			return;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("fileId", fileId);
			json.put("transcodedFileSize", length);
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
			jsonHandler.onFailure(-1, new Header[0], new byte[0], e);
		}
		post("size", json, jsonHandler);
	}
	
	public void getDownloadSmall(String fileId, AsyncHttpResponseHandler jsonHandler) {

		RequestParams params = new RequestParams();
		params.put("userId", User.getUserId(context));
		params.put("fileId", fileId);
		
		get("downloadsmall",  params, jsonHandler);
	}	

	/**
	 * Lists the user's uploads; only the user id is sent.
	 */
	public void getListUploads(AsyncHttpResponseHandler jsonHandler) {
		
		RequestParams params = new RequestParams();
		params.put("userId", User.getUserId(context));
		
		get("listuploads",  params, jsonHandler);
	}	

	// logging


	public void postErrorLog(byte[] response, Object... keyValues) {

		// Any body that is not a JSON object, whether null, unparsable text or a JSON array, falls
		// back to logging only the given pairs.
		Object body = null;
		try {
			body = parseResponse(response);
		} catch (JSONException e) {
		}

		if (body instanceof JSONObject) {
			postErrorLog((JSONObject) body, keyValues);
		} else {
			postLog(null, "error", keyValues);
		}
	}

	/**
	 * Appends each top-level field of the response as a further key, value pair after the caller's
	 * pairs. The array is sized for exactly that many entries, and a field that cannot be read as
	 * a string is sent as an empty string.
	 */
	public void postErrorLog(JSONObject response, Object... keyValues) {

		if (response==null) {
			postLog(null, "error", keyValues);
		} else {

			Object[] newKeyValues = new Object[keyValues.length + response.length() * 2];

			int i = 0;
			for (i = 0; i < keyValues.length; i++) {
				newKeyValues[i] = keyValues[i];
			}

			Iterator<String> iter = response.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = "";
				try {
					value = response.getString(key);
				} catch (JSONException e) {
				}
				newKeyValues[i++] = key;
				newKeyValues[i++] = value;
			}

			postLog(null, "error", newKeyValues);
		}
	}

	/**
	 * Parses a response body into a JSON value, or returns the trimmed string if it does not look like JSON.
	 */
	protected Object parseResponse(byte[] responseBody) throws JSONException {
		// Trims surrounding whitespace and a leading byte-order mark before deciding. Text
		// starting with { or [ is parsed and may throw JSONException. Anything else, such as "Not
		// Found", comes back as the trimmed string, and a null body gives null.
		if (null == responseBody)
			return null;
		Object result = null;
		String jsonString = TextHttpResponseHandler.getResponseString(responseBody, "UTF-8");
		if(jsonString != null) {
			jsonString = jsonString.trim();
			if(jsonString.startsWith("\uFEFF")) {
				jsonString = jsonString.substring(1);
			}
			if(jsonString.startsWith("{") || jsonString.startsWith("[")) {
				result = new JSONTokener(jsonString).nextValue();
			}
		}
		if (result == null) {
			result = jsonString;
		}
		return result;
	}
	
	/**
	 * Pairs the arguments in order: ("a", 1, "b") gives {a=1} and warns about the unmatched "b".
	 * Keys pass through String.valueOf, insertion order is kept, and a repeated key keeps its last
	 * value.
	 */
	public void postLog(AsyncHttpResponseHandler jsonHandler, String action, Object... keyValues) {
		
		Map<String,Object> keyValueMap = new LinkedHashMap<String, Object>();
		
		for(int i=0; i<keyValues.length; i+=2) {
			if (keyValues.length < i+2) {
				Trace.warn("postLog unmatched key, value " + keyValues[i]);
				break;
			}
			Object key = keyValues[i];
			Object value = keyValues[i+1];
			keyValueMap.put(String.valueOf(key), value);
		}

		postLog(jsonHandler, action, keyValueMap);
	}
	
	public void postLog(AsyncHttpResponseHandler jsonHandler, String action, Map<String,Object> keyValueMap) {

		JSONObject json = new JSONObject();
		// Callers in this class pass null, so a default handler only traces the outcome.
		if (jsonHandler==null) {
			jsonHandler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					Trace.info("RestClient.postLog onSuccess " + statusCode);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					Trace.error("RestClient.postLog onFailure " + statusCode, e);
				}
			};
		}
		try {
			String userId = User.getUserId(context);
			// userIdType is 0 when a user id is known and 2 when it is not; in that case the
			// userId field is left out.
			if (userId != null && userId.length() > 0) {
				json.put("userId", userId);
				json.put("userIdType", 0);
			} else {
				json.put("userIdType", 2);
			}
			json.put("deviceId", deviceId);
			if (action != null) {
				json.put("action", action);
			}
			// Caller pairs are added after userId, deviceId and action and can overwrite them;
			// every value is sent as a string, so null becomes "null".
			for (Map.Entry<String, Object> keyValue : keyValueMap.entrySet()) {
				json.put(keyValue.getKey(), String.valueOf(keyValue.getValue()));
			}
		} catch (Exception e) {
			Trace.error("RestClient json failed",e);
			jsonHandler.onFailure(-1, new Header[0], new byte[0], e);
		}
		post("log", json, jsonHandler);
	}

}
