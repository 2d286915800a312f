/*
 * Runs in-app purchases through one static billing client and reports every outcome to native code
 * through the native* callbacks. setBillingClient must run first, since each other public method
 * returns early while sBillingClient is null. fetch, purchase and restore wrap their work in
 * connect, so the work runs at once or only after a connection attempt returns code zero. fetch
 * fills sSkuDetailsList, which purchase needs. Purchases arriving from the listener or from
 * queryPurchasesAsync are handed to process.
 */
package com.zenberix.fungi.Utility;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCStoreKit
{
    public static void close()
    {
        if (sBillingClient != null)
        {
            sBillingClient.c();
        }
    }

    /**
     * Runs onConnected at once when d() is true. Otherwise it passes an e_2 callback to i() that
     * runs onConnected only on a zero code, so a non-zero result drops the work without any native
     * callback.
     */
    public static void connect(final Runnable onConnected)
    {
        if (sBillingClient == null)
        {
            return;
        }

        // With onConnected null this condition is false even when d() is true, so connect(null)
        // always goes through i().
        if (sBillingClient.d() && onConnected != null)
        {
            onConnected.run();
        }
        else
        {
            sBillingClient.i(new e_2() {
                @Override
                public void a(g_2 billingResult)
                {
                    if (billingResult.b() == 0)
                    {
                        if (onConnected != null)
                        {
                            onConnected.run();
                        }
                    }
                }

                @Override
                public void b()
                {
                    // Reconnect right away when the billing service disconnects
                    DCStoreKit.connect(null);
                }
            });
        }
    }

    /**
     * productIds is one comma-separated string, and the split also trims spaces around commas, so
     * "gem_10, gem_50 ,vip" yields three ids.
     */
    public static void fetch(final String productIds)
    {
        if (sBillingClient == null)
        {
            return;
        }

        connect(new Runnable() {
            @Override
            public void run() {
                k.a_2 builder = k.c();
                List<String> productIdList = Arrays.asList(productIds.split("\\s*,\\s*"));
                builder.b(productIdList);
                builder.c("inapp");
                k params = builder.a();

                sBillingClient.h(params, new l() {
                    @Override
                    public void a(g_2 billingResult, List<SkuDetails> skuDetailsList)
                    {
                        if (billingResult.b() == 0)
                        {
                            // A zero code with a null list still reports success, as an empty JSON
                            // array, and leaves the cached list untouched.
                            if (skuDetailsList == null)
                            {
                                nativeOnFetchSuccess("[]");
                            }
                            else
                            {
                                // Replaced as a whole on each fetch, so an id that an earlier
                                // fetch returned but this one did not can no longer be bought.
                                sSkuDetailsList = new ArrayList<>(skuDetailsList);

                                JSONArray json = new JSONArray();

                                for (SkuDetails skuDetails : skuDetailsList)
                                {
                                    try
                                    {
                                        // Each entry's a() string is parsed as JSON. An entry that
                                        // fails to parse is left out, and the rest are still
                                        // reported.
                                        json.put(new JSONObject(skuDetails.a()));
                                    }
                                    catch (JSONException e)
                                    {

                                    }
                                }

                                nativeOnFetchSuccess(json.toString());
                            }
                        }
                        else
                        {
                            nativeOnFetchFailed(billingResult.a());
                        }
                    }
                });
            }
        });
    }

    public static void purchase(final String productId)
    {
        // Needs an earlier fetch. While sSkuDetailsList is null, or when no entry's b() equals
        // productId, nothing is launched and no native callback fires.
        if (sBillingClient == null || sSkuDetailsList == null)
        {
            return;
        }

        connect(new Runnable() {
            @Override
            public void run() {
                f_2 params;

                for (SkuDetails skuDetails : sSkuDetailsList)
                {
                    if (!skuDetails.b().equals(productId))
                    {
                        continue;
                    }

                    // Remembered so the listener can re-query just this product after a code of
                    // ITEM_ALREADY_OWNED or -1.
                    sPurchasingProductID = productId;
                    f_2.a_2 builder = f_2.e();
                    builder.b(skuDetails);
                    params = builder.a();

                    sBillingClient.e(Cocos2dxHelper.getActivity(), params);
                    break;
                }
            }
        });
    }

    public static void restore()
    {
        if (sBillingClient == null)
        {
            return;
        }

        connect(new Runnable() {
            @Override
            public void run()
            {
                queryPurchasesAsync(DCStoreKit.RESTORE_PURCHASE, null);
            }
        });
    }

    public static void setBillingClient()
    {
        // The client is stored before connect runs, because connect returns early while
        // sBillingClient is null. nativeOnBillingClientSetup fires only on a zero connection code
        // or when d() is already true.
        c_2.a_2 builder = c_2.f(Cocos2dxHelper.getActivity());

        builder.c(new j() {
            @Override
            public void a(g_2 billingResult, List<Purchase> purchases)
            {
                switch (billingResult.b())
                {
                    case ITEM_ALREADY_OWNED:
                        // Passing ITEM_ALREADY_OWNED as the response code makes process only
                        // report the matching purchase, skipping AppsFlyer tracking and the
                        // nativeIsConsumable branch.
                        queryPurchasesAsync(ITEM_ALREADY_OWNED, sPurchasingProductID);
                        break;

                    case -1:
                        // Service disconnected: reconnect and check the purchases again
                        connect(new Runnable() {
                            @Override
                            public void run() {
                                // Re-querying with 0 sends owned purchases of that product through
                                // the full path in process.
                                queryPurchasesAsync(0, sPurchasingProductID);
                            }
                        });
                        break;

                    default:
                        if (purchases != null)
                        {
                            for (Purchase purchase : purchases)
                            {
                                process(purchase, billingResult.b());
                            }
                        }
                        else
                        {
                            // A null list still produces one callback, with "{}" as the purchase
                            // string.
                            nativeOnPurchaseUpdated(billingResult.b(), "{}");
                        }
                }
            }
        });

        builder.b();

        sBillingClient = builder.a();

        connect(new Runnable() {
            @Override
            public void run()
            {
                nativeOnBillingClientSetup();
            }
        });
    }

    /**
     * Checks run in order: the state must be 1, then f() true or a non-zero responseCode only
     * reports the purchase. This keeps RESTORE_PURCHASE and ITEM_ALREADY_OWNED calls away from
     * tracking.
     */
    private static void process(Purchase purchase, int responseCode)
    {
        if (sBillingClient == null)
        {
            return;
        }

        // 1: purchased
        if (purchase.b() != 1)
        {
            return;
        }

        if (purchase.f() == true)
        {
            nativeOnPurchaseUpdated(responseCode, purchase.a());

            return;
        }

        if (responseCode != 0)
        {
            nativeOnPurchaseUpdated(responseCode, purchase.a());

            return;
        }

        // Price and currency come from native code keyed by purchase.e(). purchase.d() and
        // purchase.a() fill AppsFlyer's signature and purchase-data arguments.
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(
                Cocos2dxHelper.getActivity(),
                nativePublicKey(),
                purchase.d(),
                purchase.a(),
                nativeProductPrice(purchase.e()),
                nativeProductCurrency(purchase.e()),
                null);

        // nativeIsConsumable picks between the h_2 call and the a_2 call. Either way,
        // nativeOnPurchaseUpdated reports the code from that call's callback, not responseCode.
        if (nativeIsConsumable(purchase.e()))
        {
            h_2.a_2 builder = h_2.b();
            builder.b(purchase.c());
            h_2 params = builder.a();

            sBillingClient.b(params, new i_2() {
                @Override
                public void a(g_2 billingResult, String purchaseToken)
                {
                    nativeOnPurchaseUpdated(billingResult.b(), purchase.a());
                }
            });
        }
        else
        {
            a_2.a_3 builder = a_2.b();
            builder.b(purchase.c());
            a_2 params = builder.a();

            sBillingClient.a(params, new b_2() {
                @Override
                public void a(g_2 billingResult)
                {
                    nativeOnPurchaseUpdated(billingResult.b(), purchase.a());
                }
            });
        }
    }

    /**
     * Treats a zero c() from g("inapp") as ok. For RESTORE_PURCHASE, nativeOnRestoreCompleted
     * fires first, with an empty message when ok or the result's a() text otherwise, and only then
     * are purchases processed.
     */
    public static void queryPurchasesAsync(int requestCode, String productId)
    {
        if (sBillingClient == null)
        {
            return;
        }

        Purchase.a_2 purchasesResult = sBillingClient.g("inapp");

        boolean ok = (purchasesResult.c() == 0);

        if (requestCode == RESTORE_PURCHASE)
        {
            String message = "";

            if (!ok)
            {
                g_2 billingResult = purchasesResult.a();

                message = billingResult.a();
            }

            nativeOnRestoreCompleted(message);
        }

        if (ok)
        {
            List<Purchase> list = purchasesResult.b();

            if (list != null)
            {
                for (Purchase purchase : list)
                {
                    if (productId != null)
                    {
                        // process only matched productId

                        if (!purchase.e().equals(productId))
                        {
                            continue;
                        }
                    }

                    // requestCode becomes process's response code: 0 finishes the purchase, while
                    // RESTORE_PURCHASE or ITEM_ALREADY_OWNED only report it.
                    process(purchase, requestCode);
                }
            }
        }
    }

    private static c_2 sBillingClient;

    /**
     * Set by purchase and never cleared, so a later re-query targets the last product tried.
     */
    private static String sPurchasingProductID;

    private static List<SkuDetails> sSkuDetailsList;

    private static final int RESTORE_PURCHASE = 8964;

    private static final int ITEM_ALREADY_OWNED = 7;

    protected static native void nativeOnBillingClientSetup();

    protected static native void nativeOnFetchSuccess(String productsJsonString);

    protected static native void nativeOnFetchFailed(String errorMessage);

    protected static native void nativeOnPurchaseUpdated(int responseCode, String purchaseJsonString);

    protected static native void nativeOnRestoreCompleted(String errorMessage);

    /**
     * Native lookups keyed by purchase.e(). process uses them to choose how to finish a purchase
     * and to fill AppsFlyer's price and currency.
     */
    protected static native boolean nativeIsConsumable(String productId);

    protected static native String nativeProductCurrency(String productId);

    protected static native String nativeProductPrice(String productId);

    protected static native String nativePublicKey();
}
