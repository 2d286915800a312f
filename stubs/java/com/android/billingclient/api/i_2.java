/*
 * Stand-in for Play Billing's ConsumeResponseListener (i_2), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

public interface i_2 {

    void a(g_2 billingResult, String purchaseToken);
}
