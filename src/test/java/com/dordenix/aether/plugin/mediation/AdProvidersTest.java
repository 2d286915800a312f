/*
 * Exercises the admob and ironsrc mediation providers, both through MediationService after a
 * backend login and constructed directly. A recorder turns each listener callback into a string
 * such as "preload p" or "failStart p 8 msg", so tests compare whole event sequences. Calls the
 * SDKs receive are checked through ShadowLog messages under the "IronSource" tag. Banner tests
 * inspect the PopupWindow that AetherBannerAd opens. The harness, when a test starts one, is
 * closed after each test.
 */
package com.dordenix.aether.plugin.mediation;

import static android.os.Looper.getMainLooper;
import static com.dordenix.aether.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dordenix.aether.SdkHarness;
import com.dordenix.aether.plugin.consent.ConsentDialog;
import com.dordenix.aether.plugin.consent.ConsentPrefs;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.mediation.admob.AdmobMediationProvider;
import com.dordenix.aether.plugin.mediation.ironsrc.IronsrcMediationProvider;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The admob and ironsrc providers on their SDK stand-ins, and AetherBannerAd. */
@RunWith(RobolectricTestRunner.class)
public class AdProvidersTest {
    private SdkHarness h;

    @After
    public void tearDown() throws Exception {
        if (h != null) h.close();
    }

    /** Records mediation callbacks as "event placement [code msg | reward]"; availability is left out. */
    static class Events implements MediationService.Listener {
        /**
         * Synchronized, since tests poll it through waitFor while callbacks may be added on
         * another thread.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        boolean has(String e) { return list.contains(e); }

        List<String> of(String placement) {
            List<String> out = new ArrayList<>();
            // Field 1 of every entry is the placement, because each format puts the event word
            // first and the placement second; init failures use "-".
            for (String e : list) if (e.split(" ")[1].equals(placement)) out.add(e);
            return out;
        }

        /**
         * Failures record the error code and then its message, e.g. "failStart n 6 Unsupported ad
         * type".
         */
        private void fail(String what, String p, MediationError e) { list.add(what + " " + p + " " + e.getErrCode() + " " + e.getMsg()); }

        @Override public void didChangeAvailability(Object s, String p, JSONObject c, Boolean a) {}
        @Override public void didClick(Object s, String p, JSONObject c) { list.add("click " + p); }
        @Override public void didConfirmReward(Object s, String p, JSONObject c, List<RewardItem> r) {
            list.add("reward " + p + " " + r.get(0).getRewardType() + " " + r.get(0).getRewardQty());
        }
        @Override public void didFailReward(Object s, String p, MediationError e) { fail("failReward", p, e); }
        @Override public void didFailToInit(Object s, MediationError e) { fail("failInit", "-", e); }
        @Override public void didFailToPreload(Object s, String p, MediationError e) { fail("failPreload", p, e); }
        @Override public void didFailToStart(Object s, String p, MediationError e) { fail("failStart", p, e); }
        @Override public void didPreload(Object s, String p, JSONObject c) { list.add("preload " + p); }
        @Override public void didStart(Object s, String p, JSONObject c) { list.add("start " + p); }
        @Override public void didStop(Object s, String p, JSONObject c) { list.add("stop " + p); }
    }

    /** Logs in against the backend and returns the mediation service with a recorder registered. */
    private MediationService mediation(Events ev) throws Exception {
        h = SdkHarness.start();
        h.login();
        MediationService m = (MediationService) SdkHarness.service(MediationService.ID);
        m.registerListener(ev);
        return m;
    }

    /** preloadEvent, startEvent and stopEvent of one placement, each awaited; the placement's events. */
    private static List<String> run(MediationService m, Events ev, String p, boolean starts) {
        m.preloadEvent(p, null);
        // Also stops waiting on any failure, so a failed preload ends at once instead of timing
        // out; the list in the label shows what arrived.
        waitFor("preload " + p + " " + ev.list, () -> ev.has("preload " + p) || ev.list.toString().contains("fail"));
        m.startEvent(p, null);
        // When starts is false, start and stop are sent without waiting, since no such events are
        // expected.
        if (starts) waitFor("start " + p + " " + ev.list, () -> ev.has("start " + p));
        m.stopEvent(p);
        if (starts) waitFor("stop " + p + " " + ev.list, () -> ev.has("stop " + p));
        return ev.of(p);
    }

    private static List<String> events(String p, String... kinds) {
        List<String> out = new ArrayList<>();
        // "%" stands for the placement, so events("x", "preload %") gives ["preload x"].
        for (String k : kinds) out.add(k.replace("%", p));
        return out;
    }

    private static boolean logged(String tag, String msg) {
        // The message must match exactly, not merely contain the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.equals(msg)) return true;
        return false;
    }

    @Test
    public void admobPlacementsPreloadStartAndStop() throws Exception {
        Events ev = new Events();
        MediationService m = mediation(ev);
        for (String p : new String[] {"admob_interstitial", "admob_video", "admob_banner"})
            assertEquals(events(p, "preload %", "start %", "stop %"), run(m, ev, p, true));
        // The rewarded placement adds a reward event, of type "reward" and quantity 1, between
        // start and stop.
        assertEquals(events("admob_rvideo", "preload %", "start %", "reward % reward 1", "stop %"), run(m, ev, "admob_rvideo", true));
    }

    @Test
    public void ironsrcPlacementsPreloadStartAndStop() throws Exception {
        Events ev = new Events();
        MediationService m = mediation(ev);
        for (String p : new String[] {"ironsrc_interstitial", "ironsrc_banner"})
            assertEquals(events(p, "preload %", "start %", "stop %"), run(m, ev, p, true));
        assertEquals(events("ironsrc_rvideo", "preload %", "start %", "reward % gems 2", "stop %"), run(m, ev, "ironsrc_rvideo", true));
        // The offerwall reports no start or stop to the provider: its show reaches the SDK only.
        assertEquals(events("ironsrc_crosspromo", "preload %"), run(m, ev, "ironsrc_crosspromo", false));
        // The offerwall's show is confirmed only by the "showOfferwall null" log entry.
        waitFor("offerwall shown", () -> logged("IronSource", "showOfferwall null"));
    }

    /** A provider of the bootstrapped SDK's kind, outside the service, reporting to ev. */
    private IronsrcMediationProvider ironsrc(Events ev) throws Exception {
        IronsrcMediationProvider p = new IronsrcMediationProvider();
        // Initialized on the harness's activity with a non-empty key, which init must accept.
        assertTrue(p.initWithData(h.activity, new JSONObject("{\"key\":\"k\"}")));
        p.setMediationListener(ev);
        return p;
    }

    @Test
    public void ironsrcSetsConsentOnlyOnceTargetedAdsAreAllowed() throws Exception {
        h = SdkHarness.start();
        // Emptied so that showConsentDialog below reaches only listeners registered by this test's
        // providers.
        ConsentDialog.listeners.clear();
        ConsentService consent = (ConsentService) SdkHarness.service(ConsentService.ID);
        consent.overrideIsEU(true);
        ironsrc(new Events());
        assertFalse("no answer yet", logged("IronSource", "consent=true"));

        // Stores an answer granting targeted ads and then replays it to listeners through
        // showConsentDialog.
        ConsentPrefs prefs = consent.getConsentPrefs();
        prefs.setGDPRDialogShown(true);
        prefs.setTargetedAdsAllowed(true);
        prefs.apply();
        consent.showConsentDialog(true);
        assertTrue("allowed by the user's answer", logged("IronSource", "consent=true"));

        // The log is cleared so the next check sees only what a fresh provider logs under a
        // refusal.
        ShadowLog.clear();
        prefs.setTargetedAdsAllowed(false);
        prefs.apply();
        ironsrc(new Events());
        assertFalse("refused", logged("IronSource", "consent=true"));
    }

    @Test
    public void ironsrcPreloadAndStartRules() throws Exception {
        h = SdkHarness.start();
        Events ev = new Events();
        IronsrcMediationProvider p = ironsrc(ev);
        JSONObject inter = new JSONObject("{\"adtype\":\"interstitial\",\"rewards\":[{\"type\":\"coins\",\"qty\":3}]}");
        p.preload("a", inter);
        // The second preload of "a" interrupts the first, which is reported as failure code 7.
        p.preload("a", inter);
        p.preload("b", new JSONObject("{\"adtype\":\"interstitial\"}"));
        p.preload("n", new JSONObject("{\"adtype\":\"native\"}"));
        waitFor("loaded " + ev.list, () -> ev.has("preload a") && ev.has("preload b"));
        p.start("n", null);
        p.start("a", null);
        // a's show used the one interstitial, so b's is no longer there.
        p.start("b", null);
        waitFor("a stops " + ev.list, () -> ev.has("stop a"));
        // The expected order: synchronous preload failures come first, then loads finish, then
        // start failures, and the shown ad's reward comes before its stop. Reward "coins 3" is
        // taken from the preload data's rewards array.
        assertEquals(Arrays.asList("failPreload a 7 Load interrupted by preload", "failPreload n 6 Unsupported ad type",
                "preload a", "preload b", "failStart n 6 Unsupported ad type",
                "failStart b 8 Ad no longer valid. Please preload again.", "start a", "reward a coins 3", "stop a"), ev.list);

        JSONObject banner = new JSONObject("{\"adtype\":\"banner\"}");
        p.preload("bn", banner);
        p.preload("bn", banner);                        // the first banner is destroyed, not left with the SDK
        assertTrue(logged("IronSource", "destroyBanner"));

        // Without a session there is no offerwall, and its start fails instead of leaving the caller waiting.
        Events none = new Events();
        IronsrcMediationProvider keyless = new IronsrcMediationProvider();
        // An empty key still initializes, but as the comment above says, there is no offerwall
        // session.
        assertTrue(keyless.initWithData(h.activity, new JSONObject("{\"key\":\"\"}")));
        keyless.setMediationListener(none);
        keyless.preload("cp", new JSONObject("{\"adtype\":\"crosspromo\"}"));
        keyless.start("cp", null);
        assertEquals(Arrays.asList("failStart cp 8 Ad no longer valid. Please preload again."), none.list);
    }

    /** An admob provider on a fresh activity, reporting to ev. */
    private static AdmobMediationProvider admob(Events ev) {
        AdmobMediationProvider p = new AdmobMediationProvider();
        // Every admob provider gets its own new activity; an empty config object is enough for
        // init to succeed.
        assertTrue(p.initWithData(Robolectric.buildActivity(Activity.class).setup().get(), new JSONObject()));
        p.setMediationListener(ev);
        return p;
    }

    @Test
    public void admobRejectsUnknownAdTypesAndUnloadedPlacements() throws Exception {
        Events ev = new Events();
        AdmobMediationProvider p = admob(ev);
        p.preload("n", new JSONObject("{\"adtype\":\"native\",\"adunit\":\"u\"}"));
        p.start("n", null);
        // The native preload is rejected with code 0, so nothing is kept for "n" and starting it
        // reports "placement not found".
        assertEquals(Arrays.asList("failPreload n 0 Unrecognized ad type", "failStart n 0 placement not found"), ev.list);
    }

    @Test
    public void admobBannerStopsUnstartedAndAfterItsOverlayCloses() throws Exception {
        Events ev = new Events();
        AdmobMediationProvider p = admob(ev);
        JSONObject banner = new JSONObject("{\"adtype\":\"banner\",\"adunit\":\"u\"}");
        p.preload("b", banner);
        // Stopping a banner that was preloaded but never shown must not prevent the next preload
        // and start.
        p.stop("b");                                    // never started
        p.preload("b", banner);
        p.start("b", null);
        shadowOf(getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The banner view's ad listener is read by reflection, so the test can report the ad's
        // overlay as closed.
        Field listenerField = AdView.class.getDeclaredField("listener");
        listenerField.setAccessible(true);
        ((AdListener) listenerField.get(popup.getContentView())).onAdClosed();     // back from the tapped banner's page
        p.stop("b");
        shadowOf(getMainLooper()).idle();
        // After the overlay closes, stop must still take the banner's popup down.
        assertFalse(popup.isShowing());
    }

    @Test
    public void bannerShowsAtItsPositionWithOrWithoutLightBoxHidesShowsAgainAndIsDestroyed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View ad = new View(activity);
        AetherBannerAd banner = new AetherBannerAd(activity);
        // The position "topLeft" must map to the window gravity TOP | LEFT.
        banner.setAdView(ad, "topLeft");
        banner.show();
        shadowOf(getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertSame(ad, popup.getContentView());
        // The ad's root view is the popup's window view, so its layout params carry the popup's
        // gravity.
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) ad.getRootView().getLayoutParams()).gravity);
        banner.setLightBox(true);
        // The light box is shown by giving the popup a background and removed by setting it back
        // to null.
        assertNotNull(popup.getBackground());
        banner.setLightBox(false);
        assertNull(popup.getBackground());
        banner.hide();
        shadowOf(getMainLooper()).idle();
        assertFalse(popup.isShowing());
        banner.show();
        shadowOf(getMainLooper()).idle();
        assertTrue(popup.isShowing());
        // After hide, showing again must leave the same ad view visible.
        assertEquals(View.VISIBLE, ad.getVisibility());
        banner.destroy();
        shadowOf(getMainLooper()).idle();
        assertFalse(popup.isShowing());
        // Destroy dismisses the popup and detaches the ad view, so it has no parent.
        assertNull(ad.getParent());
    }
}
