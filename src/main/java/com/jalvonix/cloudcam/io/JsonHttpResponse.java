/*
 * Subclasses override onSuccess for JSONObject and onFail; the three onFailure variants of the
 * loopj handler all call onFail with the status, headers and throwable, dropping the error body,
 * so failures are handled in one place. The default onSuccess variants and onFail only log that an
 * unhandled callback arrived.
 */
package com.jalvonix.cloudcam.io;

import com.jalvonix.cloudcam.Trace;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JsonHttpResponseHandler that logs callbacks which were not overridden and
 * routes every failure callback to onFail.
 */
public class JsonHttpResponse extends JsonHttpResponseHandler {

	public JsonHttpResponse() {
		super();
	}

	public JsonHttpResponse(String encoding) {
		super(encoding);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		Trace.warn("onSuccess(int, Header[], JSONObject) was not overriden, but callback was received");
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		Trace.warn("onSuccess(int, Header[], JSONArray) was not overriden, but callback was received");
	}

	/**
	 * The one failure hook subclasses override; it receives no error body from any variant.
	 */
	public void onFail(int statusCode, Header[] headers, Throwable throwable) {
		Trace.warn("onFailure(int, Header[], Throwable, JSONObject) was not overriden, but callback was received", statusCode, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		onFail(statusCode, headers, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		onFail(statusCode, headers, throwable);
	}

	/**
	 * String error bodies are also discarded, and this variant's throwable reaches onFail like the
	 * others.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		onFail(statusCode, headers, throwable);
	}

}
