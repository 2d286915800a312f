/*
 * Stand-in for the game's native (C++) side of com.dordenix.aethersdkbridgeandroid.PaymentServiceJniListener:
 * a Robolectric shadow of its native methods, recording each call in NativeCalls.
 */
package nativeside;

import com.dordenix.aethersdkbridgeandroid.PaymentServiceJniListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PaymentServiceJniListener.class, isInAndroidSdk = false)
public class ShadowPaymentServiceJniListener {

    private static final String N = "PaymentServiceJniListener.";

    @Implementation
    protected void Aether_Payment_didConsumeTransaction(String txnJSONStr) {
        NativeCalls.record(N + "Aether_Payment_didConsumeTransaction", txnJSONStr);
    }

    @Implementation
    protected void Aether_Payment_didFailToConsumeTransaction(String transactionID, int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Payment_didFailToConsumeTransaction", transactionID, statusCode, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Payment_didFailToLoadStoreData(int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Payment_didFailToLoadStoreData", statusCode, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Payment_didFailToLoadTransactions(int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Payment_didFailToLoadTransactions", statusCode, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Payment_didInitializePaymentService() {
        NativeCalls.record(N + "Aether_Payment_didInitializePaymentService");
    }

    @Implementation
    protected void Aether_Payment_didLoadStoreData(String virtualStoreJSONStr) {
        NativeCalls.record(N + "Aether_Payment_didLoadStoreData", virtualStoreJSONStr);
    }

    @Implementation
    protected void Aether_Payment_didLoadTransactions(String txnJSONStr) {
        NativeCalls.record(N + "Aether_Payment_didLoadTransactions", txnJSONStr);
    }
}
