/*
 * An immutable purchase record (transaction id, product id and receipt) that serialize turns into
 * a JSON object keyed transactionId, productId and receipt.
 */
package com.dordenix.aether.plugin.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase transaction of the virtual store.
 */
public class VirtualStoreTxn {
    private final String mTransactionId;
    private final String mProductId;
    private final String mReceipt;

    public VirtualStoreTxn(String transactionId, String productId, String receipt) {
        mTransactionId = transactionId;
        mProductId = productId;
        mReceipt = receipt;
    }

    /**
     * Because put drops a key whose value is null, a transaction without a receipt serializes with
     * only its two ids.
     */
    public JSONObject serialize() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("transactionId", mTransactionId);
            obj.put("productId", mProductId);
            obj.put("receipt", mReceipt);
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return obj;
    }
}
