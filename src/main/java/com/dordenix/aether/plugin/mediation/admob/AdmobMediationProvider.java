/*
 * Adapts the Mobile Ads SDK to the mediation provider contract. preload builds an AdmobPlacement
 * from the JSON config, starts loading the matching SDK object and stores the placement in
 * mAdRequests under its id; start looks that entry up and shows the ad, and stop tears banners
 * down. SDK callbacks become listener events, and they drop interstitial and rewarded entries once
 * those ads close and any entry whose load fails. initWithData must run first, because it captures
 * the Activity and the single rewarded-video object shared by every "rvideo" placement; rewarded
 * callbacks find their placement through mLastRewardedVideo, set by start, and mLastPlacement, set
 * when the video opens.
 */
package com.dordenix.aether.plugin.mediation.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@AetherPlugin(id = "admob", type = AetherPluginType.ServicePlugin, svc = "mediation")
public class AdmobMediationProvider extends MediationProviderBase implements RewardedVideoAdListener {

    /**
     * May be null; every callback checks it before reporting, so events raised before
     * setMediationListener are dropped.
     */
    private MediationService.Listener mListener = null;
    /**
     * Set by initWithData; preload and start call get() on it to build ad views and banner
     * wrappers.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Placements keyed by placement id. An entry lives from preload until its ad closes, its load
     * fails or, for banners, stop runs; a second preload with the same id replaces the entry.
     */
    private HashMap<String, AdmobPlacement> mAdRequests = new HashMap<String, AdmobPlacement>();

    /**
     * One SDK rewarded-video object used by all "rvideo" placements, with this class as its
     * listener, so a single load serves every such placement.
     */
    private RewardedVideoAd mRewardedVideo = null;
    /**
     * Placement id last shown by start for a rewarded video; the opened and closed callbacks look
     * the entry up under this id.
     */
    private String mLastRewardedVideo = "";
    /**
     * Set when the rewarded video opens and cleared after one reward is reported, so onRewarded
     * reports at most once per opening.
     */
    private AdmobPlacement mLastPlacement = null;


    /**
     * Wraps one placement's JSON config and holds whichever SDK object its ad type needs, filled
     * in by preload and start.
     */
    private class AdmobPlacement extends ProviderSchema {
        public InterstitialAd interstitialAd = null;
        public AdView bannerView = null;
        public AetherBannerAd aetherBanner = null;

        /**
         * Falls back to "bottom" when the config has no "pos"; start passes the value to the
         * banner wrapper.
         */
        public String getPosition() { return mConfig.optString("pos", "bottom"); }
        public String getAdType() { return mConfig.optString("adtype", null); }
        public String getAdUnitId() { return mConfig.optString("adunit", null); }

        /**
         * preload does not catch this exception, so a config without "adunit" or "adtype" makes
         * preload itself throw and nothing is stored.
         */
        public AdmobPlacement(JSONObject config) {
            super(config);
            if (!config.has("adunit") || !config.has("adtype")) {
                throw new IllegalArgumentException("Malformed Admob placement");
            }
        }
    }

    private boolean ready = false;
    public boolean isReady() { return ready; }

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException;
     * otherwise the method always returns true and marks the provider ready.
     */
    public boolean initWithData(Context context, JSONObject config) {
        mActivity = new WeakReference<Activity>((Activity)context);

        mRewardedVideo = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideo.setRewardedVideoAdListener(this);

        ready = true;
        return true;
    }

    public void setMediationListener(MediationService.Listener listener) {
        mListener = listener;
    }

    // region Preloading

    public void preload(final String placementId, final JSONObject config) {
        final AdmobPlacement placement = new AdmobPlacement(config);

        // "interstitial" and "video" share the interstitial path; the constructor guarantees
        // "adtype" exists before this switch runs.
        switch (placement.getAdType()) {
            case "interstitial":
            case "video": {
                // Each listener method forwards its SDK event; close and load failure also remove
                // the entry, so a later start reports "placement not found" until the placement is
                // preloaded again.
                InterstitialAd interstitialAd = new InterstitialAd(mActivity.get());
                interstitialAd.setAdListener(new AdListener() {
                    public void onAdClicked() {
                        super.onAdClicked();
                        if (mListener != null) { mListener.didClick(AdmobMediationProvider.this, placementId, config); }
                    }

                    public void onAdClosed() {
                        super.onAdClosed();
                        if (mListener != null) { mListener.didStop(AdmobMediationProvider.this, placementId, config); }
                        mAdRequests.remove(placementId);
                    }

                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        if (mListener != null) {
                            mListener.didFailToPreload(AdmobMediationProvider.this, placementId, new MediationError(0, errorCode, "", ""));
                        }
                        mAdRequests.remove(placementId);
                    }

                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (mListener != null) { mListener.didPreload(AdmobMediationProvider.this, placementId, config); }
                    }

                    public void onAdOpened() {
                        super.onAdOpened();
                        if (mListener != null) { mListener.didStart(AdmobMediationProvider.this, placementId, config); }
                    }
                });

                interstitialAd.setAdUnitId(placement.getAdUnitId());

                AdRequest request = new AdRequest.Builder().build();
                // Loading is asynchronous; the entry is stored below before any callback fires, so
                // start can find it but may still see isLoaded() return false.
                interstitialAd.loadAd(request);

                placement.interstitialAd = interstitialAd;
                mAdRequests.put(placementId, placement);
                break;
            }
            case "banner": {
                // The view is created and sized here, while its listener and load request are
                // applied on the UI thread below.
                final AdView adView = new AdView(mActivity.get());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(placement.getAdUnitId());

                final AdListener adListener = new AdListener() {
                    public void onAdClicked() {
                        super.onAdClicked();
                        if (mListener != null) { mListener.didClick(AdmobMediationProvider.this, placementId, config); }
                    }

                    public void onAdClosed() {
                        super.onAdClosed();
                        // The banner stays on screen after its overlay closes, so its entry stays
                        // for stop() to destroy it.
                        if (mListener != null) { mListener.didStop(AdmobMediationProvider.this, placementId, config); }
                    }

                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        if (mListener != null) {
                            mListener.didFailToPreload(AdmobMediationProvider.this, placementId, new MediationError(0, errorCode, "", ""));
                        }
                        mAdRequests.remove(placementId);
                    }

                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (mListener != null) { mListener.didPreload(AdmobMediationProvider.this, placementId, config); }
                    }

                    public void onAdOpened() {
                        super.onAdOpened();
                        if (mListener != null) { mListener.didStart(AdmobMediationProvider.this, placementId, config); }
                    }
                };

                mActivity.get().runOnUiThread(new Runnable() {
                    public void run() {
                        adView.setAdListener(adListener);

                        AdRequest request = new AdRequest.Builder().build();
                        adView.loadAd(request);
                    }
                });

                placement.bannerView = adView;
                // Stored right away, before the queued Runnable has loaded the banner.
                mAdRequests.put(placementId, placement);
                break;
            }
            case "rvideo": {
                // Stored before the load check so the shared load callbacks, which walk every
                // "rvideo" entry, also cover this one; for example, with placements A and B both
                // preloaded before loading finishes, one load success reports didPreload for both.
                mAdRequests.put(placementId, placement);

                // The rewarded video instance is shared: report it if already loaded, otherwise load it
                if (mRewardedVideo.isLoaded()) {
                    if (mListener != null) { mListener.didPreload(this, placementId, config); }
                } else {
                    mRewardedVideo.loadAd(placement.getAdUnitId(), new AdRequest.Builder().build());
                }

                break;
            }
            default:
                // Unknown types are reported as failures and never stored, so start and stop only
                // ever see the handled types.
                if (mListener != null) { mListener.didFailToPreload(this, placementId, new MediationError(0, 0, "", "Unrecognized ad type")); }
        }
    }

    // endregion

    public void start(String placementId, JSONObject config) {
        AdmobPlacement placement = mAdRequests.get(placementId);
        if (placement ==  null) {
            // Placement must have been preloaded first
            if (mListener != null) { mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "placement not found")); }
            return;
        }

        // No default case is needed here, since preload stores only the handled types.
        switch (placement.getAdType()) {
            case "interstitial":
            case "video": {
                InterstitialAd interstitialAd = placement.interstitialAd;
                if (interstitialAd == null) {
                    if (mListener != null) { mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "InterstitialAd object not found.")); }
                    return;
                }
                // isLoaded() is false while the request is still pending or after it failed.
                if (!interstitialAd.isLoaded()) {
                    if (mListener != null) { mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "Interstitial not loaded yet.")); }
                    return;
                }

                interstitialAd.show();
                break;
            }
            case "banner": {
                // A new wrapper is built around the preloaded AdView on each start, and didStart
                // is reported at once rather than from an SDK callback.
                placement.aetherBanner = new AetherBannerAd(mActivity.get());
                placement.aetherBanner.setAdView(placement.bannerView, placement.getPosition());
                placement.aetherBanner.show();

                if (mListener != null) { mListener.didStart(this, placementId, placement.getConfig()); }
                break;
            }
            case "rvideo": {
                if (mRewardedVideo.isLoaded()) {
                    // Recorded before show() so the opened, rewarded and closed callbacks report
                    // under this placement id.
                    mLastRewardedVideo = placementId;
                    mRewardedVideo.show();
                } else {
                    if (mListener != null) { mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "Rewarded video expired.")); }
                }
                break;
            }
        }
    }

    public void stop(String placementId) {
        AdmobPlacement placement = mAdRequests.get(placementId);
        if (placement ==  null) return;

        // Interstitial and rewarded entries are left in place; their close callbacks remove them.
        switch (placement.getAdType()) {
            case "interstitial":
            case "video": {
                // Not applicable
                break;
            }
            case "banner": {
                // Destroys the banner wrapper, if it was started, and removes the entry, so the
                // banner needs a new preload.
                if (placement.aetherBanner != null) placement.aetherBanner.destroy();
                if (mListener != null) { mListener.didStop(this, placementId, placement.getConfig()); }
                mAdRequests.remove(placementId);
                break;
            }
            case "rvideo": {
                break;
            }
        }
    }

    // region Rewarded Video Callbacks

    public void onRewarded(RewardItem rewardItem) {
        // Reward is reported only when the video opened for a stored placement; the SDK reward
        // becomes a one-item list of the mediation RewardItem type.
        if (mLastPlacement != null && mListener != null) {
            ArrayList<com.dordenix.aether.plugin.mediation.RewardItem> rewards = new ArrayList<com.dordenix.aether.plugin.mediation.RewardItem>();
            rewards.add(new com.dordenix.aether.plugin.mediation.RewardItem(rewardItem.getType(), rewardItem.getAmount()));
            mListener.didConfirmReward(this, mLastRewardedVideo, mLastPlacement.getConfig(), rewards);
            mLastPlacement = null;
        }
    }

    public void onRewardedVideoAdLeftApplication() {}

    public void onRewardedVideoAdClosed() {
        // The entry is removed even when no placement was found, ending the rewarded cycle for
        // that id.
        AdmobPlacement placement = mAdRequests.get(mLastRewardedVideo);
        if (placement != null) {
            if (mListener != null) { mListener.didStop(this, mLastRewardedVideo, placement.getConfig()); }
        }
        mAdRequests.remove(mLastRewardedVideo);
    }

    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // An explicit iterator lets it.remove() drop entries during the walk without
        // ConcurrentModificationException; every "rvideo" placement fails together because they
        // share one load.
        Iterator<Map.Entry<String, AdmobPlacement>> it = mAdRequests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AdmobPlacement> pair = it.next();
            if ("rvideo".equals(pair.getValue().getAdType())) {
                if (mListener != null) { mListener.didFailToPreload(this, pair.getKey(), new MediationError(0, errorCode, "", "")); }
                it.remove();
            }
        }
    }

    public void onRewardedVideoAdLoaded() {
        // Reports didPreload for every stored "rvideo" entry, including ones already reported when
        // preload found the video loaded.
        for (Map.Entry<String, AdmobPlacement> pair : mAdRequests.entrySet()) {
            if ("rvideo".equals(pair.getValue().getAdType())) {
                if (mListener != null) { mListener.didPreload(this, pair.getKey(),pair.getValue().getConfig()); }
            }
        }
    }

    /**
     * Looks up the entry recorded by start; a null result also clears mLastPlacement, so no reward
     * is reported for this opening.
     */
    public void onRewardedVideoAdOpened() {
        AdmobPlacement placement = mAdRequests.get(mLastRewardedVideo);
        mLastPlacement = placement;
        if (placement != null) {
            if (mListener != null) { mListener.didStart(this, mLastRewardedVideo, placement.getConfig()); }
        }
    }

    /**
     * Completion adds no event; the reward is reported only through onRewarded.
     */
    public void onRewardedVideoCompleted() {}

    public void onRewardedVideoStarted() {}

    // endregion
}
