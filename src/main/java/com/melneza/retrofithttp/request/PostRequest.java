/*
 * Builds a form POST from chained params calls; execute runs send on a new thread and hands the
 * reply body or an ApiException to the callback through a Handler on the main looper. send encodes
 * the params as UTF-8 form fields, adds the Cookie header from CookieUtils and reads the whole
 * reply. open and resolve are static, so other code can reach the same target with the same
 * timeouts. A status outside 200-299 becomes an IOException and so arrives as onError.
 */
package com.melneza.retrofithttp.request;

import android.os.Handler;
import android.os.Looper;

import com.melneza.retrofithttp.CookieUtils;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A form-encoded POST, sent on a background thread; its outcome reaches the callback on the main thread. */
public class PostRequest {
    private final String url;
    /**
     * LinkedHashMap keeps the fields in the order they were added, so the form body lists them
     * that way; a repeated key keeps its first place but takes the last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest params(String key, String value) {
        params.put(key, value);
        return this;
    }

    public PostRequest params(Map<String, String> map) {
        params.putAll(map);
        return this;
    }

    public <T> void execute(final SimpleCallBack<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                ApiException error = null;
                try {
                    body = send();
                } catch (IOException e) {
                    // getMessage can be null, and String.valueOf turns that into the text "null"
                    // instead of passing null on.
                    error = new ApiException(String.valueOf(e.getMessage()), e);
                }
                final String result = body;
                final ApiException failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            // Unchecked cast: the value passed is always the reply String,
                            // whatever T is.
                            callback.onSuccess((T) result);
                        }
                    }
                });
            }
        }, "PostRequest").start();
    }

    private String send() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = open(url);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Read at send time, so cookies added after the request was built still go out.
            String cookie = CookieUtils.header();
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // e.g. a 404 becomes an IOException "HTTP 404 " plus the server's reason phrase, and
            // that text becomes the ApiException message.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // read returns -1 at the end of the stream; a blocking read into a non-empty
                // buffer does not return 0.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
                return buf.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    /** A connection to where url really goes (see resolve), with the client's timeouts. */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
        // Ten seconds to connect and fifteen per read, in milliseconds.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        return conn;
    }

    /**
     * Where a request really goes: with the system property api.base set (e.g. http://127.0.0.1:8090),
     * to that base with the URL's own path and query; unset, to the URL as written.
     */
    public static String resolve(String url) throws IOException {
        String base = System.getProperty("api.base");
        if (base == null || base.isEmpty()) {
            return url;
        }
        URL u = new URL(url);
        return base.replaceAll("/+$", "") + u.getFile();
    }
}
