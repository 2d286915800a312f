/*
 * Stand-in for Play Billing's BillingClientStateListener (e_2: a() setup finished, b() disconnected), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

public interface e_2 {

    /** Setup finished. */
    void a(g_2 billingResult);

    /** Service disconnected. */
    void b();
}
