/*
 * Runs GET and JSON POST requests asynchronously on a single OkHttpClient held by a lazily created
 * singleton. Both entry points build a Request first, and enqueue then maps OkHttp's Callback onto
 * HttpCallback. A builder exception, such as a malformed URL, goes straight to onFail on the
 * caller's own thread. Each request ends in one callback call.
 */
package com.pi.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous HTTP requests on one shared OkHttpClient. Callbacks run on OkHttp's thread:
 * onSuccess with the body for a 2xx response, onFail for anything else, a bad URL included.
 */
public final class OkHttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtils sInstance;
    /**
     * A single client shares its connection pool and dispatcher across all requests.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    public interface HttpCallback {
        void onSuccess(String body);

        void onFail(Exception e);
    }

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized OkHttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpUtils();
        }
        return sInstance;
    }

    public void getForString(String url, HttpCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (Exception e) {
            callback.onFail(e);
            return;
        }
        enqueue(request, callback);
    }

    /**
     * POSTs json as application/json.
     */
    public void postForRealString(String url, String json, HttpCallback callback) {
        Request request;
        try {
            // The charset in the media type decides how json is encoded into bytes.
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        } catch (Exception e) {
            callback.onFail(e);
            return;
        }
        enqueue(request, callback);
    }

    private void enqueue(Request request, final HttpCallback callback) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path. The body is read before the
                // status check, so error responses are consumed as well.
                try (ResponseBody body = response.body()) {
                    String text = body == null ? "" : body.string();
                    if (response.isSuccessful()) {
                        callback.onSuccess(text);
                    } else {
                        // The error body is read but not passed on: onFail gets only the status
                        // code and the request URL, as "HTTP 404 " followed by the URL.
                        callback.onFail(new IOException("HTTP " + response.code() + " " + request.url()));
                    }
                } catch (IOException e) {
                    // body.string() throws IOException when reading the body fails, for example if
                    // the connection breaks mid-read.
                    callback.onFail(e);
                }
            }
        });
    }
}
