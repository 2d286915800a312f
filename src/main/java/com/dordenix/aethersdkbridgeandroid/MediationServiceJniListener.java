/*
 * Forwards each MediationService.Listener event to a native method of the same shape, turning JSON
 * objects into text and leaving the sender argument unused. Null event or metadata objects are
 * passed on as null strings rather than replaced. Error events spread a MediationError into status
 * code, error code, refId and message, without the null-to-empty substitution that
 * packMediationError does. Reward items are flattened into a JSON array string of type and qty
 * entries.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationServiceJniListener implements MediationService.Listener {

    // Availability
    @Override
    public void didChangeAvailability(Object sender, String zoneId, JSONObject metaData, Boolean isAvail) {
        // The native side receives null for the metadata string when none was supplied, so it must
        // handle both JSON text and null.
        if (metaData != null) {
            Aether_Med_didChangeAvailability(zoneId, metaData.toString(), isAvail);
        } else {
            Aether_Med_didChangeAvailability(zoneId, null, isAvail);
        }
    }
    // Click
    @Override
    public void didClick(Object sender, String placementId, JSONObject jsonEvent) {
        if (jsonEvent != null) {
            Aether_Med_didClick(placementId, jsonEvent.toString());
        } else {
            Aether_Med_didClick(placementId, null);
        }
    }
    // Reward
    @Override
    public void didConfirmReward(Object sender, String placementId, JSONObject jsonEvent, List<RewardItem> items) {
        JSONObject jsonItem;
        JSONArray jsonItems = new JSONArray();

        // Each item becomes an object with type and qty. A JSONException on one item is printed
        // and that item is skipped while the loop goes on, so the array may hold fewer entries
        // than items, and an empty list sends [].
        for (RewardItem item: items) {
            try {
                jsonItem = new JSONObject();
                jsonItem.put("type", item.getRewardType());
                jsonItem.put("qty", item.getRewardQty());
                jsonItems.put(jsonItem);
            } catch (JSONException ex) {
                ex.printStackTrace();
                // continue
            }
        }
        // The event string may be null here, but the items string is not, since the array is built
        // before this call.
        Aether_Med_didConfirmReward(placementId, jsonEvent != null ? jsonEvent.toString() : null, jsonItems.toString());
    }
    @Override
    public void didFailReward(Object sender, String placementId, MediationError error) {
        // refId and msg are not checked for null here, so the native receiver has to handle that
        // itself.
        Aether_Med_didFailReward(placementId, error.getStatusCode(), error.getErrCode(), error.getRefId(), error.getMsg());
    }
    // Initialization
    @Override
    public void didFailToInit(Object sender, MediationError error) {
        // Initialization failures have no placement, so only the four error fields are passed.
        Aether_Med_didFailToInit(error.getStatusCode(), error.getErrCode(), error.getRefId(), error.getMsg());
    }
    // Preload
    @Override
    public void didFailToPreload(Object sender, String placementId, MediationError error) {
        Aether_Med_didFailToPreload(placementId, error.getStatusCode(), error.getErrCode(), error.getRefId(), error.getMsg());
    }
    // Start
    @Override
    public void didFailToStart(Object sender, String placementId, MediationError error) {
        Aether_Med_didFailToStart(placementId, error.getStatusCode(), error.getErrCode(), error.getRefId(), error.getMsg());
    }
    // Preload
    @Override
    public void didPreload(Object sender, String placementId, JSONObject jsonEvent) {
        if (jsonEvent != null) {
            Aether_Med_didPreload(placementId, jsonEvent.toString());
        } else {
            Aether_Med_didPreload(placementId, null);
        }
    }
    // Start
    @Override
    public void didStart(Object sender, String placementId, JSONObject jsonEvent) {
        if (jsonEvent != null) {
            Aether_Med_didStart(placementId, jsonEvent.toString());
        } else {
            Aether_Med_didStart(placementId, null);
        }
    }
    // Stop
    @Override
    public void didStop(Object sender, String placementId, JSONObject jsonEvent) {
        if (jsonEvent != null) {
            Aether_Med_didStop(placementId, jsonEvent.toString());
        } else {
            Aether_Med_didStop(placementId, null);
        }
    }

    /**
     * Declared with a primitive boolean, so the Boolean from didChangeAvailability is unboxed on
     * the call.
     */
    private native void Aether_Med_didChangeAvailability(String zoneId, String metaData, boolean isAvailable);
    private native void Aether_Med_didClick(String placementId, String eventJSONStr);
    private native void Aether_Med_didConfirmReward(String placementId, String eventJSONStr, String itemsJSONStr);
    private native void Aether_Med_didFailReward(String placementId, int statusCode, long errCode, String refId, String msg);
    // Initialization
    private native void Aether_Med_didFailToInit(int statusCode, long errCode, String refId, String msg);
    // Preload
    private native void Aether_Med_didFailToPreload(String placementId, int statusCode, long errCode, String refId, String msg);
    // Start
    private native void Aether_Med_didFailToStart(String placementId, int statusCode, long errCode, String refId, String msg);
    private native void Aether_Med_didPreload(String placementId, String eventJSONStr);
    private native void Aether_Med_didStart(String placementId, String eventJSONStr);
    private native void Aether_Med_didStop(String placementId, String eventJSONStr);

}//end of MediationServiceJniListener class
