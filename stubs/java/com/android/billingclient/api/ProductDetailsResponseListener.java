/*
 * Stand-in for Play Billing's ProductDetailsResponseListener (the named API used by Kits.DCStoreKit).
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
