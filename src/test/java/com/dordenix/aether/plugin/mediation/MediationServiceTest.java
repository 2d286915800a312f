/*
 * Drives MediationService end to end through SdkHarness under Robolectric. Each test boots the SDK
 * with start() and may log in so the provider list is fetched and cached as providers.json. It
 * then issues preload and start calls and checks the strings the Events listener recorded, the
 * files written to the app's files dir, or the telemetry the harness backend received.
 * FailingProvider is swapped in with registerPlugin before login, either to force preload failures
 * or to supply a provider that is never ready. Tests idle the main looper after start calls so
 * callbacks posted there run before the assertions.
 */
package com.dordenix.aether.plugin.mediation;

import static android.os.Looper.getMainLooper;
import static com.dordenix.aether.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.dordenix.aether.SdkHarness;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Mediation start-up, placements and telemetry against the backend stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class MediationServiceTest {
    /**
     * Replaced on each start() call, and closed both in tearDown and before every restart.
     */
    private SdkHarness h;
    private MediationService med;
    /**
     * Kept across restarts within a test, so events from before and after a re-bootstrap land in
     * one list. Tests clear it when they need a fresh sequence.
     */
    private final Events ev = new Events();

    @After
    public void tearDown() throws Exception {
        // Null when the test never called start(), as in weightedOrderLeavesOutZeroWeights.
        if (h != null) h.close();
    }

    /** Records mediation callbacks as "event placement d" or "fail placement status code". */
    static class Events implements MediationService.Listener {
        /**
         * Synchronized because the test thread reads the list while callbacks may add to it from
         * other threads.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        int count(String e) { return Collections.frequency(list, e); }

        /**
         * The d field of the placement config identifies the directive, giving entries like
         * "preload dispatch_demo dispatch-demo". optString gives an empty string when d is absent.
         */
        private void add(String what, String p, JSONObject c) { list.add(what + " " + p + " " + c.optString("d")); }
        /**
         * The status code comes first, then the error code: "failPreload fallback 0 1" means
         * status 0 and error code 1.
         */
        private void fail(String what, String p, MediationError e) { list.add(what + " " + p + " " + e.getStatusCode() + " " + e.getErrCode()); }

        /**
         * Availability changes are not recorded, so they never upset the size checks on list.
         */
        @Override public void didChangeAvailability(Object s, String p, JSONObject c, Boolean a) {}
        @Override public void didClick(Object s, String p, JSONObject c) { add("click", p, c); }
        @Override public void didConfirmReward(Object s, String p, JSONObject c, List<RewardItem> r) { add("reward", p, c); }
        @Override public void didFailReward(Object s, String p, MediationError e) { fail("failReward", p, e); }
        @Override public void didFailToInit(Object s, MediationError e) { fail("failInit", "-", e); }
        @Override public void didFailToPreload(Object s, String p, MediationError e) { fail("failPreload", p, e); }
        @Override public void didFailToStart(Object s, String p, MediationError e) { fail("failStart", p, e); }
        @Override public void didPreload(Object s, String p, JSONObject c) { add("preload", p, c); }
        @Override public void didStart(Object s, String p, JSONObject c) { add("start", p, c); }
        @Override public void didStop(Object s, String p, JSONObject c) { add("stop", p, c); }
    }

    /** A provider whose every preload fails, counting its attempts; it may also never become ready. */
    public static class FailingProvider extends MediationProviderBase {
        /**
         * Counts preload calls. It stays 0 as long as the service never asks this provider to
         * preload.
         */
        int tries;
        boolean ready = true;
        /**
         * Set by setMediationListener. The fallback test later calls it directly to inject one
         * more failure.
         */
        MediationService.Listener listener;

        @Override public boolean initWithData(Context c, JSONObject config) { return true; }
        @Override public boolean isReady() { return ready; }
        @Override public void setMediationListener(MediationService.Listener l) { listener = l; }
        @Override public void start(String p, JSONObject opts) {}
        @Override public void preload(String p, JSONObject config) {
            tries++;
            // Fails synchronously inside preload, with status 0 and code 3. The fallback test
            // expects this to send the service on to its next candidate.
            listener.didFailToPreload(this, p, new MediationError(0, 3, "", "no fill"));
        }
    }

    /** Bootstraps (reusing the app's files and preferences), registers ev; optionally logs in and awaits the providers. */
    private void start(boolean login) throws Exception {
        // Closing the old harness first lets a test restart the SDK mid-test. The new harness
        // reuses the app's files and preferences, which the persist and offline tests rely on.
        if (h != null) h.close();
        h = SdkHarness.start();
        // The service is looked up again after each bootstrap, and ev is registered on that
        // instance.
        med = (MediationService) SdkHarness.service(MediationService.ID);
        med.registerListener(ev);
        if (login) {
            h.login();
            // The appearance of providers.json shows that login's provider fetch has finished and
            // been cached.
            waitFor("providers", () -> file("providers.json").exists());
        }
    }

    private File file(String name) {
        return new File(h.activity.getFilesDir(), name);
    }

    private JSONObject json(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file(name).toPath()), "UTF-8"));
    }

    private void await(String event) {
        // The failure message includes the current list, to show what arrived instead.
        waitFor(event + " in " + ev.list, () -> ev.list.contains(event));
    }

    /** Preloads, then starts p; true when the provider ran (its stop was reported). */
    private boolean runs(String p) {
        // Only events after this index count, so earlier runs in the same test can't make a later
        // one look as if it ran.
        int before = ev.list.size();
        med.preloadEvent(p, null);
        // Waits for the cached placement file, which shows the server has answered, before
        // starting.
        waitFor(p + " answered", () -> file("placement_" + p + ".json").exists());
        med.startEvent(p, null);
        // Runs the callbacks queued on the main looper before the new slice of the list is read.
        shadowOf(getMainLooper()).idle();
        // Matches on the text of the new slice, so "stop p" is found whatever d the directive
        // carries.
        return ev.list.subList(before, ev.list.size()).toString().contains("stop " + p);
    }

    @Test
    public void loginFetchesCachesAndInitializesProviders() throws Exception {
        start(true);
        SharedPreferences prefs = h.activity.getSharedPreferences("aether", Context.MODE_PRIVATE);
        assertEquals(h.backend.getBaseUrl(), prefs.getString("mediation_url", null));
        assertEquals(h.backend.getBaseUrl() + "/telemetry", prefs.getString("telemetry_url", null));
        // The cached providers array must match the server's config exactly, order included.
        assertEquals(h.backend.getConfig().getJSONArray("providers").toString(), json("providers.json").getJSONArray("providers").toString());
        // dispatch reports its preload only once initWithData has handed it the service as listener
        med.preloadEvent("dispatch_demo", null);
        await("preload dispatch_demo dispatch-demo");
    }

    @Test
    public void placementsPreloadAutostartUnlessSuppressedAndAreCached() throws Exception {
        start(true);
        // While events are suppressed, a start is expected to preload but not to start or stop the
        // placement, so the list holds just one preload entry.
        med.suppressEvents(true);
        med.startEvent("dispatch_demo", null);
        await("preload dispatch_demo dispatch-demo");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ev.list.size());
        med.suppressEvents(false);
        // This start uses the placement that is already preloaded, so no second preload entry
        // appears, and the level option is passed through.
        med.startEvent("dispatch_demo", new JSONObject().put("level", 3));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("preload dispatch_demo dispatch-demo", "start dispatch_demo dispatch-demo", "stop dispatch_demo dispatch-demo"), ev.list);
        // The cached placement file holds the server's directives, and d sits in the dispatch
        // entry of the first directive.
        assertEquals("dispatch-demo", json("placement_dispatch_demo.json").getJSONArray("directives").getJSONObject(0).getJSONObject("dispatch").getString("d"));
        // with no list left, a start preloads and autostarts
        med.startEvent("dispatch_demo", null);
        shadowOf(getMainLooper()).idle();
        // Two stops in all: one from the level-3 start and one from this autostart.
        assertEquals(2, ev.count("stop dispatch_demo dispatch-demo"));
    }

    @Test
    public void clickStartStopAndRewardAreSentToTelemetry() throws Exception {
        start(true);
        med.startEvent("dispatch_demo", new JSONObject().put("level", 3));
        // Start and stop each produce one telemetry record.
        waitFor("start/stop telemetry", () -> h.backend.getTelemetry().size() == 2);
        // as a provider reports a click and a reward
        JSONObject config = new JSONObject().put("d", "dispatch-demo");
        ((MediationService.Listener) med).didClick(this, "dispatch_demo", config);
        ((MediationService.Listener) med).didConfirmReward(this, "dispatch_demo", config, Arrays.asList(new RewardItem("coins", 5)));
        waitFor("click/reward telemetry", () -> h.backend.getTelemetry().size() == 4);
        List<String> kinds = new ArrayList<>();
        for (JSONObject t : h.backend.getTelemetry()) {
            kinds.add(t.getString("k"));
            JSONObject v = t.getJSONObject("v");
            // Every record, whatever its kind, names the placement, d and the provider. The record
            // itself serves as the failure message.
            assertEquals(t.toString(), "dispatch_demo dispatch-demo dispatch", v.getString("p") + " " + v.getString("d") + " " + v.getString("prv"));
            if (t.getString("k").equals("mediation:reward")) {
                // RewardItem("coins", 5) is expected to be written as type and qty.
                assertEquals("[{\"type\":\"coins\",\"qty\":5}]", v.getJSONArray("r").toString());
            } else if (!t.getString("k").equals("mediation:click")) {
                // Only the start and stop records carry the start options, here level 3.
                assertEquals(3, v.getJSONObject("opt").getInt("level"));
            }
        }
        // Sorted because the four records need not arrive in the order of the calls.
        Collections.sort(kinds);
        assertEquals(Arrays.asList("mediation:click", "mediation:reward", "mediation:start", "mediation:stop"), kinds);
    }

    @Test
    public void intervalRulesLetEveryNthRequestRunAndPersistTheirCount() throws Exception {
        start(true);
        List<Boolean> every3 = new ArrayList<>();
        // Six requests under a period-3 rule: requests 1 and 4 run.
        for (int i = 0; i < 6; i++) every3.add(runs("interval_every3"));
        assertEquals(Arrays.asList(true, false, false, true, false, false), every3);
        // a persisted count starts at 1 and outlives restarts: with period 2, skip, run, skip
        List<Boolean> persist = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Every round after the first restarts the SDK, so the count can only come from
            // storage.
            if (i > 0) start(true);
            persist.add(runs("interval_persist"));
        }
        assertEquals(Arrays.asList(false, true, false), persist);
    }

    @Test
    public void weightedOrderLeavesOutZeroWeights() {
        // Weights 0 and -2 are dropped, leaving 1 and 3. The 3 should then come first with
        // probability 3/4, about 1500 times in 2000 draws.
        List<Integer> weights = Arrays.asList(0, 1, -2, 3);
        WeightedShuffledList<Integer> list = new WeightedShuffledList<>(weights, w -> w);
        int threeFirst = 0;
        for (int i = 0; i < 2000; i++) {
            List<Integer> order = list.shuffle();
            assertEquals(2, order.size());
            assertTrue(order.containsAll(Arrays.asList(1, 3)));
            if (order.get(0) == 3) threeFirst++;
        }
        // The 1400 to 1600 window allows for random spread around 1500.
        assertTrue("weight 3 of 4 came first " + threeFirst + " times in 2000", threeFirst > 1400 && threeFirst < 1600);
    }

    @Test
    public void failedPreloadFallsBackToTheNextProvider() throws Exception {
        // Boots without logging in, so the plugin can be replaced before the providers are
        // initialized.
        start(false);
        FailingProvider failing = new FailingProvider();
        med.registerPlugin("admob", FailingProvider.class, failing);   // replaces admob: "fallback" lists admob (weight 5), then dispatch
        h.login();
        waitFor("providers", () -> file("providers.json").exists());
        // The weighted order can put dispatch first, so preloads are repeated, up to 40 times,
        // until the replaced admob has been tried at least once. Each round waits for dispatch's
        // successful preload, which shows the fallback reached it.
        for (int i = 0; i < 40 && failing.tries == 0; i++) {
            med.preloadEvent("fallback", null);
            waitFor("fallback preload", () -> ev.count("preload fallback fb-dispatch") > 0);
            // Cleared so the next round and the final assertion see only fresh events.
            ev.list.clear();
        }
        assertTrue(failing.tries > 0);
        // with every candidate tried, a further failure reports code 1
        failing.listener.didFailToPreload(failing, "fallback", new MediationError(0, 3, "", "no fill"));
        assertEquals(Arrays.asList("failPreload fallback 0 1"), ev.list);
    }

    @Test
    public void aProviderThatStaysUnreadyIsGivenUpOn() throws Exception {
        start(false);
        FailingProvider unready = new FailingProvider();
        unready.ready = false;
        // The unready provider takes dispatch's name, so the dispatch placement's provider never
        // becomes ready.
        med.registerPlugin("dispatch", FailingProvider.class, unready);
        h.login();
        waitFor("providers", () -> file("providers.json").exists());
        med.preloadEvent("dispatch_demo", null);
        waitFor("server answer", () -> file("placement_dispatch_demo.json").exists());
        // Ten simulated seconds of main-looper time let the service's readiness retries run out. A
        // single failure with code 1 is then expected.
        for (int i = 0; i < 10; i++) shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("failPreload dispatch_demo 0 1"), ev.list);
        // A provider that is never ready is never asked to preload.
        assertEquals(0, unready.tries);
    }

    @Test
    public void aFinishingFirstActivityGivesWayToTheNextCreatedOne() throws Exception {
        start(false);
        h.activity.finish();                            // a launch screen hands over to the game
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Reads the service's weak mAppContext reference by reflection. It must now point at the
        // newly created activity, not the one that is finishing.
        assertSame(game, ((WeakReference<?>) SdkHarness.field(med, "mAppContext")).get());
    }

    @Test
    public void offlineModeAfterAuthFailureReplaysCachedFiles() throws Exception {
        start(true);
        // A successful online run fills both cache files.
        assertTrue(runs("dispatch_demo"));
        long dayAgo = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        // Both cache files are back-dated by a day, and the replay below must still use them.
        assertTrue(file("providers.json").setLastModified(dayAgo) && file("placement_dispatch_demo.json").setLastModified(dayAgo));
        start(false);
        // With the harness backend stopped, authentication fails, and the test waits for the
        // failure event the harness records.
        h.backend.stop();
        h.auth.authenticate(h.apiKey, h.apiSecret, SdkHarness.SERVICES, null);
        waitFor("auth failure", () -> h.authEvents.has("failed 0 1000003"));
        ev.list.clear();
        med.startEvent("dispatch_demo", null);
        shadowOf(getMainLooper()).idle();
        // The whole sequence is served from the cached files.
        assertEquals(Arrays.asList("preload dispatch_demo dispatch-demo", "start dispatch_demo dispatch-demo", "stop dispatch_demo dispatch-demo"), ev.list);
    }

    @Test
    public void unknownPlacementReportsTheServersError() throws Exception {
        start(true);
        med.preloadEvent("no_such_placement", null);
        // The server's 404 status and its error code reach the listener unchanged.
        await("failPreload no_such_placement 404 300004");
        // An error answer is not cached.
        assertFalse(file("placement_no_such_placement.json").exists());
    }

    @Test
    public void preloadWithoutAccountGivesUpAfterTenRetries() throws Exception {
        // No login, so there is no account to fetch placements with.
        start(false);
        med.preloadEvent("dispatch_demo", null);
        // Ten one-second steps of looper time. After them the service is expected to have given up
        // and reported a single failure with code 1.
        for (int i = 0; i < 10; i++) shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("failPreload dispatch_demo 0 1"), ev.list);
    }
}
