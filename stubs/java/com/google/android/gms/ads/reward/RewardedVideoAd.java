// Stand-in for AdMob's reward.RewardedVideoAd (older API): a load reports on the main looper (failed
// with code 1 without an ad unit); show() uses the loaded ad once and reports opened, rewarded (one
// "reward" item of this stand-in), then closed.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final boolean ok = adUnitId != null && !adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loaded = ok;
                if (listener == null) return;
                if (ok) listener.onRewardedVideoAdLoaded();
                else listener.onRewardedVideoAdFailedToLoad(1);
            }
        });
    }

    public void show() {
        if (!loaded) {
            Log.w("Ads", "The rewarded video has not loaded.");
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.onRewardedVideoAdOpened();
                listener.onRewarded(new RewardItem("reward", 1));
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
