/*
 * Connects this program's MediationService contract to calls on class y and to the callback
 * interfaces k, t and c.g.c.w0.a_2. initWithData sets things up from a JSON config and from the
 * consent and auth services. preload and start then drive one AdRequest per placement, and three
 * inner listener classes turn incoming callbacks back into MediationService.Listener events. All
 * of them share adRequests, whose entries move through Idle, Loading, Loaded and Showing. The
 * callbacks do not match requests by placement name, so each listener scans adRequests for entries
 * of its own ad type in a given state and acts on every match.
 */
package com.dordenix.aether.plugin.mediation.ironsrc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import c.g.c.s;
import c.g.c.t0.a_2;
import c.g.c.u0.b_2;
import c.g.c.v0.l;
import c.g.c.w0.k;
import c.g.c.w0.t;
import c.g.c.y;
import c.g.c.z;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.consent.ConsentPrefs;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Registered as the "ironsrc" service plugin of the "mediation" service. Its state is adRequests
 * plus the activity, ready flag and listener set during initialization.
 */
@AetherPlugin(id = IronsrcMediationProvider.ID, svc = "mediation", type = AetherPluginType.ServicePlugin)
public class IronsrcMediationProvider extends MediationProviderBase {

    public static final String ID = "ironsrc";
    /**
     * Request lifecycle. preload sets Loaded or Loading, start sets Showing, and callbacks move
     * Loading to Loaded or remove entries when they close or fail.
     */
    private enum AdState {  Idle, Loading, Loaded, Showing }

    // Construct & Init

    private WeakReference<Activity> activity;
    /**
     * Becomes true only when initWithData gets as far as y.c. Every early return or exception
     * leaves it false.
     */
    private boolean ready = false;

    /**
     * Keyed by placement name, with at most one request per placement. A new preload replaces the
     * old value. Callback handlers remove entries through their iterators while scanning, and a
     * ConcurrentHashMap permits that.
     */
    public ConcurrentHashMap<String, AdRequest> adRequests = new ConcurrentHashMap<String, AdRequest>();

    /**
     * ctx must be an Activity, because the cast here and again before y.c and a_2.h throws
     * otherwise. The activity is held weakly, so banner creation and the lifecycle checks see null
     * once it is collected. Calls on y run in a fixed order: the interstitial listener, consent,
     * the rewarded listener, the log callback, the auth user id, and y.c with the app key last.
     */
    @Override
    public boolean initWithData(Context ctx, JSONObject config)
    {
        activity = new WeakReference<Activity>((Activity)ctx);
        // Throws IllegalArgumentException when config has no "key", before any listener is
        // registered.
        InitConfig cfg = new InitConfig(config);

        y.n(new InterstitialListener(this));
        try {
            // A missing consent service is swallowed and setup continues. A missing auth service
            // below aborts setup instead.
            final ConsentService consent = (ConsentService)AetherSDK.getService("consent");
            final ConsentPrefs prefs = consent.getConsentPrefs();
            // y.m(true) is passed only when the dialog was shown and targeted ads are allowed. If
            // the dialog was shown and targeted ads are refused, nothing is passed and no listener
            // is registered.
            if (prefs.getGDPRDialogShown() && prefs.getTargetedAdsAllowed())
                y.m(true);
            else if (!prefs.getGDPRDialogShown()) {
                // Before the dialog has been shown, a listener defers the same decision until
                // consent prefs arrive. It always returns false.
                consent.registerConsentListener(new ConsentService.ConsentListener() {
                    @Override
                    public boolean onConsent(ConsentPrefs consentPrefs) {
                        if (consentPrefs.getGDPRDialogShown() && consentPrefs.getTargetedAdsAllowed())
                            y.m(true);
                        return false;
                    }
                });
            }
        } catch (ServiceNotFoundException ignore) {
        }
        // Kept in a field so that start can call onRewardedVideoAdOpened on the same instance that
        // y.p received.
        rvideoDelegate = new RewardedVideoListener(this);
        y.p(rvideoDelegate);
        // Routes every message passed to the callback to Log.v under one fixed tag, whatever its
        // category and tag arguments.
        y.o(new c.g.c.u0.e_2() {
            @Override
            public void a(c.g.c.u0.c_2.a_2 category, String message, int tag) {
                Log.v("IRONSRC", message);
            }});
        // a_2.h runs only when the config sets "validate" to true; it defaults to false.
        if (cfg.validateIntegration()) {
            a_2.h((Activity) ctx);
        }
        // The auth service must exist. A user id is passed to y.q only when both an account and
        // its UID are non-null.
        try {
            AuthService auth = (AuthService) AetherSDK.getService("auth");
            AetherAccount account = auth.getAccount();
            if (account != null) {
                String uid = account.getUID();
                if (uid != null)
                    y.q(uid);
            }
        } catch (ServiceNotFoundException e) {
            // Returns false without reaching y.c, although the listeners above are already
            // registered.
            e.printStackTrace();
            ready = false;
            return false;
        }
        y.c((Activity) ctx, cfg.appKey());
        ready = true;
        return true;
    }

    @Override
    public boolean isReady()
    {
        return ready;
    }

    /**
     * Gives the inner listener classes access to the private listener field. It may return null,
     * so every caller checks before dispatching.
     */
    public MediationService.Listener getMediationListener()
    {
        return listener;
    }

    // Ad Mgmt

    @Override
    public void preload(String placement, JSONObject extra)
    {
        // Preloading a placement that is still Loading reports code 7 for the old request and
        // replaces it. Requests that are Loaded or Showing are overwritten without a callback.
        // An earlier banner is destroyed first.
        AdRequest existing = adRequests.get(placement);
        // A banner from an earlier preload of this placement has its view destroyed and is passed
        // to y.b, whatever that request's state.
        if (existing != null && existing.bannerListener != null) {
            existing.bannerListener.bannerAd.destroy();
            y.b(existing.bannerListener.banner);
        }
        if (existing != null && existing.state == AdState.Loading) {
            if (listener != null)
                listener.didFailToPreload(this, placement, new MediationError(0, 7L, null, "Load interrupted by preload"));
            // The Loading entry is removed before the new AdRequest is built. If that constructor
            // throws for a missing "adtype", the placement is left with no request at all.
            adRequests.remove(placement);
        }
        // The request is stored before any branch runs, so even an unsupported type stays in the
        // map in the Idle state. A later start then reports code 6 for it.
        AdRequest request = new AdRequest(extra);
        adRequests.put(placement, request);
        switch (request.adType()) {
            case "interstitial":
                // If y.e() is already true, preload completes at once and announces availability.
                // Otherwise y.j() is called and InterstitialListener.b later moves the request to
                // Loaded.
                if (y.e()) {
                    request.state = AdState.Loaded;
                    if (listener != null) {
                        listener.didPreload(this, placement, extra);
                        listener.didChangeAvailability(this, placement, extra, true);
                    }
                }
                else {
                    request.state = AdState.Loading;
                    y.j();
                }
                break;
            case "rvideo":
                // Unlike interstitials, no load call is made here. A Loading rewarded request
                // waits until RewardedVideoListener.h(true).
                if (y.g()) {
                    request.state = AdState.Loaded;
                    if (listener != null)
                        listener.didPreload(this, placement, extra);
                }
                else {
                    request.state = AdState.Loading;
                }
                break;
            case "crosspromo":
                // A crosspromo request left Loading is not touched by any listener in this class.
                // Such a request only becomes Loaded through a later preload that finds y.f()
                // true.
                if (y.f()) {
                    request.state = AdState.Loaded;
                    if (listener != null)
                        listener.didPreload(this, placement, extra);
                }
                else {
                    request.state = AdState.Loading;
                }
                break;
            case "banner":
                // The banner object comes from y.a for the stored activity and the size chosen by
                // bannerSize. It is wired to its own BannerListener, and bannerAd is set full
                // width at the "pos" position, which defaults to "bottom". Loading starts through
                // y.i when an "adunit" is configured, and through y.h otherwise.
                request.state = AdState.Loading;
                String adUnit = request.adUnit();
                BannerListener bannerListener = new BannerListener(this);
                bannerListener.banner = y.a(activity.get(), request.bannerSize());
                bannerListener.banner.setBannerListener(bannerListener);
                request.bannerListener = bannerListener;
                request.bannerListener.bannerAd.setFullWidth(true);
                request.bannerListener.bannerAd.setAdView(bannerListener.banner, request.position());
                if (adUnit != null)
                    y.i(bannerListener.banner, adUnit);
                else
                    y.h(bannerListener.banner);
                break;
            default:
                if (listener != null)
                    listener.didFailToPreload(this, placement, new MediationError(0, 6L, null, "Unsupported ad type"));
        }
    }

    /**
     * Extra is merged into the stored config before the type is read, so it applies to this show
     * and to any callbacks that report getConfig. Availability is checked again live through y.e,
     * y.f or y.g rather than trusted from the saved state. If the ad is gone, code 8 is reported
     * and the entry is left in place.
     */
    @Override
    public void start(String placement, JSONObject extra)
    {
        AdRequest request = adRequests.get(placement);
        if (request != null) {
            request.mergeExtra(extra);
            switch (request.adType()) {
                case "interstitial":
                    if (y.e()) {
                        request.state = AdState.Showing;
                        String adUnit = request.adUnit();
                        if (adUnit != null)
                            y.s(adUnit);
                        else
                            y.r();
                    }
                    else if (listener != null)
                        listener.didFailToStart(this, placement, new MediationError(0, 8L, null, "Ad no longer valid. Please preload again."));
                    break;
                case "rvideo":
                    if (y.g()) {
                        request.state = AdState.Showing;
                        String adUnit = request.adUnit();
                        if (adUnit != null)
                            y.w(adUnit);
                        else
                            y.v();
                        // Called directly so that didStart fires and pendingEntry is set as soon
                        // as the show is requested. The guard in onRewardedVideoAdOpened keeps a
                        // later call for the same entry from reporting didStart twice.
                        rvideoDelegate.onRewardedVideoAdOpened();
                    }
                    else if (listener != null)
                        listener.didFailToStart(this, placement, new MediationError(0, 8L, null, "Ad no longer valid. Please preload again."));
                    break;
                case "crosspromo":
                    if (y.f()) {
                        request.state = AdState.Showing;
                        String adUnit = request.adUnit();
                        if (adUnit != null)
                            y.u(adUnit);
                        else
                            y.t();
                    }
                    else if (listener != null)
                        listener.didFailToStart(this, placement, new MediationError(0, 8L, null, "Ad no longer valid. Please preload again."));
                    break;
                case "banner":
                    // A banner is shown and reported as started immediately, without checking its
                    // state. This relies on preload having set bannerListener.
                    request.bannerListener.bannerAd.show();
                    if (listener != null)
                        listener.didStart(this, placement, request.getConfig());
                    break;
                default:
                    if (listener != null)
                        listener.didFailToStart(this, placement, new MediationError(0, 6L, null, "Unsupported ad type"));
            }
        }
        else if (listener != null)
            listener.didFailToStart(this, placement, new MediationError(0, 7L, null, "Loading previously interrupted"));
    }

    /**
     * Only banners react. Their view is destroyed and passed to y.b, then didStop is reported, but
     * the entry stays in adRequests. For any other type, and for an unknown placement, this does
     * nothing.
     */
    @Override
    public void stop(String placement)
    {
        AdRequest request = adRequests.get(placement);
        if (request != null) {
            if (request.adType().equals("banner")) {
                request.bannerListener.bannerAd.destroy();
                y.b(request.bannerListener.banner);
                if (listener != null)
                    listener.didStop(this, placement, request.getConfig());
            }
        }
    }
    /**
     * May be null; every dispatch in this class checks it first.
     */
    private MediationService.Listener listener;
    private RewardedVideoListener rvideoDelegate;
    @Override
    public void setMediationListener(MediationService.Listener listener)
    {
        this.listener = listener;
    }
    // Listeners

    private class InterstitialListener implements k {
        private IronsrcMediationProvider provider;
        /**
         * Set by i() to the entry that started showing. f() uses it to confirm the configured
         * rewards for that entry.
         */
        private Map.Entry<String, AdRequest> pendingEntry = null;

        public InterstitialListener(IronsrcMediationProvider provider)
        {
            this.provider = provider;
        }

        /**
         * For each Showing interstitial, f() first confirms configured rewards if it is the
         * pending entry and the list is non-empty, then reports didStop and removes it. If any
         * Loaded interstitial remains, availability true is re-announced for all of them when
         * y.e() holds. Otherwise y.j() is called to load again. For example, placements A
         * (Showing) and B (Loaded) end with A removed and B either re-announced or reloaded.
         */
        @Override
        public void f() {
            boolean peekAvail = false;
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("interstitial"))
                    continue;
                if (entry.getValue().state == AdState.Showing) {
                    if (entry.equals(pendingEntry)) {
                        List<RewardItem> rewards = pendingEntry.getValue().getRewards();
                        if (rewards.size() > 0) {
                            if (provider.getMediationListener() != null)
                                provider.getMediationListener().didConfirmReward(provider, entry.getKey(), entry.getValue().getConfig(), rewards);
                            // pendingEntry is cleared only after a confirmation, so with an empty
                            // reward list it stays set until i() replaces it.
                            pendingEntry = null;
                        }
                    }
                    if (provider.getMediationListener() != null)
                        provider.getMediationListener().didStop(provider, entry.getKey(), entry.getValue().getConfig());
                    it.remove();
                }
                if (entry.getValue().state == AdState.Loaded)
                    peekAvail = true;
            }
            if (peekAvail) {
                if (y.e()) {
                    it = provider.adRequests.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, AdRequest> entry = it.next();
                        if (!entry.getValue().adType().equals("interstitial"))
                            continue;
                        if (entry.getValue().state == AdState.Loaded && provider.getMediationListener() != null)
                            provider.getMediationListener().didChangeAvailability(provider, entry.getKey(), entry.getValue().getConfig(), true);
                    }
                }
                else
                    y.j();
            }
        }

        /**
         * Every Loading interstitial becomes Loaded with didPreload. Then every Loaded one,
         * including any already Loaded before, gets availability true, so listeners may see that
         * event repeated.
         */
        @Override
        public void b() {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("interstitial"))
                    continue;
                if (entry.getValue().state == AdState.Loading) {
                    entry.getValue().state = AdState.Loaded;
                    if (provider.getMediationListener() != null)
                        provider.getMediationListener().didPreload(provider, entry.getKey(), entry.getValue().getConfig());
                }
                if (entry.getValue().state == AdState.Loaded && provider.getMediationListener() != null)
                    provider.getMediationListener().didChangeAvailability(provider, entry.getKey(), entry.getValue().getConfig(), true);
            }
        }

        /**
         * Each Loading interstitial is reported as failed and dropped. error.a() and error.b()
         * fill the code and message slots that preload fills with its own values.
         */
        @Override
        public void a(b_2 error) {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("interstitial"))
                    continue;
                if (entry.getValue().state == AdState.Loading) {
                    if (provider.getMediationListener() != null)
                        provider.getMediationListener().didFailToPreload(provider, entry.getKey(), new MediationError(0, error.a(), null, error.b()));
                    it.remove();
                }
            }
        }

        /**
         * Every Showing interstitial is reported as failed to start and removed, so a later start
         * for that placement reports code 7.
         */
        @Override
        public void e(b_2 error) {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("interstitial"))
                    continue;
                if (entry.getValue().state == AdState.Showing) {
                    if (provider.getMediationListener() != null)
                        provider.getMediationListener().didFailToStart(provider, entry.getKey(), new MediationError(0, error.a(), null, error.b()));
                    it.remove();
                }
            }
        }

        @Override public void g() {}

        /**
         * Reports a click for every interstitial currently Showing.
         */
        @Override public void onInterstitialAdClicked() {

            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("interstitial"))
                    continue;
                if (entry.getValue().state == AdState.Showing) {
                    if (provider.getMediationListener() != null)
                        provider.getMediationListener().didClick(provider, entry.getKey(), entry.getValue().getConfig());
                }
            }
        }

        /**
         * Every Showing entry reports didStart. If several are Showing, pendingEntry ends as the
         * last one iterated. Loaded entries are told they are no longer available.
         */
        @Override
        public void i() {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("interstitial"))
                    continue;
                if (entry.getValue().state == AdState.Showing) {
                    pendingEntry = entry;
                    if (provider.getMediationListener() != null)
                        provider.getMediationListener().didStart(provider, entry.getKey(), entry.getValue().getConfig());
                }
                if (entry.getValue().state == AdState.Loaded && provider.getMediationListener() != null)
                    provider.getMediationListener().didChangeAvailability(provider, entry.getKey(), entry.getValue().getConfig(), false);
            }
        }
    }
    /**
     * Handles rewarded callbacks for "rvideo" entries. It tracks the entry being shown in
     * pendingEntry so that reward callbacks can confirm it.
     */
    private class RewardedVideoListener implements t {
        private IronsrcMediationProvider provider;
        /**
         * Set when a Showing entry first reports didStart, and cleared when a reward is confirmed.
         * Closing does not clear it.
         */
        private Map.Entry<String, AdRequest> pendingEntry = null;
        public RewardedVideoListener(IronsrcMediationProvider provider)
        {
            this.provider = provider;
        }

        @Override
        public void j() {
        }

        /**
         * Only a true status promotes Loading requests. Every Loaded request receives the status
         * as is. For example, with status false a Loaded entry is told it is unavailable, while a
         * Loading entry stays Loading and hears nothing.
         */
        @Override
        public void h(boolean status) {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("rvideo"))
                    continue;
                if (entry.getValue().state == AdState.Loading && status) {
                    entry.getValue().state = AdState.Loaded;
                    if (provider.getMediationListener() != null)
                        provider.getMediationListener().didPreload(provider, entry.getKey(), entry.getValue().getConfig());
                }
                if (entry.getValue().state == AdState.Loaded && provider.getMediationListener() != null)
                    provider.getMediationListener().didChangeAvailability(provider, entry.getKey(), entry.getValue().getConfig(), status);
            }
        }

        /**
         * Every Showing rewarded entry is reported as failed to start and removed from adRequests.
         */
        @Override
        public void d(b_2 error) {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("rvideo"))
                    continue;
                if (entry.getValue().state == AdState.Showing) {
                    if (provider.getMediationListener() != null)
                        provider.getMediationListener().didFailToStart(provider, entry.getKey(), new MediationError(0, error.a(), null, error.b()));
                    it.remove();
                }
            }
        }

        /**
         * Rewards in the request config take precedence. If there are none, a single RewardItem is
         * built from placement.e() and placement.d(). Nothing happens, and pendingEntry is kept,
         * when no entry is pending or no listener is set.
         */
        @Override
        public void n(l placement) {
            if (pendingEntry != null && hasListener()) {
                List<RewardItem> rewards = pendingEntry.getValue().getRewards();
                if (rewards.size() > 0) {
                    listener().didConfirmReward(provider, pendingEntry.getKey(), pendingEntry.getValue().getConfig(), rewards);
                }
                else {
                    List<RewardItem> rwds = new ArrayList<>();
                    rwds.add(new RewardItem(placement.e(), placement.d()));
                    listener().didConfirmReward(provider, pendingEntry.getKey(), pendingEntry.getValue().getConfig(), rwds);
                }
                pendingEntry = null;
            }
        }

        private MediationService.Listener listener()
        {
            return provider.getMediationListener();
        }
        private boolean hasListener()
        {
            return provider.getMediationListener() != null;
        }


        /**
         * The equality check makes didStart fire once per show. This method runs directly from
         * start and may run again through the callback.
         */
        @Override
        public void onRewardedVideoAdOpened() {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("rvideo"))
                    continue;
                if (!entry.equals(pendingEntry) && entry.getValue().state == AdState.Showing) {
                    if (hasListener())
                        listener().didStart(provider, entry.getKey(), entry.getValue().getConfig());
                    pendingEntry = entry;
                }
            }
        }

        /**
         * Showing entries report didStop and are removed. pendingEntry still holds its entry, so a
         * reward callback arriving after close can still confirm it.
         */
        @Override
        public void onRewardedVideoAdClosed() {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("rvideo"))
                    continue;
                if (entry.getValue().state == AdState.Showing) {
                    if (hasListener())
                        listener().didStop(provider, entry.getKey(), entry.getValue().getConfig());
                    it.remove();
                }
            }
        }

        /**
         * Unlike n, c() confirms only rewards listed in the config. With an empty list nothing is
         * sent and pendingEntry stays set.
         */
        @Override
        public void c() {
            if (pendingEntry != null && hasListener()) {
                List<RewardItem> rewards = pendingEntry.getValue().getRewards();
                if (rewards.size() > 0) {
                    listener().didConfirmReward(provider, pendingEntry.getKey(), pendingEntry.getValue().getConfig(), rewards);
                    pendingEntry = null;
                }
            }
        }

        /**
         * Reports a click for every rewarded entry that is Showing. The placement argument is not
         * used.
         */
        @Override
        public void p(l placement) {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("rvideo"))
                    continue;
                if (entry.getValue().state == AdState.Showing) {
                    if (hasListener())
                        listener().didClick(provider, entry.getKey(), entry.getValue().getConfig());
                }
            }
        }
    }
    /**
     * One instance per banner preload. Because each listener holds its own banner, its callbacks
     * find their request by identity rather than by scanning state.
     */
    private class BannerListener implements c.g.c.w0.a_2 {
        public z banner;
        private IronsrcMediationProvider provider;
        public AetherBannerAd bannerAd = null;

        public BannerListener(IronsrcMediationProvider provider)
        {
            this.provider = provider;
            // Reads the provider activity when it is built, so the provider must be initialized
            // and the activity still alive.
            bannerAd = new AetherBannerAd(provider.activity.get());
        }

        /**
         * Returns the banner entry whose bannerListener is this instance. It returns null once the
         * entry has been replaced or removed.
         */
        private Map.Entry<String, AdRequest> findEntry()
        {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("banner"))
                    continue;
                if (entry.getValue().bannerListener == this)
                    return entry;
            }
            return null;
        }

        private MediationService.Listener listener()
        {
            return provider.getMediationListener();
        }
        private boolean hasListener()
        {
            return provider.getMediationListener() != null;
        }

        /**
         * Reports a preload failure for this listener's banner only, passes the banner to y.b, and
         * removes the entry.
         */
        @Override
        public void a(b_2 error) {
            Iterator<Map.Entry<String, AdRequest>> it = provider.adRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AdRequest> entry = it.next();
                if (!entry.getValue().adType().equals("banner"))
                    continue;
                if (entry.getValue().bannerListener == this) {
                    if (hasListener())
                        listener().didFailToPreload(provider, entry.getKey(), new MediationError(0, error.a(), null, error.b()));
                    y.b(banner);
                    it.remove();
                }
            }
        }

        @Override
        public void b() {
            findEntry();
        }

        /**
         * Marks this banner Loaded and reports didPreload. If the entry has already been replaced
         * or removed, the callback is ignored.
         */
        @Override
        public void f() {

            Map.Entry<String, AdRequest> entry = findEntry();
            if (entry != null) {
                entry.getValue().state = AdState.Loaded;
                if (hasListener())
                    listener().didPreload(provider, entry.getKey(), entry.getValue().getConfig());
            }
        }

        @Override
        public void c() {
        }

        @Override
        public void d() {
        }

        @Override
        public void e() {
        }
    }

    // Helpers

    private class AdRequest extends ProviderSchema {
        public AdState state;
        public BannerListener bannerListener;
        public AdRequest(JSONObject config)
        {
            super(config);
            // Requests without "adtype" are rejected here. preload stores only requests that pass
            // this check.
            if (!config.has("adtype"))
                throw new IllegalArgumentException("Invalid placement configuration");
            state = AdState.Idle;
        }

        public String position()
        {
            return getConfig().optString("pos", "bottom");
        }
        /**
         * Maps the "size" option, which defaults to "banner". Any unknown value falls through to
         * the same result as "banner".
         */
        public s bannerSize()
        {
            String size = getConfig().optString("size", "banner");
            switch (size) {
                case "large": return s.e;
                case "rect": return s.f;
                case "smart": return s.g;
                default:
                case "banner": return s.d;
            }
        }
        /**
         * Null when the key is absent. The constructor ensures "adtype" exists, so callers can
         * call equals and switch on the result.
         */
        public String adType()
        {
            return getConfig().optString("adtype", null);
        }
        /**
         * Null when "adunit" is missing. Callers then use the y method that takes no ad unit.
         */
        public String adUnit()
        {
            return getConfig().optString("adunit", null);
        }
    }

    private class InitConfig extends ProviderSchema {
        public InitConfig(JSONObject config)
        {
            super(config);
            // The "key" entry is required; appKey reads it back for y.c.
            if (!config.has("key"))
                throw new IllegalArgumentException("Invalid configuration detected.");
        }
        public String appKey()
        {
            return getConfig().optString("key", null);
        }
        public boolean validateIntegration()
        {
            return getConfig().optBoolean("validate", false);
        }
    }


    // Lifecycle callback handler

    private LifecycleHandler lifecycleHandler;

    /**
     * Builds a new handler on each call and keeps only the latest one in lifecycleHandler.
     */
    @Override
    public ActivityLifecycleListener getActivityLifecycleListener()
    {
        return lifecycleHandler = new LifecycleHandler();
    }

    private class LifecycleHandler extends ActivityLifecycleListener {
        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);
            // Events are forwarded only for the activity captured in initWithData, compared by
            // identity. The null check covers calls made before initialization.
            if (IronsrcMediationProvider.this.activity != null && activity == IronsrcMediationProvider.this.activity.get())
                y.k(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            if (IronsrcMediationProvider.this.activity != null && activity == IronsrcMediationProvider.this.activity.get())
                y.l(activity);
        }
    }
}
