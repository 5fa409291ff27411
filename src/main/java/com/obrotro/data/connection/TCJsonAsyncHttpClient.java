/*
 * Extends the library's AsyncHttpClient so that its request overloads accept a
 * TCJsonHttpResponseHandler. The overridden and overloaded calls forward their arguments unchanged
 * to the matching superclass call. The one addition is an OPTIONS request that carries a body,
 * which is built by hand and dispatched through the same sending path the library uses for its own
 * calls.
 */
package com.obrotro.data.connection;

import android.app.ProgressDialog;
import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class TCJsonAsyncHttpClient extends AsyncHttpClient{

	private ProgressDialog pd = null;
	
	@Override
	public void addHeader(String header, String value) {
		super.addHeader(header, value);
	}

	public void get(Context context, String url, RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		super.get(context, url, params, responseHandler);
	}

	public void get(Context context, String URL, Header[] headers, RequestParams params, TCJsonHttpResponseHandler responseHandler) {
		super.get(context, URL, headers, params, responseHandler);
	}

	public void post(Context context, String url, HttpEntity entity, String contentType, TCJsonHttpResponseHandler responseHandler) {
		super.post(context, url, entity, contentType, responseHandler);
	}

	public void post(Context context, String URL, Header[] headers, RequestParams params, String contentType, TCJsonHttpResponseHandler responseHandler) {
		super.post(context, URL, headers, params, contentType, responseHandler);
	}

	public void post(Context context, String URL, Header[] headers, HttpEntity entity, String contentType, TCJsonHttpResponseHandler responseHandler) {
		super.post(context, URL, headers, entity, contentType, responseHandler);
	}

	public void put(Context context, String URL, HttpEntity entity, String contentType, TCJsonHttpResponseHandler responseHandler) {
		super.put(context, URL, entity, contentType, responseHandler);
	}

	public void put(Context context, String URL, Header[] headers, HttpEntity entity, String contentType, TCJsonHttpResponseHandler responseHandler) {
		super.put(context, URL, headers, entity, contentType, responseHandler);
	}

	/**
	 * The library has no OPTIONS call; this sends one with the entity as its body, as put does.
	 */
	public void options(Context context, String URL, HttpEntity entity, String contentType, TCJsonHttpResponseHandler responseHandler) {
		// An anonymous subclass of the entity-enclosing base class is needed because only that
		// base accepts a body. Overriding getMethod is all it takes to make the request go out as
		// OPTIONS.
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return "OPTIONS";
			}
		};
		// The entity becomes the request body. No RequestParams are taken, so any query must
		// already be in the URL.
		request.setURI(getURI(URL));
		request.setEntity(entity);
		// Sending through this client's own HttpClient and HttpContext lets the request share the
		// connection settings, headers and timeout configured here. The cast relies on
		// getHttpClient returning a DefaultHttpClient.
		sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), request, contentType, responseHandler, context);
	}

	public void delete(Context context, String URL, TCJsonHttpResponseHandler responseHandler) {
		super.delete(context, URL, responseHandler);
	}

	public void delete(Context context, String URL, Header[] headers, TCJsonHttpResponseHandler responseHandler) {
		super.delete(context, URL, headers, responseHandler);
	}
}
