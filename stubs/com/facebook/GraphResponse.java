// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the answer to a graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject object;

	public GraphResponse(JSONObject object) {
		this.object = object;
	}

	public JSONObject getJSONObject() {
		return object;
	}
}
