// Stands in for the Aether backend (auth, mediation and telemetry services) that the SDK talks to:
// a small working HTTP server on 127.0.0.1, configured by the test resource /aether-backend.json.
// Only the example and the tests use it.
package com.dordenix.aether.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherBackend {
    /** An error answer: HTTP status, application code and message. */
    private static class Fail extends Exception {
        final int status;
        final long code;

        Fail(int status, long code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    private static class Account {
        final String uid;
        final String uid2;
        final Set<String> identities = new HashSet<>();

        Account(String uid, String uid2) {
            this.uid = uid;
            this.uid2 = uid2;
        }
    }

    private final int port;
    private final JSONObject config;
    private final byte[] serverKey;
    private long tokenLifetime;
    private HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Object state = new Object();     // guards the maps below (not `this`: stop() waits for handlers)

    private final Set<String> registeredClients = new HashSet<>();          // apiKey + "|" + v
    private final Map<String, Account> accounts = new HashMap<>();         // uid -> account
    private final Map<String, String> identityOwners = new HashMap<>();    // type:id -> uid
    private final Map<String, String> passwords = new HashMap<>();         // pw id -> pw
    private final Map<String, String> devices = new HashMap<>();           // di.id -> uid
    private final List<JSONObject> telemetry = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** @param port the port to listen on, 0 for a free one */
    public AetherBackend(int port) {
        this.port = port;
        try (InputStream in = AetherBackend.class.getResourceAsStream("/aether-backend.json")) {
            config = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            serverKey = config.getString("serverSecret").getBytes(StandardCharsets.UTF_8);
            tokenLifetime = config.getLong("tokenLifetime");
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("aether-backend.json unreadable", e);
        }
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Base URL, e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lifetime in seconds of the tokens issued from now on (the config gives the first value). */
    public void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** Telemetry events kept so far, in order of arrival, each {k, v}. */
    public List<JSONObject> getTelemetry() {
        synchronized (telemetry) {
            return new ArrayList<>(telemetry);
        }
    }

    /** Every request answered so far, in order, as "METHOD /path status", plus " code" for an error. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The config read from /aether-backend.json. */
    public JSONObject getConfig() {
        return config;
    }

    // ---- dispatch ----

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        synchronized (state) {
            answer(ex);
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceAll("/+$", "");
        Reply reply;
        long code = 0;
        try {
            JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String bearer = ex.getRequestHeaders().getFirst("Authorization");
            switch (route) {
                case "POST /auth":      reply = postAuth(req); break;
                case "PUT /auth":       reply = renew(req); break;
                case "POST /auth/reg":  reply = register(req); break;
                case "PUT /auth/link":  reply = link(checkBearer(bearer), req); break;
                case "POST /mediation": checkBearer(bearer); reply = mediation(req.getString("key")); break;
                case "POST /telemetry":
                    checkBearer(bearer);
                    telemetry.add(new JSONObject().put("k", req.getString("k")).put("v", req.opt("v")));
                    reply = new Reply(200, "{}");
                    break;
                default: throw new Fail(404, 100404L, "No such route " + route);
            }
        } catch (Fail f) {
            reply = error(f);
            code = f.code;
        } catch (JSONException e) {
            reply = error(new Fail(400, 100001L, "Malformed request: " + e.getMessage()));
            code = 100001L;
        }
        requests.add(route + " " + reply.status + (code == 0 ? "" : " " + code));
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply error(Fail f) {
        try {
            return new Reply(f.status, new JSONObject().put("status", f.status).put("code", f.code)
                    .put("msg", f.getMessage()).put("refId", UUID.randomUUID().toString().substring(0, 8)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- auth ----

    /** Checks apiKey and sig of the client info and returns the app's config. */
    private JSONObject checkClient(JSONObject ci) throws Fail, JSONException {
        String apiKey = ci.optString("apiKey");
        JSONArray apps = config.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("apiKey").equals(apiKey)) {
                String expected = hex(hmac("HmacSHA1", app.getString("secret").getBytes(StandardCharsets.UTF_8),
                        apiKey + app.getString("appId") + ci.optString("v") + ci.optString("s")));
                if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                        ci.optString("sig").getBytes(StandardCharsets.UTF_8))) {
                    throw new Fail(401, 200002L, "Bad client signature.");
                }
                return app;
            }
        }
        throw new Fail(401, 200001L, "Unknown API key.");
    }

    private void checkRegistered(JSONObject ci) throws Fail {
        if (!registeredClients.contains(ci.optString("apiKey") + "|" + ci.optString("v"))) {
            throw new Fail(401, 200004L, "Client application is not registered.");
        }
    }

    private Reply register(JSONObject ci) throws Fail, JSONException {
        checkClient(ci);
        registeredClients.add(ci.getString("apiKey") + "|" + ci.optString("v"));
        return new Reply(201, new JSONObject().put("status", 201));
    }

    private Reply postAuth(JSONObject req) throws Fail, JSONException {
        JSONObject ci = req.getJSONObject("ci");
        checkClient(ci);
        checkRegistered(ci);
        JSONObject id = req.optJSONObject("id");
        String type = id == null ? "svc" : id.optString("type", "svc");
        Account acc;
        boolean created = false;
        switch (type) {
            case "uid":
                acc = accounts.get(id.optString("id"));
                if (acc == null) throw new Fail(401, 200007L, "Unknown user id.");
                break;
            case "pw":
                String key = "pw:" + id.getString("id");
                if (identityOwners.containsKey(key)) {
                    if (!id.optString("pw").equals(passwords.get(id.getString("id")))) {
                        throw new Fail(401, 200005L, "Wrong password.");
                    }
                    acc = accounts.get(identityOwners.get(key));
                } else {
                    acc = newAccount();
                    created = true;
                    addIdentity(acc, "pw", id.getString("id"), id.optString("pw"));
                }
                break;
            case "fb":  // the sign-in token is taken as given
                String fbKey = "fb:" + id.getString("id");
                acc = identityOwners.containsKey(fbKey) ? accounts.get(identityOwners.get(fbKey)) : null;
                if (acc == null) {
                    acc = newAccount();
                    created = true;
                    addIdentity(acc, "fb", id.getString("id"), null);
                }
                break;
            case "svc":
                acc = newAccount();
                created = true;
                break;
            default:
                throw new Fail(400, 200006L, "Unknown identity type " + type);
        }
        bindDevice(req, acc);
        return new Reply(created ? 201 : 200, new JSONObject().put("tk", issueToken(acc, req.optJSONArray("svc"))));
    }

    private Reply renew(JSONObject req) throws Fail, JSONException {
        JSONObject ci = req.getJSONObject("ci");
        checkClient(ci);
        checkRegistered(ci);
        JSONObject di = req.optJSONObject("di");
        String uid = di == null ? null : devices.get(di.optString("id"));
        if (uid == null) throw new Fail(401, 200007L, "No account is bound to this device.");
        return new Reply(200, new JSONObject().put("tk", issueToken(accounts.get(uid), req.optJSONArray("svc"))));
    }

    private Reply link(Account acc, JSONObject req) throws Fail, JSONException {
        String type = req.optString("type");
        JSONObject data = req.optJSONObject("data");
        if ("unknown".equals(type) || type.isEmpty() || data == null || !data.has("id")) {
            throw new Fail(400, 200011L, "Identity type " + type + " can't be linked.");
        }
        String owner = identityOwners.get(type + ":" + data.getString("id"));
        if (owner != null && !owner.equals(acc.uid)) {
            throw new Fail(409, 200010L, "Identity is linked to another account.");
        }
        addIdentity(acc, type, data.getString("id"), data.optString("token", null));
        return new Reply(200, "{}");
    }

    private Account newAccount() {
        StringBuilder uid2 = new StringBuilder();
        while (uid2.length() < 21) uid2.append(random.nextInt(10));
        Account acc = new Account(UUID.randomUUID().toString().replace("-", ""), uid2.toString());
        accounts.put(acc.uid, acc);
        return acc;
    }

    private void addIdentity(Account acc, String type, String id, String secret) {
        acc.identities.add(type + ":" + id);
        identityOwners.put(type + ":" + id, acc.uid);
        if ("pw".equals(type) && secret != null) passwords.put(id, secret);
    }

    private void bindDevice(JSONObject req, Account acc) {
        JSONObject di = req.optJSONObject("di");
        if (di != null && di.has("id")) devices.put(di.optString("id"), acc.uid);
    }

    // ---- tokens ----

    private String issueToken(Account acc, JSONArray requested) throws JSONException {
        JSONArray svc = new JSONArray();
        for (int i = 0; requested != null && i < requested.length(); i++) {
            String name = requested.optString(i);
            String url = "mediation".equals(name) ? getBaseUrl()
                    : "telemetry".equals(name) ? getBaseUrl() + "/telemetry" : null;
            if (url != null) svc.put(new JSONObject().put("svc", name).put("uid", acc.uid).put("url", url));
        }
        JSONObject claims = new JSONObject()
                .put("uid", acc.uid).put("uid2", acc.uid2)
                .put("tk", UUID.randomUUID().toString())
                .put("exp", System.currentTimeMillis() / 1000 + tokenLifetime)
                .put("svc", svc.toString());
        String head = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + payload + "." + sign(head + "." + payload);
    }

    private String sign(String signingInput) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hmac("HmacSHA256", serverKey, signingInput));
    }

    /** Checks the "Bearer <JWT>" header (scheme in any case): signature, expiry and account. */
    private Account checkBearer(String header) throws Fail {
        if (header == null || !header.regionMatches(true, 0, "bearer ", 0, 7)) {
            throw new Fail(401, 200003L, "Missing bearer token.");
        }
        String[] parts = header.substring(7).trim().split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(401, 200003L, "Bad token signature.");
        }
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            Account acc = accounts.get(claims.getString("uid"));
            if (claims.getLong("exp") * 1000 < System.currentTimeMillis() || acc == null) {
                throw new Fail(401, 200003L, "Token expired.");
            }
            return acc;
        } catch (JSONException | IllegalArgumentException e) {
            throw new Fail(401, 200003L, "Malformed token.");
        }
    }

    // ---- mediation ----

    private Reply mediation(String key) throws Fail, JSONException {
        if ("providers".equals(key)) return new Reply(200, config.getJSONArray("providers"));
        JSONArray directives = config.getJSONObject("placements").optJSONArray(key);
        if (directives == null) throw new Fail(404, 300004L, "Placement " + key + " not found.");
        return new Reply(200, directives);
    }

    // ---- helpers ----

    private static byte[] hmac(String alg, byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key, alg));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
