package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/** Test-only hooks into the Play Billing stand-in's account: products on sale, owned and paid purchases. */
public final class TestPlay {

    private TestPlay() {
    }

    public static void reset() {
        PlayAccount.products.clear();
        PlayAccount.owned.clear();
        PlayAccount.payments.clear();
    }

    public static void sell(String productId, long priceMicros, String currency, String price) {
        PlayAccount.products.put(productId, new ProductDetails(productId, priceMicros, currency, price));
    }

    public static Purchase purchase(String originalJson, String signature) throws JSONException {
        return new Purchase(originalJson, signature);
    }

    /** The user pays for the next billing flow of the purchase's product. */
    public static void pay(Purchase purchase) {
        PlayAccount.payments.put(purchase.getSkus().get(0), purchase);
    }

    public static void own(Purchase purchase) {
        PlayAccount.owned.add(purchase);
    }

    public static List<Purchase> owned() {
        return new ArrayList<>(PlayAccount.owned);
    }
}
