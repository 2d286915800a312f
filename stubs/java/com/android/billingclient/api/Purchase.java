/*
 * Stand-in for Play Billing's Purchase, serving both the named API (Kits.DCStoreKit) and the
 * shrunk one (Utility.DCStoreKit: a()..f() and the nested PurchasesResult a_2). A purchase is its
 * signed original JSON: productId or productIds, purchaseToken, purchaseState (0 is purchased)
 * and acknowledged.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    boolean acknowledged;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", json.optString("token"));
    }

    /** PURCHASED for a completed purchase; anything else (such as pending) gives 0. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 0) == 0 ? PurchaseState.PURCHASED : 0;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) skus.add(ids.optString(i));
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    // The shrunk API

    /** Original JSON. */
    public String a() {
        return getOriginalJson();
    }

    /** Purchase state. */
    public int b() {
        return getPurchaseState();
    }

    /** Purchase token. */
    public String c() {
        return getPurchaseToken();
    }

    /** Signature. */
    public String d() {
        return getSignature();
    }

    /** Product id (the first one). */
    public String e() {
        List<String> skus = getSkus();
        return skus.isEmpty() ? "" : skus.get(0);
    }

    /** Acknowledged. */
    public boolean f() {
        return isAcknowledged();
    }

    /** Shrunk PurchasesResult: the result of a synchronous purchases query. */
    public static class a_2 {
        private final g_2 billingResult;
        private final List<Purchase> purchases;

        a_2(g_2 billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        /** Billing result. */
        public g_2 a() {
            return billingResult;
        }

        /** Purchases, or null when the query failed. */
        public List<Purchase> b() {
            return purchases;
        }

        /** Response code. */
        public int c() {
            return billingResult.b();
        }
    }
}
