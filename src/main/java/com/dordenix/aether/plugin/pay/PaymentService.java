/*
 * Holds only the listener contract for payment events. These cover initialization, loading store
 * data and transactions, and consuming a transaction. Each failure carries a PaymentError, and a
 * failed consume names its transaction by a String rather than a VirtualStoreTxn.
 */
package com.dordenix.aether.plugin.pay;

import java.util.List;

public interface PaymentService {

    /**
     * Events of the payment service.
     */
    interface Listener {
        void didConsumeTransaction(Object sender, VirtualStoreTxn txn);
        void didFailToConsumeTransaction(Object sender, String txn, PaymentError err);
        void didFailToLoadStoreData(Object sender, PaymentError err);
        void didFailToLoadTransactions(Object sender, PaymentError err);
        void didInitializePaymentService(Object sender);
        void didLoadStoreData(Object sender, List<VirtualStore> products);
        void didLoadTransactions(Object sender, List<VirtualStoreTxn> transactions);
    }
}
