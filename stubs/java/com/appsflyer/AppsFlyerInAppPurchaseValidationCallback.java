/*
 * Stand-in for AppsFlyer's AppsFlyerInAppPurchaseValidationCallback (newer validation API).
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerInAppPurchaseValidationCallback {

    void onInAppPurchaseValidationFinished(Map<String, Object> validateResult);

    void onInAppPurchaseValidationError(Map<String, Object> errorResult);
}
