/*
 * Drives the authentication service through SdkHarness against a local backend that logs each
 * request as method, path, status and, when present, an app code, such as "POST /auth 401 200004".
 * Listener callbacks are recorded as strings like "authenticated" or "failed 401 200005". Tests
 * cover first-run registration, a stored uid the backend rejects, password identities, network and
 * parse failures, calls made before any activity exists, identity linking, the friendly id, and
 * timed renewal. Each test gets a fresh harness, which is closed afterwards.
 */
package com.dordenix.aether.plugin.auth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.dordenix.aether.SdkHarness;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    /**
     * Replaced inside a test when it needs a second backend, so tearDown always closes the current
     * one.
     */
    private SdkHarness h;

    @Before
    public void setUp() throws Exception {
        h = SdkHarness.start();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /** The backend's auth requests, with Volley's one repeat of a 401 folded. */
    private List<String> authTrail() {
        // Keeps only auth requests and drops an entry identical to the one just before it. For
        // example, two "POST /auth 401 200004" in a row become a single entry.
        List<String> trail = new ArrayList<>();
        for (String r : h.backend.getRequests()) {
            if (r.contains(" /auth") && (trail.isEmpty() || !trail.get(trail.size() - 1).equals(r))) trail.add(r);
        }
        return trail;
    }

    private String storedUid() {
        // The account uid persisted between runs is read straight from the "aether" preferences
        // under "aether-uid".
        return h.activity.getSharedPreferences("aether", Context.MODE_PRIVATE).getString("aether-uid", null);
    }

    private void authenticate(AetherIdentity identity) {
        h.auth.authenticate(h.apiKey, h.apiSecret, SdkHarness.SERVICES, identity);
    }

    @Test
    public void firstRunRegistersClientAndStoresAccount() {
        AetherAccount acc = h.login();
        // The expected trail: a 401 with app code 200004, then a registration at /auth/reg, then a
        // retried auth that succeeds.
        assertEquals(asList("POST /auth 401 200004", "POST /auth/reg 201", "POST /auth 201"), authTrail());
        assertEquals(acc.getUID(), storedUid());
        assertEquals(asList("authenticated"), h.authEvents.events);
        AetherServiceInfo[] svc = acc.getToken().getServices();
        assertEquals("mediation", svc[0].getName());
        // Service URLs come back relative to the backend: mediation gets the base URL itself and
        // telemetry gets base + "/telemetry".
        assertEquals(h.backend.getBaseUrl(), svc[0].getUrl());
        assertEquals(h.backend.getBaseUrl() + "/telemetry", svc[1].getUrl());
    }

    @Test
    public void staleStoredUidIsDroppedAndAuthenticationRunsAfresh() throws Exception {
        String oldUid = h.login().getUID();
        h.close();
        // The new harness brings a new backend, so authTrail below lists only that backend's
        // requests.
        h = SdkHarness.start();     // the game restarts against a backend that doesn't know the stored uid
        String newUid = h.login().getUID();
        // A 401 with app code 200007 is expected before the final success, and the uid stored
        // afterwards is the new one.
        assertEquals(asList("POST /auth 401 200004", "POST /auth/reg 201", "POST /auth 401 200007", "POST /auth 201"), authTrail());
        assertNotEquals(oldUid, newUid);
        assertEquals(newUid, storedUid());
    }

    @Test
    public void passwordIdentityCreatesAccountAndRejectsWrongPassword() {
        authenticate(new UserPwIdentity("alice", "s3cret"));
        SdkHarness.waitFor("login", () -> h.authEvents.has("authenticated"));
        String uid = h.auth.getAccount().getToken().getUID();
        ((AuthServiceImpl) h.auth).authenticate(h.apiKey, h.apiSecret, SdkHarness.SERVICES, "{\"idType\":\"pw\",\"id\":\"alice\",\"pw\":\"wrong\"}");
        SdkHarness.waitFor("wrong pw", () -> h.authEvents.has("failed 401 200005"));
        authenticate(new UserPwIdentity("alice", "s3cret"));
        // Waits for a count rather than a name, because "authenticated" is already in the list
        // from the first login.
        SdkHarness.waitFor("second login", () -> h.authEvents.events.size() == 3);
        assertEquals(asList("authenticated", "failed 401 200005", "authenticated"), h.authEvents.events);
        assertEquals(uid, h.auth.getAccount().getToken().getUID());
        // The trail must show both a 201, when the password account was created, and a 200, when
        // it logged in again.
        assertTrue(authTrail().containsAll(asList("POST /auth 201", "POST /auth 200")));
    }

    @Test
    public void noConnectionReports1000003() throws Exception {
        int closedPort;
        // Binds an ephemeral loopback port and closes it at once, which leaves a port number with
        // nothing listening.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        h.auth.overrideEndpoint("http://127.0.0.1:" + closedPort);
        authenticate(null);
        SdkHarness.waitFor("failure", () -> h.authEvents.has("failed"));
        // With no HTTP response, the status reported is 0 and the app code is 1000003.
        assertEquals(asList("failed 0 1000003"), h.authEvents.events);
        assertNull(h.auth.getAccount());
    }

    @Test
    public void a401WithoutAnAppCodeIsReportedAsFailure() throws Exception {
        // A one-element array, so the handler lambda reads whichever body the test swaps in
        // between the two calls.
        final String[] body = {"not json"};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            h.auth.overrideEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
            authenticate(null);
            SdkHarness.waitFor("non-JSON 401", () -> h.authEvents.has("failed"));
            body[0] = "{\"msg\":\"denied\"}";
            authenticate(null);
            SdkHarness.waitFor("401 without code", () -> h.authEvents.events.size() == 2);
            // Both a non-JSON body and a JSON body without a code yield app code 0 alongside the
            // 401 status.
            assertEquals(asList("failed 401 0", "failed 401 0"), h.authEvents.events);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void authenticateBeforeTheFirstActivityRunsOnceItIsCreated() throws Exception {
        AuthServiceImpl early = new AuthServiceImpl();
        // Shares the harness's Volley queue, read by reflection from "mRequestQueue", so the early
        // instance reaches the same backend.
        early.setRequestQueue((RequestQueue) SdkHarness.field(h.auth, "mRequestQueue"));
        early.overrideEndpoint(h.backend.getBaseUrl());
        SdkHarness.AuthEvents events = new SdkHarness.AuthEvents();
        early.registerListener(events);
        try {
            // The call comes before onActivityCreated, and the test expects authentication to
            // complete only once the activity is supplied.
            early.authenticate(h.apiKey, h.apiSecret, SdkHarness.SERVICES, (AetherIdentity) null);
            early.onActivityCreated(h.activity, null);
            SdkHarness.waitFor("authenticated", () -> events.has("authenticated"));
        } finally {
            ((ExecutorService) SdkHarness.field(early, "mScheduler")).shutdownNow();
        }
    }

    @Test
    public void linkIdentityNeedsLoginAndRefusesConflictsAndUnknownTypes() {
        h.auth.linkIdentity(new UserPwIdentity("bob", "pw"));
        // Asserted without waiting: linking while logged out fails at once with status 0 and app
        // code 200009.
        assertEquals(asList("failed 0 200009"), h.authEvents.events);

        String uidA = h.login().getUID();
        ((AuthServiceImpl) h.auth).linkIdentity("{\"idType\":\"pw\",\"id\":\"bob\",\"pw\":\"pw\"}");
        SdkHarness.waitFor("link", () -> h.authEvents.has("linked"));
        assertEquals("bob", h.auth.getAccount().getIdentities().get(0).getId());
        h.auth.linkIdentity(new FacebookIdentity("fb-bob", "fb-token"));
        // Waits on the identity count, because no distinct event string for the second link is
        // checked.
        SdkHarness.waitFor("facebook link", () -> h.auth.getAccount().getIdentities().size() == 2);

        h.auth.linkIdentity(new MasterIdentity(uidA));          // sent as type "unknown"
        SdkHarness.waitFor("400", () -> h.authEvents.has("linkFailed 400 200011"));

        // Logging in with a different identity switches the device to a second account, whose uid
        // must differ from uidA.
        authenticate(new UserPwIdentity("carol", "pw"));        // another account on this device
        SdkHarness.waitFor("account B", () -> !uidA.equals(h.auth.getAccount().getUID()));
        h.auth.linkIdentity(new UserPwIdentity("bob", "pw"));
        // "bob" already belongs to account A, so linking it to B is refused with 409 and app code
        // 200010, and B keeps no identities.
        SdkHarness.waitFor("409", () -> h.authEvents.has("linkFailed 409 200010"));
        assertTrue(h.auth.getAccount().getIdentities().isEmpty());
    }

    @Test
    public void friendlyIdClipboardListenersAndEndpointOverride() {
        assertNull(h.auth.getFriendlyUserId());
        SdkHarness.AuthEvents removed = new SdkHarness.AuthEvents();
        h.auth.registerListener(removed);
        h.auth.removeListener(removed);
        // The override has a trailing slash, and the login below must still reach the backend.
        h.auth.overrideEndpoint(h.backend.getBaseUrl() + "/");

        String uid2 = h.login().getToken().getUID2();
        String friendly = h.auth.getFriendlyUserId();
        // The friendly id splits uid2 after 7 and 14 characters; a 15-character uid2 gives groups
        // of 7, 7 and 1.
        assertEquals(uid2.substring(0, 7) + "-" + uid2.substring(7, 14) + "-" + uid2.substring(14), friendly);
        h.auth.copyFriendlyUserId();
        ClipboardManager clipboard = (ClipboardManager) h.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(friendly, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // After clearListeners the link below must reach neither recorder, so the only event left
        // is the login's "authenticated".
        h.auth.clearListeners();
        h.auth.linkIdentity(new UserPwIdentity("dave", "pw"));
        SdkHarness.waitFor("link", () -> !h.auth.getAccount().getIdentities().isEmpty());
        assertEquals(asList("authenticated"), h.authEvents.events);
        assertTrue(removed.events.isEmpty());
    }

    @Test
    public void renewalAuthenticatesAfterExpiryThenPutsAuthBeforeIt() {
        h.backend.setTokenLifetime(1);      // the first token has expired at the task's first run, 10 s in
        String jwt = h.login().getToken().getJWT();
        h.backend.setTokenLifetime(35);     // shouldReauth from 30 s before expiry; the task runs every 10 s
        // Worked timing: the second token is issued at about 10 s and expires at about 45 s, so
        // the run at about 20 s sees 25 s left and renews with a PUT.
        SdkHarness.waitFor("renewal", 35000, () -> h.authEvents.has("renewed"));
        assertTrue(h.backend.getRequests().contains("PUT /auth 200"));
        assertNotEquals(jwt, h.auth.getAccount().getToken().getJWT());
        assertEquals(asList("authenticated", "authenticated", "renewed"), h.authEvents.events);
    }
}
