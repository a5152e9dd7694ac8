/*
 * Sends a JSON body by POST to the shared address followed by a method path, runs on a cached
 * thread pool, and reads the whole answer as UTF-8 text. The answer is parsed into an ApiResponse
 * on that worker thread. Either the response or any thrown exception is then posted to the main
 * looper for the callback. setAddress must run before the first request, because post reads the
 * static address each time it builds a URL. BaseActivity sets it in onCreate.
 */
package com.pelmevex.app.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON to <address><method> off the main thread and hands the answer to the callback on
 * the main thread.
 */
public class ApiClient {
    /**
     * A cached pool runs each request on an idle or new thread, so concurrent requests do not wait
     * for one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Joined directly to the method name with no separator added, so any slash between them must
     * already be in one of the two strings.
     */
    private static String address;

    public static void setAddress(String apiAddress) {
        address = apiAddress;
    }

    public static void request(final String method, final String json, final Map<String, String> headers,
                               final ApiCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing happens here, off the main thread. A body that is not a JSON object
                    // therefore reaches onFailure as an exception, the same way a network error
                    // does.
                    final ApiResponse response = new ApiResponse(post(method, json, headers));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    private static String post(String method, String json, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + method).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Status codes of 400 and above carry their body on the error stream. Reading it lets
            // server error answers still be returned as text and parsed.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two 4096-byte reads is still decoded correctly.
            return body.toString("UTF-8");
        } finally {
            // Runs after both success and failure; any exception still propagates to the catch in
            // request.
            connection.disconnect();
        }
    }
}
