/*
 * Wraps an HttpResponse and reports whether the request succeeded, judged only by the status line
 * code. A second check reads the body as UTF-8 JSON and tests its status field, and it yields
 * false if reading the body throws IOException.
 */
package com.obrotro.data.connection;

import com.obrotro.utilities.logging.TCLogger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ApiResponseStatus {

	private final HttpResponse response;

	public ApiResponseStatus(HttpResponse response){
		this.response = response;
	}

	public boolean isSuccess() {
		return isHeaderStatusOk();
	}

	private boolean isJsonStatusOk() {
		String json = null;
		boolean isSuccess = false;
		try {
			json = EntityUtils.toString(response.getEntity(),
					"utf-8");
			JSONObject myjson = (JSONObject) JSONValue.parse(json);

			final Integer jsonStatus = new Integer(myjson.get("status").toString());

			TCLogger.logd(this, "image json status: " + jsonStatus);

			// The Integer is unboxed for the comparison, so a body status of "200" parses to 200
			// and passes.
			if (jsonStatus == HttpStatus.SC_OK) {
				isSuccess = true;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	private boolean isHeaderStatusOk() {
		final int statusCode = response.getStatusLine().getStatusCode();
		// Any other code, 201 or 204 included, counts as failure.
		return HttpStatus.SC_OK == statusCode;
	}
}
