/*
 * Stand-in for Play Billing's SkuDetails (a() original JSON, b() product id), under the shrunk name that Utility.DCStoreKit uses.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;
    private final String sku;

    SkuDetails(ProductDetails product) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", product.getProductId());
            json.put("type", "inapp");
            json.put("price", product.getOneTimePurchaseOfferDetails().getFormattedPrice());
            json.put("price_amount_micros", product.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
            json.put("price_currency_code", product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.originalJson = json.toString();
        this.sku = product.getProductId();
    }

    /** Original JSON. */
    public String a() {
        return originalJson;
    }

    /** Product id. */
    public String b() {
        return sku;
    }
}
