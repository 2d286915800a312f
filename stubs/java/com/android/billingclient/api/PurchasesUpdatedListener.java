/*
 * Stand-in for Play Billing's PurchasesUpdatedListener (the named API used by Kits.DCStoreKit).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
