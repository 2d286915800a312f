/*
 * Stand-in for Play Billing's SkuDetailsParams (k, built by k.c() with a_2.b(ids) and a_2.c(type)), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class k {

    final List<String> skus;
    final String type;

    private k(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    /** New builder. */
    public static a_2 c() {
        return new a_2();
    }

    public static final class a_2 {
        private List<String> skus = new ArrayList<>();
        private String type;

        private a_2() {
        }

        /** Sets the product ids. */
        public a_2 b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** Sets the product type. */
        public a_2 c(String type) {
            this.type = type;
            return this;
        }

        /** Builds. */
        public k a() {
            return new k(skus, type);
        }
    }
}
