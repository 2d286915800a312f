/*
 * Stand-in for AppsFlyer's AFPurchaseType (the purchase kinds of the newer validation API).
 */
package com.appsflyer;

public enum AFPurchaseType {
    ONE_TIME_PURCHASE
}
