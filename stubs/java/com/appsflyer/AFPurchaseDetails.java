/*
 * Stand-in for AppsFlyer's AFPurchaseDetails: the purchase that the newer validation API checks.
 */
package com.appsflyer;

public final class AFPurchaseDetails {

    final AFPurchaseType purchaseType;
    final String purchaseToken;
    final String productId;

    public AFPurchaseDetails(AFPurchaseType purchaseType, String purchaseToken, String productId) {
        this.purchaseType = purchaseType;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
    }
}
