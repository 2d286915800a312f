/*
 * Stand-in for Play Billing's SkuDetailsResponseListener (l), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

import java.util.List;

public interface l {

    void a(g_2 billingResult, List<SkuDetails> skuDetailsList);
}
