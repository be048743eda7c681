/*
 * Sends JSON bodies to the server address plus a path over HttpURLConnection and hands the
 * response text or the exception to a Callback. post turns the body into a string on the caller's
 * thread and then lets TaskExecutor run the request, so later changes to the JSONObject do not
 * alter what is sent. server is read when each task runs, so it has to be set before the first
 * post executes.
 */
package com.pelvonia.ad;

import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.TaskExecutor;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the library's server, whose address the host gives at start
 * (AmJyManager.init), off the main thread. The callback, which may be null, is told on that
 * worker thread.
 */
public final class AdApiClient {

    public interface Callback {
        void onSuccess(String response);

        void onFailure(Exception e);
    }

    /**
     * Volatile, so the worker threads that run post see the address written on the thread that
     * called init.
     */
    static volatile String server;

    public static void post(String path, JSONObject body, Callback callback) {
        final String text = body.toString();
        TaskExecutor.execute(() -> {
            try {
                // The URL is the two strings joined exactly as given, with nothing added between
                // them.
                HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Any status other than 200, other 2xx codes included, becomes a failure that
                // names the status and the path.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + path);
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        response.write(buffer, 0, n);
                    }
                }
                // The connection is only disconnected on this success path.
                connection.disconnect();
                if (callback != null) {
                    callback.onSuccess(response.toString("UTF-8"));
                }
            } catch (Exception e) {
                // Failures are logged with the path and passed on; with a null callback they are
                // only logged.
                AdLogger.log("---AdApiClient---", path + " failed: " + e);
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }
}
