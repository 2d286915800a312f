/*
 * Stand-in for Play Billing's BillingClientStateListener (the named API used by Kits.DCStoreKit).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
