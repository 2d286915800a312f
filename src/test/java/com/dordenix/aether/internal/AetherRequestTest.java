/*
 * Exercises AetherRequest from end to end. A JDK HttpServer on a loopback port answers by path,
 * and a Volley RequestQueue built like the SDK's sends four requests. Listeners store each outcome
 * in results under its key. Once four outcomes arrive, the test checks that object and array
 * replies come back through the matching getter (the other one null) and that user data comes back
 * with the response. It also checks that a non-JSON 200 reply yields an empty object and that a
 * 401 arrives as a VolleyError with its body intact.
 */
package com.dordenix.aether.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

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

/** AetherRequest through a Volley queue to a local server, read back as AetherResponse. */
@RunWith(RobolectricTestRunner.class)
public class AetherRequestTest {

    private HttpServer server;
    private RequestQueue queue;
    private final Map<String, Object> results = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /obj echoes the parsed body together with the request's Content-Type and first X-Aether
        // header. /arr appends 3 to the posted array, and /text returns non-JSON text. Any other
        // path, including /err, gets {"code":200004}.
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
                // A handler may throw only IOException, so a body that fails to parse is wrapped.
                throw new IOException(e);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The Content-Length is the byte length of the UTF-8 reply, and only /err is answered
            // with 401.
            exchange.sendResponseHeaders(path.equals("/err") ? 401 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // built as AetherSDK.initNetwork builds it
        queue = new RequestQueue(new DiskBasedCache(RuntimeEnvironment.getApplication().getCacheDir(), 1024 * 1024), new BasicNetwork(new HurlStack()));
        queue.start();
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Volley delivers results through the main looper, so these listeners run only when
     * awaitResults idles it.
     */
    private Response.Listener<AetherResponse> ok(final String key) {
        return response -> results.put(key, response);
    }

    private Response.ErrorListener fail(final String key) {
        return error -> results.put(key, error);
    }

    /**
     * The loop idles and sleeps in 20 ms steps for up to 10 s. It then asserts the exact count,
     * with the map as the message, so missing keys show on failure.
     */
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
        AetherRequest obj = new AetherRequest(Request.Method.POST, url("/obj"), new JSONObject().put("key", "providers"), ok("obj"), fail("obj"));
        obj.addHeader("X-Aether", "one");
        // The same header is added twice; the server reports "two", so the later value replaces
        // the earlier one.
        obj.addHeader("X-Aether", "two");
        AetherRequest arr = new AetherRequest(Request.Method.POST, url("/arr"), new JSONArray().put(1).put(2), ok("arr"), fail("arr"));
        // User data set on the request is expected back unchanged from the response's getUserData.
        arr.setUserData(new JSONObject().put("tag", 7));
        queue.add(obj);
        queue.add(arr);
        // The cast picks the JSONObject constructor for a request with no body.
        queue.add(new AetherRequest(Request.Method.POST, url("/text"), (JSONObject) null, ok("text"), fail("text")));
        queue.add(new AetherRequest(Request.Method.POST, url("/err"), new JSONObject(), ok("err"), fail("err")));
        awaitResults(4);

        AetherResponse objReply = (AetherResponse) results.get("obj");
        assertEquals(200, objReply.getStatusCode());
        assertNull(objReply.getJSONArray());
        assertEquals("providers", objReply.getJSONObject().getJSONObject("body").getString("key"));
        assertEquals("application/json; charset=utf-8", objReply.getJSONObject().getString("type"));
        assertEquals("two", objReply.getJSONObject().getString("h"));

        AetherResponse arrReply = (AetherResponse) results.get("arr");
        assertNull(arrReply.getJSONObject());
        // The posted [1,2] with the server's appended 3 gives [1,2,3].
        assertEquals("[1,2,3]", arrReply.getJSONArray().toString());
        assertEquals(7, arrReply.getUserData().getInt("tag"));

        AetherResponse textReply = (AetherResponse) results.get("text");
        assertEquals(200, textReply.getStatusCode());
        // "plain words" is not JSON, yet the reply still arrives as a success with status 200 and
        // an empty object.
        assertEquals(0, textReply.getJSONObject().length());

        // A 401 goes to the error listener, and its networkResponse keeps both the status and the
        // raw body.
        VolleyError err = (VolleyError) results.get("err");
        assertEquals(401, err.networkResponse.statusCode);
        assertTrue(new String(err.networkResponse.data, StandardCharsets.UTF_8).contains("200004"));
    }
}
