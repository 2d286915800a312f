/*
 * Stand-in for Play Billing's AcknowledgePurchaseParams (a_2, built by a_2.b() with a_2.a_3.b(token)), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

public final class a_2 {

    final String purchaseToken;

    private a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** New builder. */
    public static a_3 b() {
        return new a_3();
    }

    public static final class a_3 {
        private String purchaseToken;

        private a_3() {
        }

        /** Sets the purchase token. */
        public a_3 b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Builds. */
        public a_2 a() {
            return new a_2(purchaseToken);
        }
    }
}
