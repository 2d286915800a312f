/*
 * Stand-in for the Google Play side of Play Billing that both billing APIs here (the named one
 * and the shrunk one) talk to: the products on sale, the purchases the user owns and the payments
 * the user would make. It starts empty, so everything answers unpaid; only test code in this
 * package may add products, owned purchases or payments.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlayAccount {

    static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** Products on sale, by id. */
    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    /** Purchases the user owns (bought and not consumed). */
    static final List<Purchase> owned = new ArrayList<>();
    /** Purchases the user would pay for in the next billing flow of their product, by product id. */
    static final Map<String, Purchase> payments = new LinkedHashMap<>();

    private PlayAccount() {
    }

    /** The product on sale with this id and type, or null. */
    static synchronized ProductDetails find(String productId, String type) {
        return "inapp".equals(type) ? products.get(productId) : null;
    }

    /** Runs a billing flow; a bought purchase goes into bought. Unpaid flows end USER_CANCELED. */
    static synchronized int buy(String productId, List<Purchase> bought) {
        if (!products.containsKey(productId)) return ITEM_UNAVAILABLE;
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(productId)) return ITEM_ALREADY_OWNED;
        }
        Purchase paid = payments.remove(productId);
        if (paid == null) return USER_CANCELED;
        owned.add(paid);
        bought.add(paid);
        return OK;
    }

    static synchronized List<Purchase> owned(String type) {
        return "inapp".equals(type) ? new ArrayList<>(owned) : new ArrayList<Purchase>();
    }

    static synchronized int acknowledge(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.acknowledged = true;
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    static synchronized int consume(String purchaseToken) {
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    static String message(int responseCode) {
        switch (responseCode) {
            case OK: return "";
            case SERVICE_DISCONNECTED: return "Billing service is not connected";
            case USER_CANCELED: return "User canceled the purchase";
            case ITEM_UNAVAILABLE: return "Product is not on sale";
            case ITEM_ALREADY_OWNED: return "Product is already owned";
            default: return "Purchase is not owned";
        }
    }
}
