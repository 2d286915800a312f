/*
 * Stand-in for Play Billing's PurchasesUpdatedListener (j), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

import java.util.List;

public interface j {

    void a(g_2 billingResult, List<Purchase> purchases);
}
