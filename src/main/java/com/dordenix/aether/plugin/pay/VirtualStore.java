/*
 * An immutable product record (id, title, and price kept as a string) that serialize turns into a
 * JSON object.
 */
package com.dordenix.aether.plugin.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the virtual store.
 */
public class VirtualStore {
    private final String mProductId;
    private final String mTitle;
    private final String mPrice;

    public VirtualStore(String productId, String title, String price) {
        mProductId = productId;
        mTitle = title;
        mPrice = price;
    }

    /**
     * org.json's put removes the key for a null value, so a null field is left out of the object
     * rather than written as JSON null.
     */
    public JSONObject serialize() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("productId", mProductId);
            obj.put("title", mTitle);
            obj.put("price", mPrice);
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return obj;
    }
}
