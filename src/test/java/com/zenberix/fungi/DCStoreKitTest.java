/*
 * Runs the same store cases against Kits.DCStoreKit and Utility.DCStoreKit, loading the class by
 * reflection and calling its static methods through Fungi.call, so both classes must offer these
 * names and arities. Each case starts from a fresh game, Play account and native call list. It
 * sells gem and castle, makes gem consumable and sets up billing, then checks the native callbacks
 * that each flow reports.
 */
package com.zenberix.fungi;

import static com.zenberix.fungi.Fungi.assertHas;
import static com.zenberix.fungi.Fungi.owned;
import static com.zenberix.fungi.Fungi.purchase;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPlay;

import java.util.List;

import nativeside.GameStore;
import nativeside.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Both DCStoreKits against the Play Billing stand-in, results to the native side. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DCStoreKitTest {

    static final String UPDATED = "DCStoreKit.nativeOnPurchaseUpdated", RESTORED = "DCStoreKit.nativeOnRestoreCompleted";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}.DCStoreKit")
    public static List<Object[]> kits() {
        return asList(new Object[] {"Kits"}, new Object[] {"Utility"});
    }

    private final String version;
    private Class<?> kit;

    public DCStoreKitTest(String version) {
        this.version = version;
    }

    /**
     * Builds the expected update call text, using "{}" when there is no purchase, so updated(1,
     * null) gives DCStoreKit.nativeOnPurchaseUpdated(1, "{}").
     */
    static String updated(int status, Purchase purchase) {
        return UPDATED + "(" + status + ", \"" + (purchase == null ? "{}" : purchase.getOriginalJson()) + "\")";
    }

    /**
     * Only the name and argument count pick the method, so a null argument, as in the purchase
     * query below, still matches.
     */
    private Object call(String name, Object... args) throws Exception {
        return Fungi.call(kit, name, args);
    }

    @Before
    public void setUp() throws Exception {
        kit = Class.forName("com.zenberix.fungi." + version + ".DCStoreKit");
        Fungi.startGame();
        Fungi.giveGameKey();
        TestPlay.sell("gem", 990000, "USD", "$0.99");
        TestPlay.sell("castle", 4990000, "EUR", "4,99 €");
        GameStore.consumables.add("gem");
        call("setBillingClient");
    }

    @Test
    public void fetchesProductsOnSaleAndCloses() throws Exception {
        // The kit is expected to trim the spaces around the commas, and to leave sword, which is
        // not on sale, out of the one success callback.
        call("fetch", "gem , castle,sword");
        List<String> fetched = NativeCalls.list("DCStoreKit.nativeOnFetchSuccess", "DCStoreKit.nativeOnFetchFailed");
        assertEquals(1, fetched.size());
        assertHas(fetched.get(0), "nativeOnFetchSuccess", "\"productId\":\"gem\"", "990000", "\"productId\":\"castle\"", "EUR");
        assertFalse(fetched.get(0).contains("sword"));
        call("close");
        // The two kits report a closed client differently: Kits through isBillingClientReady, and
        // Utility through a purchase query whose restore callback reports a disconnected service.
        if (version.equals("Kits")) {
            assertFalse((Boolean) call("isBillingClientReady"));
        } else {
            assertEquals(asList("DCStoreKit.nativeOnBillingClientSetup()"), NativeCalls.list("DCStoreKit.nativeOnBillingClientSetup"));
            call("queryPurchasesAsync", 8964, null);
            assertEquals(asList(RESTORED + "(\"Billing service is not connected\")"), NativeCalls.list(RESTORED));
        }
    }

    @Test
    public void unpaidFlowReportsUserCanceled() throws Exception {
        call("fetch", "gem");
        call("purchase", "gem");
        // Nothing was paid, so the flow ends with status 1, no purchase JSON and nothing owned.
        assertEquals(asList(updated(1, null)), NativeCalls.list(UPDATED));
        assertTrue(TestPlay.owned().isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedOrAcknowledged() throws Exception {
        Purchase gem = purchase("gem", false), castle = purchase("castle", false);
        TestPlay.pay(gem);
        TestPlay.pay(castle);
        call("fetch", "gem,castle");
        call("purchase", "gem");
        call("purchase", "castle");
        assertEquals(asList(updated(0, gem), updated(0, castle)), NativeCalls.list(UPDATED));
        // gem is consumable and so is consumed, while castle is kept and acknowledged.
        assertFalse(owned(gem));
        assertTrue(owned(castle) && castle.isAcknowledged());
    }

    @Test
    public void restoreReportsCompletionBeforeProcessing() throws Exception {
        Purchase castle = purchase("castle", false);
        TestPlay.own(castle);
        call("restore");
        // The restore callback with an empty message must come before the purchase update, and
        // restoring does not acknowledge castle.
        assertEquals(asList(RESTORED + "(\"\")", updated(8964, castle)), NativeCalls.list(RESTORED, UPDATED));
        assertFalse(castle.isAcknowledged());
    }

    @Test
    public void alreadyOwnedRequeriesTheProduct() throws Exception {
        Purchase gem = purchase("gem", false);
        TestPlay.own(gem);
        TestPlay.own(purchase("castle", false));
        call("fetch", "gem");
        call("purchase", "gem");
        // castle is owned too, but only gem, the product bought, appears in the single update.
        assertEquals(asList(updated(7, gem)), NativeCalls.list(UPDATED));
        assertTrue(owned(gem));
    }
}
