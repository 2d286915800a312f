/*
 * Checks that the bridge's listener classes carry auth and mediation events to their hosts: the
 * Unity variants through UnityPlayer.messages, and the JNI variants through the calls NativeCalls
 * records. runFlow logs in through SdkHarness and drives one preload, start and stop of the
 * dispatch placement. A reflective proxy listener records what the service emitted, so each test
 * builds its expected host messages from those same events. setUp clears both recorders, and
 * tearDown resets the static Unity game object name, which decides whether Unity messages are
 * sent. The payment JNI test calls its listener directly, without the SDK.
 */
package com.dordenix.aethersdkbridgeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordenix.aether.SdkHarness;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.pay.PaymentError;
import com.dordenix.aether.plugin.pay.VirtualStore;
import com.dordenix.aether.plugin.pay.VirtualStoreTxn;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nativeside.NativeCalls;

/** The Unity and JNI listeners, registered on the real services, reach their hosts. */
@RunWith(RobolectricTestRunner.class)
public class BridgeListenersTest {

    private static final String PLACEMENT = "dispatch_demo";
    /**
     * The callbacks one run of the flow is expected to produce, in order.
     */
    private static final String[] MEDIATION = {"didPreload", "didStart", "didStop"};

    /**
     * Set by runFlow from the login, and used to build the expected serialized account.
     */
    private AetherAccount account;
    /** The mediation events the listeners got, as "didStart#dispatch_demo|<event JSON>". */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // Both recorders are static, so they are emptied before each test.
        UnityPlayer.messages.clear();
        NativeCalls.clear();
    }

    @After
    public void tearDown() {
        // A static setting. Left set, it would make later tests send Unity messages.
        AetherSDKBridge.setGameObjectName(null);
    }

    /**
     * As a game does: registers the listeners, logs in against the backend replacement, waits for
     * mediation's providers, then preloads, starts and stops the dispatch placement.
     */
    private void runFlow(AuthService.Listener authListener, MediationService.Listener medListener) throws Exception {
        try (SdkHarness h = SdkHarness.start()) {
            MediationService med = (MediationService) SdkHarness.service(MediationService.ID);
            // Registered before the listeners under test, the proxy records each callback's
            // placement (args[1]) and config (args[2]) in events.
            med.registerListener((MediationService.Listener) Proxy.newProxyInstance(
                    BridgeListenersTest.class.getClassLoader(), new Class<?>[] {MediationService.Listener.class},
                    (proxy, method, args) -> {
                        events.add(method.getName() + "#" + args[1] + "|" + args[2]);
                        return null;
                    }));
            h.auth.registerListener(authListener);
            med.registerListener(medListener);
            account = h.login();
            File providers = new File(h.activity.getFilesDir(), "providers.json");
            SdkHarness.waitFor("providers", providers::exists);
            med.preloadEvent(PLACEMENT, null);
            // Waits on the proxy's list rather than on the tested listeners, since their output
            // differs by host.
            SdkHarness.waitFor("didPreload", () -> events.size() == 1);
            med.startEvent(PLACEMENT, null);
            SdkHarness.waitFor("didStop", () -> events.size() == 3);
            // stopEvent here is expected to add no further callback, so the count stays at 3.
            med.stopEvent(PLACEMENT);
            assertEquals(3, events.size());
            for (int i = 0; i < MEDIATION.length; i++) {
                assertTrue(events.get(i), events.get(i).startsWith(MEDIATION[i] + "#" + PLACEMENT + "|{"));
                // Each config carries the directive's d.
                assertTrue(events.get(i), events.get(i).contains("\"d\":\"dispatch-demo\""));
            }
        }
    }

    /** The recorded native calls as "Class.method[arg, ...]". */
    private static List<String> natives() {
        List<String> out = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.calls()) out.add(call.name + call.args);
        return out;
    }

    @Test
    public void unityListenersSendAuthAndMediationMessages() throws Exception {
        AetherSDKBridge.setGameObjectName("AetherGO");
        runFlow(new AuthServiceListener(), new MediationServiceListener());

        List<String> expected = new ArrayList<>();
        // The auth message comes first, then one mediation message per recorded event, in the
        // proxy's order. Each sent message joins the game object, the method and the payload with
        // spaces.
        expected.add("AetherGO dispatch auth://onAuthenticated#" + AetherSDKBridge.serializeAccount(account));
        for (String e : events) expected.add("AetherGO dispatch mediation://" + e);
        List<String> sent = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) sent.add(String.join(" ", m));
        assertEquals(expected, sent);
    }

    @Test
    public void jniListenersReachNativeSide() throws Exception {
        runFlow(new AuthServiceJniListener(), new MediationServiceJniListener());

        List<String> expected = new ArrayList<>();
        expected.add("AuthServiceJniListener.Aether_Auth_onAuthenticated[" + AetherSDKBridge.serializeAccount(account) + "]");
        for (String e : events) {
            // Turns "didStart#dispatch_demo|{...}" into "Aether_Med_didStart[dispatch_demo,
            // {...}]", matching the placement and config arguments.
            expected.add("MediationServiceJniListener.Aether_Med_" + e.replace("#", "[").replace("|", ", ") + "]");
        }
        assertEquals(expected, natives());
    }

    @Test
    public void unityListenersSendNothingWithoutGameObjectName() throws Exception {
        runFlow(new AuthServiceListener(), new MediationServiceListener());
        // Without a game object name no Unity message is sent, although the flow itself still
        // completes.
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void paymentJniListenerSendsJson() {
        PaymentServiceJniListener listener = new PaymentServiceJniListener();
        Object sender = new Object();
        VirtualStoreTxn txn = new VirtualStoreTxn("t1", "gems", "receipt");
        PaymentError err = new PaymentError(402, 5001, null, "declined");
        // Calls each callback once, in order, with one shared error object.
        listener.didInitializePaymentService(sender);
        listener.didLoadStoreData(sender, Arrays.asList(new VirtualStore("gems", "Gems", "0.99"), new VirtualStore("coins", "Coins", "1.99")));
        listener.didFailToLoadStoreData(sender, err);
        // An empty transaction list is expected as [].
        listener.didLoadTransactions(sender, Collections.<VirtualStoreTxn>emptyList());
        listener.didFailToLoadTransactions(sender, err);
        listener.didConsumeTransaction(sender, txn);
        listener.didFailToConsumeTransaction(sender, "t2", err);

        String prefix = "PaymentServiceJniListener.Aether_Payment_";
        assertEquals(Arrays.asList(
                prefix + "didInitializePaymentService[]",
                prefix + "didLoadStoreData[[{\"productId\":\"gems\",\"title\":\"Gems\",\"price\":\"0.99\"},"
                        + "{\"productId\":\"coins\",\"title\":\"Coins\",\"price\":\"1.99\"}]]",
                prefix + "didFailToLoadStoreData[402, 5001, null, declined]",
                prefix + "didLoadTransactions[[]]",
                prefix + "didFailToLoadTransactions[402, 5001, null, declined]",
                prefix + "didConsumeTransaction[{\"transactionId\":\"t1\",\"productId\":\"gems\",\"receipt\":\"receipt\"}]",
                prefix + "didFailToConsumeTransaction[t2, 402, 5001, null, declined]"), natives());
    }
}
