/*
 * Stand-in for Play Billing's AcknowledgePurchaseResponseListener (b_2), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

public interface b_2 {

    void a(g_2 billingResult);
}
