/*
 * Stand-in for the game's native (C++) store settings that the DCStoreKits' value natives answer
 * from: the billing public key, the consumable product ids, and the prices and currencies that
 * are reported to AppsFlyer. All default to nothing (null or empty); a test may set them.
 */
package nativeside;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GameStore {

    /** Base64 X.509 RSA public key of the app's billing. */
    public static String publicKey;
    public static final Set<String> consumables = new HashSet<>();
    public static final Map<String, String> prices = new HashMap<>();
    public static final Map<String, String> currencies = new HashMap<>();

    private GameStore() {
    }

    public static void reset() {
        publicKey = null;
        consumables.clear();
        prices.clear();
        currencies.clear();
    }
}
