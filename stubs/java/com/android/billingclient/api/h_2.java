/*
 * Stand-in for Play Billing's ConsumeParams (h_2, built by h_2.b() with h_2.a_2.b(token)), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

public final class h_2 {

    final String purchaseToken;

    private h_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** New builder. */
    public static a_2 b() {
        return new a_2();
    }

    public static final class a_2 {
        private String purchaseToken;

        private a_2() {
        }

        /** Sets the purchase token. */
        public a_2 b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Builds. */
        public h_2 a() {
            return new h_2(purchaseToken);
        }
    }
}
