/*
 * Stand-in for Play Billing's BillingFlowParams (f_2, built by f_2.e() with a_2.b(SkuDetails)), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

public final class f_2 {

    final SkuDetails skuDetails;

    private f_2(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** New builder. */
    public static a_2 e() {
        return new a_2();
    }

    public static final class a_2 {
        private SkuDetails skuDetails;

        private a_2() {
        }

        /** Sets the product to buy. */
        public a_2 b(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** Builds. */
        public f_2 a() {
            return new f_2(skuDetails);
        }
    }
}
