/*
 * Stand-in for Play Billing's AcknowledgePurchaseResponseListener (the named API used by Kits.DCStoreKit).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
