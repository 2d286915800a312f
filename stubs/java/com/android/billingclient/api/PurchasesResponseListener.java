/*
 * Stand-in for Play Billing's PurchasesResponseListener (the named API used by Kits.DCStoreKit).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
