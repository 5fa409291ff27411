/*
 * A request-body base that only records the content type passed to its constructor. Writing to a
 * request does nothing, the reported length is -1, and the body is never marked for full reading;
 * body data comes through the inherited filtered data emitter.
 */
package com.koushikdutta.async.http.server;

import com.koushikdutta.async.FilteredDataEmitter;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpRequestBody;
import com.koushikdutta.async.http.AsyncHttpResponse;

public abstract class AsyncHttpRequestBodyBase<T> extends FilteredDataEmitter implements AsyncHttpRequestBody<T> {
    @Override
    public void write(AsyncHttpRequest request, AsyncHttpResponse response) {
    }
    private String mContentType;
    @Override
    public String getContentType() {
        return mContentType;
    }
    public AsyncHttpRequestBodyBase(String contentType) {
        mContentType = contentType;
    }

    @Override
    public int length() {
        // A fixed -1 is returned instead of a byte count, because this base holds no body to
        // measure.
        return -1;
    }

    @Override
    public boolean readFullyOnRequest() {
        return false;
    }
}
