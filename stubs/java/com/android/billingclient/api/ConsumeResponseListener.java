/*
 * Stand-in for Play Billing's ConsumeResponseListener (the named API used by Kits.DCStoreKit).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
