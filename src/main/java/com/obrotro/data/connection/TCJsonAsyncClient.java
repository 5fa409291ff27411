/*
 * Sends the app's HTTP requests through one shared static TCJsonAsyncHttpClient, reached via the
 * singleton instance. Most calls build the full URL by appending a relative path to DataManager's
 * root URL, or to its V2 root for postV2. Each request method first sets the shared client's
 * timeout: GetTimout for GETs and PostTimout for POST, PUT and OPTIONS. The timeout in force is
 * therefore whichever value the latest call set. Headers added here stay on the shared client for
 * later requests.
 */
package com.obrotro.data.connection;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obrotro.data.DataManager;

import org.apache.http.entity.StringEntity;

public class TCJsonAsyncClient implements TCJsonClient {

	private static TCJsonAsyncHttpClient client = new TCJsonAsyncHttpClient();

	private static final TCJsonAsyncClient instance = new TCJsonAsyncClient();
	public static TCJsonAsyncClient getInstance() { return instance; }
	
	private boolean local = true;
	
	/**
	 * Timeouts are in milliseconds: 30 seconds for reads and 2 minutes for writes. They are public
	 * and mutable, and a change takes effect from the next call.
	 */
	public int GetTimout = 30000;
	public int PostTimout = 120000;
	
	public void addHeader(String key, String value) {
		client.addHeader(key, value);
	}

	@Override
	public void get(String url, RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(GetTimout);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}
	@Override
	public void get(String url, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(GetTimout);
		// Unlike the other overloads, this one uses the URL as given, so callers must pass a full
		// address.
		client.get(url, null, responseHandler);
	}
	
	public void get(String url, BinaryHttpResponseHandler responseHandler) {
		client.setTimeout(GetTimout);
		client.get(getAbsoluteUrl(url), responseHandler);
	}
	public void get(RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(GetTimout);
		client.get(getAbsoluteUrl(), params, responseHandler);
	}
	
	public void postV2(String url, RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(PostTimout);
		client.post(getAbsoluteUrlV2(url), params, responseHandler);
	}
	public void post(String url, RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(PostTimout);
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}
		
	public void post(RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(PostTimout);
		client.post(getAbsoluteUrl(), params, responseHandler);
	}
	public void post(String url, StringEntity entity, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(PostTimout);
		// JSON bodies go through the library's entity overload with a null context and an
		// application/json content type. The put and options overloads below do the same.
		client.post(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
	}

	public void put(RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(PostTimout);
		client.put(getAbsoluteUrl(), params, responseHandler);
	}
	public void put(String url, RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(PostTimout);
		client.put(getAbsoluteUrl(url), params, responseHandler);
	}
	public void put(String url, StringEntity stringEntity, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(PostTimout);
		client.put(null, getAbsoluteUrl(url), stringEntity, "application/json", responseHandler);
	}
	
	public void options(String url, StringEntity stringEntity, TCJsonHttpResponseHandler responseHandler) {
		client.setTimeout(PostTimout);
		client.options(null, getAbsoluteUrl(url), stringEntity, "application/json", responseHandler);
	}
	
	/**
	 * This is plain concatenation with no separator added, so the root and the relative path must
	 * supply the slash between them, for example a root ending in '/' plus 'users'.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		return getAbsoluteUrl() + relativeUrl;
	}
	private static String getAbsoluteUrl() {
		return DataManager.getInstance().getRootUrl();
	}
	

	private static String getAbsoluteUrlV2(String relativeUrl) {
		return getAbsoluteUrlV2() + relativeUrl;
	}
	private static String getAbsoluteUrlV2() {
		return DataManager.getInstance().getV2RootUrl();
	}
}
