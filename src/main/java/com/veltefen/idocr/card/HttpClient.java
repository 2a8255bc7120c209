/*
 * Posts UTF-8 text with POST and returns the answer as text. post() blocks the calling thread.
 * getInstance() returns a new builder each time, so concurrent requests share no fields. execute()
 * runs post() on a new thread and answers there, not on the main thread. Any non-200 status counts
 * as a failure, like a network error.
 */
package com.veltefen.idocr.card;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts text to the SDK's servers: post() waits for the answer, the builder's execute() answers a callback. */
public class HttpClient {
    private static final int TIMEOUT_MS = 15000;
    private String url;
    private String tag;
    private String body;
    private ResponseCallback callback;

    public static HttpClient getInstance() {
        return new HttpClient();
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public HttpClient tag(String tag) {
        this.tag = tag;
        return this;
    }

    public HttpClient body(String body) {
        this.body = body;
        return this;
    }

    public HttpClient callback(ResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer;
                try {
                    answer = post(url, body);
                } catch (IOException e) {
                    AppLog.logException(e);
                    // callback must be set before execute(). Every failure, network or HTTP
                    // status, reaches it as "-93001".
                    callback.onFailure("-93001");
                    return;
                }
                callback.onSuccess(tag, answer);
            }
        }).start();
    }

    /** POSTs the body to the url ("http://" is taken when it names no scheme) and returns the answer. */
    public static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url.contains("://") ? url : "http://" + url).openConnection();
        try {
            // The 15 s limits apply to connecting and to each read separately, not to the whole
            // exchange.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs on every path, including the status error, to free the connection.
            conn.disconnect();
        }
    }
}
