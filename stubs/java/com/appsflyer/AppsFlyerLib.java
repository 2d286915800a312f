/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib, both API generations the kits call: events are
 * logged (tag "AppsFlyer"); with no AppsFlyer server a purchase cannot be validated, so validation
 * reports an error (to the callback in the newer API; logged in the older one, which has none).
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final String NO_SERVER = "no AppsFlyer server to validate with";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Older API: logs the event with its values. */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + (eventValues == null ? "" : " " + eventValues));
    }

    /** Older API: the purchase is not validated; the error is logged. */
    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
            String price, String currency, Map<String, String> additionalParameters) {
        Log.w(TAG, "purchase " + purchaseData + " (" + price + " " + currency + ") not validated: " + NO_SERVER);
    }

    /** Newer API: the callback hears a validation error. */
    public void validateAndLogInAppPurchase(AFPurchaseDetails purchaseDetails, Map<String, String> additionalParameters,
            AppsFlyerInAppPurchaseValidationCallback callback) {
        Log.w(TAG, "purchase " + purchaseDetails.productId + " (" + purchaseDetails.purchaseToken + ") not validated: " + NO_SERVER);
        Map<String, Object> error = new HashMap<>();
        error.put("error_message", NO_SERVER);
        if (callback != null) callback.onInAppPurchaseValidationError(error);
    }
}
