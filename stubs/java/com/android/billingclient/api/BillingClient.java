/*
 * Stand-in for Play Billing's BillingClient: it connects at once and talks to the empty-by-default PlayAccount (the named API used by Kits.DCStoreKit).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = PlayAccount.SERVICE_DISCONNECTED;
        public static final int OK = PlayAccount.OK;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = PlayAccount.ITEM_ALREADY_OWNED;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no listener set and without enablePendingPurchases having been called,
         * whereas Play Billing's build throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, PlayAccount.message(responseCode));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup never fails here. It calls onBillingSetupFinished with OK at once on the caller's
     * thread, whereas Play Billing reports asynchronously and may report an error.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<ProductDetails>());
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = PlayAccount.find(product.productId, product.productType);
            if (details != null) found.add(details);
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /** The flow's outcome goes to the PurchasesUpdatedListener: purchases only when OK, else null. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        List<Purchase> bought = new ArrayList<>();
        int code = PlayAccount.buy(params.productDetails.getProductId(), bought);
        // No purchase screen is shown. The outcome reaches onPurchasesUpdated before this method
        // returns, whereas in Play Billing it arrives later, after the user acts.
        listener.onPurchasesUpdated(result(code), code == BillingResponseCode.OK ? bought : null);
        return result(code);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<Purchase>());
        else listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), PlayAccount.owned(params.productType));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(result(ready ? PlayAccount.acknowledge(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(result(ready ? PlayAccount.consume(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED), params.purchaseToken);
    }
}
