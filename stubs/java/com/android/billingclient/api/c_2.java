/*
 * Stand-in for Play Billing's BillingClient (c_2): it connects at once and talks to the empty-by-default PlayAccount, under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    /** Builder: c(listener), b() enables pending purchases, a() builds. */
    public static final class a_2 {
        private j listener;

        private a_2() {
        }

        public a_2 b() {
            return this;
        }

        public a_2 c(j listener) {
            this.listener = listener;
            return this;
        }

        public c_2 a() {
            return new c_2(listener);
        }
    }

    private final j listener;
    private boolean ready;

    private c_2(j listener) {
        this.listener = listener;
    }

    /** New builder. */
    public static a_2 f(Context context) {
        return new a_2();
    }

    /** Acknowledges a purchase. */
    public void a(com.android.billingclient.api.a_2 params, b_2 listener) {
        listener.a(new g_2(ready ? PlayAccount.acknowledge(params.purchaseToken) : PlayAccount.SERVICE_DISCONNECTED));
    }

    /** Consumes a purchase. */
    public void b(h_2 params, i_2 listener) {
        listener.a(new g_2(ready ? PlayAccount.consume(params.purchaseToken) : PlayAccount.SERVICE_DISCONNECTED), params.purchaseToken);
    }

    /** Ends the connection. */
    public void c() {
        ready = false;
    }

    /** Is ready. */
    public boolean d() {
        return ready;
    }

    /** Launches a billing flow; its outcome goes to the listener, with purchases only when OK. */
    public g_2 e(Activity activity, f_2 params) {
        if (!ready) return new g_2(PlayAccount.SERVICE_DISCONNECTED);
        List<Purchase> bought = new ArrayList<>();
        int code = PlayAccount.buy(params.skuDetails.b(), bought);
        listener.a(new g_2(code), code == PlayAccount.OK ? bought : null);
        return new g_2(code);
    }

    /** Queries the owned purchases of a type, synchronously. */
    public Purchase.a_2 g(String type) {
        if (!ready) return new Purchase.a_2(new g_2(PlayAccount.SERVICE_DISCONNECTED), null);
        return new Purchase.a_2(new g_2(PlayAccount.OK), PlayAccount.owned(type));
    }

    /** Queries product details. */
    public void h(k params, l listener) {
        if (!ready) {
            listener.a(new g_2(PlayAccount.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            ProductDetails product = PlayAccount.find(sku, params.type);
            if (product != null) found.add(new SkuDetails(product));
        }
        listener.a(new g_2(PlayAccount.OK), found);
    }

    /** Starts the connection. */
    public void i(e_2 listener) {
        ready = true;
        listener.a(new g_2(PlayAccount.OK));
    }
}
