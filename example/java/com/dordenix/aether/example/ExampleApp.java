/*
 * Plays a game that embeds the SDK from start to finish inside one Robolectric JVM. It starts an
 * AetherBackend and launches ExampleActivity, so the SDK that ExampleApplication bootstrapped
 * brings up its services. It then points auth at the backend and registers printing listeners for
 * auth and mediation. Each later step (authenticate, wait for the providers file, preload, start)
 * blocks through SdkHarness.waitFor on names the printers append to events. The finally block
 * stops the backend and clears the SDK's static instance, so a later run in the same JVM starts
 * clean.
 */
package com.dordenix.aether.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.SdkHarness;
import com.dordenix.aether.backend.AetherBackend;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (mvn test -Dtest=ExampleApp): plays a game that embeds the SDK against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleApp {
    /**
     * Callbacks seen so far, each as "service.method", for example "auth.onAuthenticated"; the
     * waitFor conditions below search this list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void run() throws Exception {
        AetherBackend backend = new AetherBackend(0);
        backend.start();
        try {
            Context app = org.robolectric.RuntimeEnvironment.getApplication();
            // A real app has its versionName from the manifest; auth signs with it.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
            // setup() drives the activity through creation, start and resume; services become
            // available only once an activity has launched, so getService must come after this.
            Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            AuthService auth = (AuthService) AetherSDK.getService(AuthService.ID);
            MediationService mediation = (MediationService) AetherSDK.getService(MediationService.ID);
            // The endpoint must be overridden before authenticate, or the first request would not
            // reach the local backend.
            auth.overrideEndpoint(backend.getBaseUrl());
            auth.registerListener(printer(AuthService.Listener.class, "auth"));
            mediation.registerListener(printer(MediationService.Listener.class, "mediation"));

            // The first entry of the backend config's apps array supplies the apiKey and secret
            // used below.
            JSONObject demo = backend.getConfig().getJSONArray("apps").getJSONObject(0);
            System.out.println("== authenticate " + demo.getString("apiKey") + " (first run: /auth/reg)");
            auth.authenticate(demo.getString("apiKey"), demo.getString("secret"), new String[]{"mediation", "telemetry"}, null);
            SdkHarness.waitFor("onAuthenticated", () -> events.contains("auth.onAuthenticated"));
            System.out.println("== friendly user id " + auth.getFriendlyUserId());

            System.out.println("== waiting for mediation's providers");
            // This wait ends only once providers.json exists in the activity's files directory;
            // preloading before that point would run without the providers in place.
            SdkHarness.waitFor("providers", () -> new File(activity.getFilesDir(), "providers.json").exists());

            System.out.println("== preload and start dispatch_demo");
            mediation.preloadEvent("dispatch_demo", null);
            // startEvent is called only after didPreload has been recorded, so the placement is
            // started in its preloaded state.
            SdkHarness.waitFor("didPreload", () -> events.contains("mediation.didPreload"));
            mediation.startEvent("dispatch_demo", new JSONObject().put("level", 1));
            // The run waits until the backend holds at least two telemetry records before it
            // prints them.
            SdkHarness.waitFor("telemetry", () -> backend.getTelemetry().size() >= 2);

            System.out.println("== requests the server answered");
            for (String r : backend.getRequests()) System.out.println("   " + r);
            System.out.println("== telemetry the server kept");
            for (JSONObject t : backend.getTelemetry()) System.out.println("   " + t);
        } finally {
            backend.stop();
            SdkHarness.resetSdk();
        }
    }

    /** A listener that prints every callback with its arguments. */
    private <T> T printer(Class<T> type, String name) {
        // hashCode, equals and toString are answered by identity and a fixed name, so the proxy
        // behaves in equality checks and these calls are never recorded as events.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return name + "-printer";
            }
            StringBuilder line = new StringBuilder("<- " + name + "." + m.getName());
            // The proxy passes null args for a method with no parameters, such as onLinkIdentity,
            // so an empty array is used instead.
            for (Object a : args == null ? new Object[0] : args) line.append(' ').append(describe(a));
            System.out.println(line);
            // Returning null fits because every listener method reached here is void.
            events.add(name + "." + m.getName());
            return null;
        }));
    }

    /**
     * Accounts print by uid, errors by code and message, and a mediation sender as a short tag;
     * anything else goes through String.valueOf, so null prints as "null".
     */
    private static String describe(Object a) {
        if (a instanceof AetherAccount) return "account uid=" + ((AetherAccount) a).getUID();
        if (a instanceof MediationError) return "error " + ((MediationError) a).getErrCode() + " " + ((MediationError) a).getMsg();
        if (a instanceof MediationService) return "(mediation)";
        return String.valueOf(a);
    }
}
