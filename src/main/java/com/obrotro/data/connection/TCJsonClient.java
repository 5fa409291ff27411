/*
 * Declares the two GET forms, with and without RequestParams, that TCJsonAsyncClient implements.
 */
package com.obrotro.data.connection;

import com.loopj.android.http.RequestParams;

public interface TCJsonClient {
	
	void get(String url, RequestParams params, TCJsonHttpResponseHandler responseHandler);
	void get(String url, TCJsonHttpResponseHandler responseHandler); 
	
}
