/*
 * Exercises RetrofitHttpManager's POST path and its callbacks against a local HttpServer that
 * records each request and echoes the form body. setUp points the api.base system property at that
 * server and tearDown restores OFFLINE, so request URLs keep their path and query while their host
 * is replaced. The run helper blocks until a callback fires and checks that it fired on the main
 * looper.
 */
package com.melneza.retrofithttp;

import static app.clean.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 1: the HTTP client against a small recording server in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    /**
     * Each request is stored as "uri|Cookie header|form body"; access is synchronized because the
     * handler runs on the server's threads.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below when building api.base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                seen.add(ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("Cookie") + "|" + form);
            }
            // The response echoes the raw form, and any path starting with /fail gets status 500
            // with the same body.
            byte[] body = ("{\"code\":1,\"echo\":\"" + form + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/fail") ? 500 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("api.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("api.base", app.clean.Fixtures.OFFLINE);
    }

    /** Runs a request and returns what reached the callback: [body or null, error or null, main thread?]. */
    private Object[] run(String url, Map<String, String> params) throws Exception {
        // The slots are [success body, ApiException, whether the callback ran on the main looper];
        // slot 2 is filled by either callback, so it signals completion.
        final Object[] out = new Object[3];
        // Every request also gets n=1 after the caller's params, which is why each recorded form
        // ends in n=1.
        RetrofitHttpManager.post(url).params(params).params("n", "1").execute(new SimpleCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                out[1] = e;
                out[2] = Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public void onSuccess(String s) {
                out[0] = s;
                out[2] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        waitFor(() -> out[2] != null);
        assertEquals(Boolean.TRUE, out[2]);
        return out;
    }

    @Test
    public void successReachesOnSuccessOnMainThreadWithBodyAndCookies() throws Exception {
        CookieUtils.addCookie("yid", "u42");
        Map<String, String> params = new HashMap<>();
        params.put("q", "a b&c");
        Object[] out = run("http://api.example/user/x?k=v", params);
        // "a b&c" is form-encoded as a+b%26c, and q comes before the n=1 added inside run.
        assertEquals("{\"code\":1,\"echo\":\"q=a+b%26c&n=1\"}", out[0]);
        assertEquals("/user/x?k=v|yid=u42|q=a+b%26c&n=1", seen.get(0));

        CookieUtils.removeCookie("yid");
        run("http://api.example/user/y", new HashMap<String, String>());
        // With the cookie removed no Cookie header is sent, and getFirst returns null, which
        // concatenates as "null".
        assertEquals("/user/y|null|n=1", seen.get(1));
    }

    @Test
    public void errorStatusAndServerDownReachOnError() throws Exception {
        Object[] out = run("http://api.example/fail", new HashMap<String, String>());
        assertNull(out[0]);
        // The 500 status reaches onError rather than onSuccess, and its message carries the status
        // code.
        assertTrue(((ApiException) out[1]).getMessage().contains("500"));

        server.stop(0);
        // With the server stopped the connection itself fails, and that failure still arrives as
        // an ApiException on the main thread.
        out = run("http://api.example/user/x", new HashMap<String, String>());
        assertNull(out[0]);
        assertTrue(out[1] instanceof ApiException);
    }
}
