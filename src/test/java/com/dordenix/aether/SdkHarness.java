package com.dordenix.aether;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.dordenix.aether.backend.AetherBackend;
import com.dordenix.aether.core.AetherServicePlugin;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared test fixture: a fresh AetherSDK bootstrapped on Robolectric's Application, a launched
 * activity (so the services initialize), a running AetherBackend, and auth pointed at it.
 */
public final class SdkHarness implements AutoCloseable {
    /**
     * The backend services that login requests for the token.
     */
    public static final String[] SERVICES = {"mediation", "telemetry"};

    public final AetherBackend backend;
    public final Activity activity;
    public final AuthService auth;
    public final AuthEvents authEvents = new AuthEvents();
    public final String apiKey;
    public final String apiSecret;

    /** Bootstraps with a plain Activity. */
    public static SdkHarness start() throws Exception {
        return start(Activity.class);
    }

    /** Resets the SDK, bootstraps, launches the activity, starts the backend and overrides auth's endpoint. */
    public static SdkHarness start(Class<? extends Activity> activityClass) throws Exception {
        return new SdkHarness(activityClass);
    }

    /**
     * The order matters. The SDK is reset before bootstrap, and versionName is set before anything
     * signs with it. The activity is launched before service() runs, because services exist only
     * after the first activity. The endpoint is overridden before any authenticate call.
     */
    private SdkHarness(Class<? extends Activity> activityClass) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        resetSdk();
        // AuthServiceImpl signs with the app's versionName, which Robolectric leaves null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        AetherSDK.bootstrap(app);
        activity = Robolectric.buildActivity(activityClass).setup().get();
        backend = new AetherBackend(0);
        backend.start();
        auth = (AuthService) service(AuthService.ID);
        auth.overrideEndpoint(backend.getBaseUrl());
        auth.registerListener(authEvents);
        // The credentials come from the first app in the backend config's apps array.
        JSONObject appConfig = backend.getConfig().getJSONArray("apps").getJSONObject(0);
        apiKey = appConfig.getString("apiKey");
        apiSecret = appConfig.getString("secret");
    }

    /** Authenticates with the config's app (no identity) and waits for onAuthenticated. */
    public AetherAccount login() {
        auth.authenticate(apiKey, apiSecret, SERVICES, null);
        try {
            waitFor("onAuthenticated", () -> authEvents.has("authenticated"));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", auth events " + authEvents.events + ", requests " + backend.getRequests());
        }
        return auth.getAccount();
    }

    /** AetherSDK.getService without the checked exception. */
    public static AetherServicePlugin service(String id) {
        // Any failure, including an unknown id, becomes an AssertionError, so callers fail the
        // test without declaring checked exceptions.
        try {
            return AetherSDK.getService(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper (its clock moving with real time) until cond holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        waitFor(what, 15000, cond);
    }

    /**
     * The looper is idled once before the first check, so tasks already posted run even when the
     * condition then holds at once. Each further round sleeps 10 ms of real time and advances the
     * looper clock by the same 10 ms, so delayed posts fire at about their real delay. The
     * condition is checked after every idle, and the loop throws once the deadline has passed.
     */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Stops the previous SDK instance's request queue and auth renewal task, then clears AetherSDK._instance. */
    @SuppressWarnings("unchecked")
    public static void resetSdk() throws Exception {
        // _instance is a private static field, so it is read with a null target after
        // setAccessible.
        Field instanceField = AetherSDK.class.getDeclaredField("_instance");
        instanceField.setAccessible(true);
        Object old = instanceField.get(null);
        if (old != null) {
            RequestQueue queue = (RequestQueue) field(old, "mRequestQueue");
            // The queue is null when the old instance never built its network.
            if (queue != null) queue.stop();
            Object auth = ((Map<String, Object>) field(old, "mServices")).get(AuthService.ID);
            // shutdownNow cancels the old auth service's pending renewal, so it cannot fire into
            // the next test; if no auth service was registered, this step is skipped.
            if (auth != null) ((ExecutorService) field(auth, "mScheduler")).shutdownNow();
        }
        // With the field cleared, the next bootstrap creates a new instance instead of reusing
        // this one.
        instanceField.set(null, null);
    }

    public static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass is not found and NoSuchFieldException propagates.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Override
    public void close() throws Exception {
        backend.stop();
        resetSdk();
    }

    /** Records every auth callback as a short string, e.g. "failed 401 200007", in order. */
    public static class AuthEvents implements AuthService.Listener {
        /**
         * Callbacks may add entries while the test polls, so the list is synchronized; has() still
         * locks it while iterating, as a synchronized list requires.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The most recent account from an authenticated or renewed callback; volatile so the
         * polling test thread sees the latest write.
         */
        public volatile AetherAccount account;

        /**
         * The match is by prefix, so "failed" also matches "failed 401 200007".
         */
        public boolean has(String prefix) {
            synchronized (events) {
                for (String e : events) if (e.startsWith(prefix)) return true;
            }
            return false;
        }

        @Override public void onAuthenticated(AetherAccount a) { account = a; events.add("authenticated"); }
        @Override public void onAuthenticationRenewed(AetherAccount a) { account = a; events.add("renewed"); }
        @Override public void onLinkIdentity() { events.add("linked"); }

        @Override
        public void onAuthenticationFailed(int status, long code, String refId, String msg) {
            events.add("failed " + status + " " + code);
        }

        @Override
        public void onLinkIdentityFailed(int status, long code, String refId, String msg) {
            events.add("linkFailed " + status + " " + code);
        }
    }
}
