/*
 * Collects parameters and headers, then Execute performs one blocking request and stores the reply
 * text, which getResponse returns. Parameters keep insertion order, and a repeated name keeps only
 * its last value. Running Execute again overwrites the previous response; before the first run it
 * is null.
 */
package com.obrotro.data.connection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Synchronous HTTP client: parameters go into the query (GET, DELETE) or a form body (POST, PUT);
 * a parameter with an empty name is sent alone as the raw JSON body. The body is kept for every
 * status, since callers read "status" from it.
 */
public class WebClient {
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String response;

    public WebClient(String url) {
        this.url = url;
    }

    public void AddParam(String name, String value) {
        params.put(name, value);
    }

    public void AddHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getResponse() {
        return response;
    }

    public void Execute(RequestMethod method) throws Exception {
        boolean hasBody = method == RequestMethod.POST || method == RequestMethod.PUT;
        String form = encode();
        // Query parameters are joined with & when the URL already has a query, e.g. "x?a=1" plus
        // b=2 gives "x?a=1&b=2".
        String target = !hasBody && !form.isEmpty() ? url + (url.contains("?") ? "&" : "?") + form : url;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        // 30 s to connect and 120 s to read; a timeout throws out of Execute to the caller.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod(method.name());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (hasBody) {
            // A JSON body is sent only when the empty name is the sole parameter; alongside others
            // it is form-encoded like the rest.
            boolean json = params.size() == 1 && params.containsKey("");
            byte[] body = (json ? params.get("") : form).getBytes("UTF-8");
            connection.setRequestProperty("Content-Type", json ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // Statuses of 400 and above are read from the error stream, so their body is still kept.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream can be null when the server sent no body, and the response is then null.
        if (in == null) {
            response = null;
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
        in.close();
        response = data.toString("UTF-8");
    }

    private String encode() throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            // A null value becomes empty, giving "name="; names and values are URL-encoded in
            // UTF-8, with spaces as "+".
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
