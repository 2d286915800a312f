/*
 * Stand-in for the game's native (C++) side of com.dordenix.aethersdkbridgeandroid.MediationServiceJniListener:
 * a Robolectric shadow of its native methods, recording each call in NativeCalls.
 */
package nativeside;

import com.dordenix.aethersdkbridgeandroid.MediationServiceJniListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MediationServiceJniListener.class, isInAndroidSdk = false)
public class ShadowMediationServiceJniListener {

    private static final String N = "MediationServiceJniListener.";

    @Implementation
    protected void Aether_Med_didChangeAvailability(String zoneId, String metaData, boolean isAvailable) {
        NativeCalls.record(N + "Aether_Med_didChangeAvailability", zoneId, metaData, isAvailable);
    }

    @Implementation
    protected void Aether_Med_didClick(String placementId, String eventJSONStr) {
        NativeCalls.record(N + "Aether_Med_didClick", placementId, eventJSONStr);
    }

    @Implementation
    protected void Aether_Med_didConfirmReward(String placementId, String eventJSONStr, String itemsJSONStr) {
        NativeCalls.record(N + "Aether_Med_didConfirmReward", placementId, eventJSONStr, itemsJSONStr);
    }

    @Implementation
    protected void Aether_Med_didFailReward(String placementId, int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Med_didFailReward", placementId, statusCode, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Med_didFailToInit(int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Med_didFailToInit", statusCode, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Med_didFailToPreload(String placementId, int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Med_didFailToPreload", placementId, statusCode, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Med_didFailToStart(String placementId, int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Med_didFailToStart", placementId, statusCode, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Med_didPreload(String placementId, String eventJSONStr) {
        NativeCalls.record(N + "Aether_Med_didPreload", placementId, eventJSONStr);
    }

    @Implementation
    protected void Aether_Med_didStart(String placementId, String eventJSONStr) {
        NativeCalls.record(N + "Aether_Med_didStart", placementId, eventJSONStr);
    }

    @Implementation
    protected void Aether_Med_didStop(String placementId, String eventJSONStr) {
        NativeCalls.record(N + "Aether_Med_didStop", placementId, eventJSONStr);
    }
}
