package com.dordenix.aether.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import c.a.b.n;
import c.a.b.o;
import c.a.b.t;
import c.a.b.v.b_2;
import c.a.b.v.d_2;
import c.a.b.v.g_2;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AetherRequest through the c.a.b queue (real Volley) to a local server, read back as AetherResponse. */
@RunWith(RobolectricTestRunner.class)
public class AetherRequestTest {

    private HttpServer server;
    private n queue;
    private final Map<String, Object> results = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            try {
                reply = path.equals("/obj") ? new JSONObject().put("body", new JSONObject(body))
                        .put("type", exchange.getRequestHeaders().getFirst("Content-Type"))
                        .put("h", exchange.getRequestHeaders().getFirst("X-Aether")).toString()
                        : path.equals("/arr") ? new JSONArray(body).put(3).toString()
                        : path.equals("/text") ? "plain words" : "{\"code\":200004}";
            } catch (JSONException e) {
                throw new IOException(e);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(path.equals("/err") ? 401 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // built as AetherSDK.initNetwork builds it
        queue = new n(new d_2(RuntimeEnvironment.getApplication().getCacheDir(), 1024 * 1024), new b_2(new g_2()));
        queue.d();
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private o.b_2<AetherResponse> ok(final String key) {
        return response -> results.put(key, response);
    }

    private o.a_2 fail(final String key) {
        return error -> results.put(key, error);
    }

    private void awaitResults(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void objectArrayTextAndErrorReplies() throws Exception {
        AetherRequest obj = new AetherRequest(1 /* POST */, url("/obj"), new JSONObject().put("key", "providers"), ok("obj"), fail("obj"));
        obj.addHeader("X-Aether", "one");
        obj.addHeader("X-Aether", "two");
        AetherRequest arr = new AetherRequest(1 /* POST */, url("/arr"), new JSONArray().put(1).put(2), ok("arr"), fail("arr"));
        arr.setUserData(new JSONObject().put("tag", 7));
        queue.a(obj);
        queue.a(arr);
        queue.a(new AetherRequest(1 /* POST */, url("/text"), (JSONObject) null, ok("text"), fail("text")));
        queue.a(new AetherRequest(1 /* POST */, url("/err"), new JSONObject(), ok("err"), fail("err")));
        awaitResults(4);

        AetherResponse o = (AetherResponse) results.get("obj");
        assertEquals(200, o.getStatusCode());
        assertNull(o.getJSONArray());
        assertEquals("providers", o.getJSONObject().getJSONObject("body").getString("key"));
        assertEquals("application/json; charset=utf-8", o.getJSONObject().getString("type"));
        assertEquals("two", o.getJSONObject().getString("h"));

        AetherResponse a = (AetherResponse) results.get("arr");
        assertNull(a.getJSONObject());
        assertEquals("[1,2,3]", a.getJSONArray().toString());
        assertEquals(7, a.getUserData().getInt("tag"));

        AetherResponse txt = (AetherResponse) results.get("text");
        assertEquals(200, txt.getStatusCode());
        assertEquals(0, txt.getJSONObject().length());

        t err = (t) results.get("err");
        assertEquals(401, err.b.a);
        assertTrue(new String(err.b.b, StandardCharsets.UTF_8).contains("200004"));
    }
}
