/*
 * Passes PaymentService events to native methods. A consumed transaction is sent as serialized
 * text. Load events collect each item's serialize() result into a JSON array string. Failure
 * events spread a PaymentError into status code, error code, refId and message. The sender
 * argument is ignored, and nothing here calls into Unity.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.pay.PaymentError;
import com.dordenix.aether.plugin.pay.PaymentService;
import com.dordenix.aether.plugin.pay.VirtualStore;
import com.dordenix.aether.plugin.pay.VirtualStoreTxn;

import java.util.List;

import org.json.JSONArray;

public class PaymentServiceJniListener implements PaymentService.Listener {
    //
    //  HANDLE PAYMENT EVENTS
    //==========================================================
    public void didConsumeTransaction(Object sender, VirtualStoreTxn txn) {
        // Sends the text form of txn.serialize() for a single transaction, not wrapped in an array
        // as in didLoadTransactions.
        Aether_Payment_didConsumeTransaction(txn.serialize().toString());
    }
    /**
     * The failed transaction arrives as a string and is passed on as the native transactionID
     * argument.
     */
    public void didFailToConsumeTransaction(Object sender, String txn, PaymentError err) {
        Aether_Payment_didFailToConsumeTransaction(txn, err.getStatusCode(), err.getErrCode(), err.getRefId(), err.getMsg());
    }
    public void didFailToLoadStoreData(Object sender, PaymentError err) {
        Aether_Payment_didFailToLoadStoreData(err.getStatusCode(), err.getErrCode(), err.getRefId(), err.getMsg());
    }
    public void didFailToLoadTransactions(Object sender, PaymentError err) {
        Aether_Payment_didFailToLoadTransactions(err.getStatusCode(), err.getErrCode(), err.getRefId(), err.getMsg());
    }
    public void didInitializePaymentService(Object sender) {
        Aether_Payment_didInitializePaymentService();
    }
    public void didLoadStoreData(Object sender, List<VirtualStore> products) {
        // Each store entry's serialize() result is appended in list order, and an empty list sends
        // [].
        JSONArray arr = new JSONArray();
        for (VirtualStore vs: products) {
            arr.put(vs.serialize());
        }//end of for loop
        Aether_Payment_didLoadStoreData(arr.toString());
    }
    public void didLoadTransactions(Object sender, List<VirtualStoreTxn> transactions) {
        // Same array building as didLoadStoreData, so the native side parses a list of serialized
        // transactions.
        JSONArray arr = new JSONArray();
        for (VirtualStoreTxn txn: transactions) {
            arr.put(txn.serialize());
        }//end of for loop
        Aether_Payment_didLoadTransactions(arr.toString());
    }

    private native void Aether_Payment_didConsumeTransaction(String txnJSONStr);
    private native void Aether_Payment_didFailToConsumeTransaction(String transactionID, int statusCode, long errCode, String refId, String msg);
    private native void Aether_Payment_didFailToLoadStoreData(int statusCode, long errCode, String refId, String msg);
    private native void Aether_Payment_didFailToLoadTransactions(int statusCode, long errCode, String refId, String msg);
    private native void Aether_Payment_didInitializePaymentService();
    private native void Aether_Payment_didLoadStoreData(String virtualStoreJSONStr);
    private native void Aether_Payment_didLoadTransactions(String txnJSONStr);

}//end of PaymentServiceJniListener class
