/*
 * Stand-in for Play Billing's BillingResult (g_2: a() debug message, b() response code), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

public final class g_2 {

    private final int responseCode;
    private final String debugMessage;

    g_2(int responseCode) {
        this.responseCode = responseCode;
        this.debugMessage = PlayAccount.message(responseCode);
    }

    /** Debug message. */
    public String a() {
        return debugMessage;
    }

    /** Response code. */
    public int b() {
        return responseCode;
    }
}
