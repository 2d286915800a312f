// Stand-in for IronSource's static facade under its shrunk name. c(activity, key) starts a session (no
// key: none starts) and tells the rewarded listener that a video is available. Loads and shows report
// on the main looper; without a session they fail through the error callbacks with code 1. Interstitial:
// e ready, j load, r/s show (opened, succeeded, closed; the ad is used up). Rewarded: g available, v/w
// show (opened, rewarded, closed). Offerwall: f available, t/u show. Banner: a create, h/i load, b
// destroy. m consent, q user id and k/l pause/resume are logged (logcat tag "IronSource" and o's listener).
package c.g.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import c.g.c.u0.b_2;
import c.g.c.u0.c_2;
import c.g.c.u0.e_2;
import c.g.c.v0.l;
import c.g.c.w0.k;
import c.g.c.w0.t;

public class y {
    private static k interstitialListener;
    private static t rewardedListener;
    private static e_2 logListener;
    private static String appKey;
    private static Boolean consent;
    private static String userId;
    private static boolean interstitialReady;

    private y() {}

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Each call is logged to logcat and handed on to the log listener.
    private static void log(String message) {
        Log.d("IronSource", message);
        if (logListener != null) logListener.a(c_2.a_2.API, message, 1);
    }

    private static b_2 notInitialized() {
        return new b_2(1, "IronSource is not initialized");
    }

    public static void c(Activity activity, String key) {
        interstitialReady = false;
        if (key == null || key.isEmpty()) {
            appKey = null;
            log("init failed: no app key");
            return;
        }
        appKey = key;
        log("init key=" + key + " userId=" + userId + " consent=" + consent);
        post(new Runnable() {
            public void run() {
                if (rewardedListener != null) rewardedListener.h(true);
            }
        });
    }

    public static void n(k listener) { interstitialListener = listener; }

    public static void p(t listener) { rewardedListener = listener; }

    public static void o(e_2 listener) { logListener = listener; }

    public static void m(boolean consented) {
        consent = consented;
        log("consent=" + consented);
    }

    public static void q(String id) {
        userId = id;
        log("userId=" + id);
    }

    // region Interstitial

    public static boolean e() { return appKey != null && interstitialReady; }

    public static void j() {
        final boolean ok = appKey != null;
        post(new Runnable() {
            public void run() {
                interstitialReady = ok;
                if (interstitialListener == null) return;
                if (ok) interstitialListener.b();
                else interstitialListener.a(notInitialized());
            }
        });
    }

    public static void r() { s(null); }

    public static void s(String placement) {
        final b_2 error = appKey == null ? notInitialized() : interstitialReady ? null : new b_2(2, "No ads to show");
        interstitialReady = false;
        log("showInterstitial " + placement);
        post(new Runnable() {
            public void run() {
                if (interstitialListener == null) return;
                if (error != null) {
                    interstitialListener.e(error);
                    return;
                }
                interstitialListener.i();
                interstitialListener.g();
                interstitialListener.f();
            }
        });
    }

    // endregion

    // region Rewarded video

    public static boolean g() { return appKey != null; }

    public static void v() { w(null); }

    public static void w(String placement) {
        final boolean ok = appKey != null;
        log("showRewardedVideo " + placement);
        post(new Runnable() {
            public void run() {
                if (rewardedListener == null) return;
                if (!ok) {
                    rewardedListener.d(notInitialized());
                    return;
                }
                rewardedListener.onRewardedVideoAdOpened();
                rewardedListener.n(new l("reward", 1));
                rewardedListener.onRewardedVideoAdClosed();
            }
        });
    }

    // endregion

    // region Offerwall

    public static boolean f() { return appKey != null; }

    public static void t() { u(null); }

    public static void u(String placement) {
        log(appKey != null ? "showOfferwall " + placement : "showOfferwall failed: not initialized");
    }

    // endregion

    // region Banner

    public static z a(Activity activity, s size) {
        return new z(activity, size);
    }

    public static void h(z banner) { i(banner, null); }

    public static void i(final z banner, String placement) {
        final boolean ok = appKey != null;
        log("loadBanner " + placement);
        post(new Runnable() {
            public void run() {
                if (banner.listener == null) return;
                if (ok) banner.listener.f();
                else banner.listener.a(notInitialized());
            }
        });
    }

    public static void b(z banner) {
        // A destroyed banner hears no more callbacks.
        banner.listener = null;
        log("destroyBanner");
    }

    // endregion

    public static void k(Activity activity) { log("onPause"); }

    public static void l(Activity activity) { log("onResume"); }
}
