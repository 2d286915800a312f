/*
 * Checks that Kits.DCStoreKit rejects a paid purchase whose signature does not verify against
 * GameStore.publicKey. The purchase is signed over its JSON plus a trailing space, and the kit is
 * expected to report status 6 with no purchase JSON.
 */
package com.zenberix.fungi;

import static com.zenberix.fungi.DCStoreKitTest.UPDATED;
import static com.zenberix.fungi.DCStoreKitTest.updated;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPlay;
import com.zenberix.fungi.Kits.DCStoreKit;

import nativeside.GameStore;
import nativeside.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Kits.DCStoreKit checks each purchase's signature with the game's public key. */
@RunWith(RobolectricTestRunner.class)
public class KitsDCStoreKitTest {

    @Test
    public void badSignatureGivesError() throws Exception {
        Fungi.startGame();
        Fungi.giveGameKey();
        TestPlay.sell("gem", 990000, "USD", "$0.99");
        GameStore.consumables.add("gem");
        Purchase forged = Fungi.purchase("gem", true);
        TestPlay.pay(forged);
        DCStoreKit.setBillingClient();
        DCStoreKit.fetch("gem");
        DCStoreKit.purchase("gem");
        assertEquals(asList(updated(6, null)), NativeCalls.list(UPDATED));
        // The rejected purchase is not consumed, even though gem is consumable, so it stays owned.
        assertTrue(Fungi.owned(forged));
    }
}
