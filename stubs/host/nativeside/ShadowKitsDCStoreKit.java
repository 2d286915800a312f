/*
 * Stand-in for the game's native (C++) side of com.zenberix.fungi.Kits.DCStoreKit: a Robolectric
 * shadow of its native methods. Each call is recorded in NativeCalls; the value natives answer
 * from GameStore.
 */
package nativeside;

import com.zenberix.fungi.Kits.DCStoreKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DCStoreKit.class, isInAndroidSdk = false)
public class ShadowKitsDCStoreKit {

    private static final String N = "DCStoreKit.";

    @Implementation
    protected static void nativeOnFetchSuccess(String info) {
        NativeCalls.record(N + "nativeOnFetchSuccess", info);
    }

    @Implementation
    protected static void nativeOnFetchFailed(String info) {
        NativeCalls.record(N + "nativeOnFetchFailed", info);
    }

    @Implementation
    protected static void nativeOnPurchaseUpdated(int status, String info) {
        NativeCalls.record(N + "nativeOnPurchaseUpdated", status, info);
    }

    @Implementation
    protected static void nativeOnRestoreCompleted(String info) {
        NativeCalls.record(N + "nativeOnRestoreCompleted", info);
    }

    @Implementation
    protected static boolean nativeIsConsumable(String productId) {
        NativeCalls.record(N + "nativeIsConsumable", productId);
        return GameStore.consumables.contains(productId);
    }

    @Implementation
    protected static String nativeProductCurrency(String productId) {
        NativeCalls.record(N + "nativeProductCurrency", productId);
        return GameStore.currencies.get(productId);
    }

    @Implementation
    protected static String nativeProductPrice(String productId) {
        NativeCalls.record(N + "nativeProductPrice", productId);
        return GameStore.prices.get(productId);
    }

    @Implementation
    protected static String nativePublicKey() {
        NativeCalls.record(N + "nativePublicKey");
        return GameStore.publicKey;
    }
}
