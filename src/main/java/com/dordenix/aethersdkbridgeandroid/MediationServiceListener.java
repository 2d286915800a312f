package com.dordenix.aethersdkbridgeandroid;

import android.util.Log;

import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediationServiceListener implements MediationService.Listener {
    /**
     * Tag used by every Log.e call in this class.
     */
    private static final String LOG_TAG = "AetherBridge#Mediation";

    // Availability
    @Override
    public void didChangeAvailability(Object sender, String placementId, JSONObject jsonEvent, Boolean isAvail) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                // Resolved on each event without caching. If the Unity player class or its method
                // is missing, the exception goes to the catch and the event is dropped.
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                // This default keeps the receiver's field layout fixed, since a null event still
                // produces valid JSON {} between the pipes.
                String eventData = "{}";
                if (jsonEvent != null) {
                    eventData = jsonEvent.toString();
                }

                if (isAvail) {
                    // placementId is concatenated as is, so a null ID is written as the text null.
                    String msg = "mediation://didChangeAvailability#" + placementId + "|" + eventData + "|" + "1";
                    m.invoke(null, name, "dispatch", msg);
                } else {
                    String msg = "mediation://didChangeAvailability#" + placementId + "|" + eventData + "|" + "0";
                    m.invoke(null, name, "dispatch", msg);
                }
            }
        } catch (Exception ex) {
            // The exception object is passed to the log call, so its stack trace is logged along
            // with the message.
            Log.e(LOG_TAG, "didChangeAvailability dispatch error", ex);
        }
    }
    // Click
    @Override
    public void didClick(Object sender, String placementId, JSONObject jsonEvent) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                String eventData = "{}";
                if (jsonEvent != null) {
                    eventData = jsonEvent.toString();
                }

                String msg = "mediation://didClick#" + placementId + "|" + eventData;
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didClick dispatch error", ex);
        }
    }
    // Reward
    @Override
    public void didConfirmReward(Object sender, String placementId, JSONObject jsonEvent, List<RewardItem> items) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                String eventData = "{}";
                if (jsonEvent != null) {
                    eventData = jsonEvent.toString();
                }

                JSONArray jsonItems = new JSONArray();
                JSONObject jsonItem;
                // Unlike the JNI listener, a JSONException on one item is not skipped. It leaves
                // the loop and the outer catch logs it, so no reward message is sent at all.
                for (RewardItem item : items) {
                    jsonItem = new JSONObject();
                    jsonItem.put("type", item.getRewardType());
                    jsonItem.put("qty", item.getRewardQty());
                    jsonItems.put(jsonItem);
                }

                // The message has three fields: placement ID, event JSON and the item array. For
                // one item of type coin and qty 5, the last field is a one-element array holding
                // those two keys.
                String msg = "mediation://didConfirmReward#" + placementId + "|" + eventData + "|" + jsonItems.toString();
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didConfirmReward dispatch error", ex);
        }
    }
    @Override
    public void didFailReward(Object sender, String placementId, MediationError error) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                // packMediationError already swaps a null refId or msg for empty text, giving
                // placement|status|error|refId|msg, five pipe-separated fields in all.
                String payload = AetherSDKBridge.packMediationError(error);
                if (payload == null) payload = "";

                String msg = "mediation://didFailReward#" + placementId + "|" + payload;
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didFailReward dispatch error", ex);
        }
    }
    // Initialization
    @Override
    public void didFailToInit(Object sender, MediationError error) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                String msg = "mediation://didFailToInit#" + AetherSDKBridge.packMediationError(error);
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didFailToInit dispatch error", ex);
        }
    }
    // Preload
    @Override
    public void didFailToPreload(Object sender, String placementId, MediationError error) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                // Same placement|status|error|refId|msg layout as didFailReward; only the event
                // name differs.
                String msg = "mediation://didFailToPreload#" + placementId + "|" + AetherSDKBridge.packMediationError(error);
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didFailToPreload dispatch error", ex);
        }
    }
    // Start
    @Override
    public void didFailToStart(Object sender, String placementId, MediationError error) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                // Built the same way as didFailToPreload.
                String msg = "mediation://didFailToStart#" + placementId + "|" + AetherSDKBridge.packMediationError(error);
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didFailToStart dispatch error", ex);
        }
    }
    // Preload
    @Override
    public void didPreload(Object sender, String placementId, JSONObject jsonEvent) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                String eventData = "{}";
                if (jsonEvent != null) {
                    eventData = jsonEvent.toString();
                }

                // didPreload, didStart and didStop share the placement|event layout of didClick,
                // so the receiver tells them apart only by the event name.
                String msg = "mediation://didPreload#" + placementId + "|" + eventData;
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didPreload dispatch error", ex);
        }

    }
    // Start
    @Override
    public void didStart(Object sender, String placementId, JSONObject jsonEvent) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                String eventData = "{}";
                if (jsonEvent != null) {
                    eventData = jsonEvent.toString();
                }

                String msg = "mediation://didStart#" + placementId + "|" + eventData;
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didStart dispatch error", ex);
        }
    }
    // Stop
    @Override
    public void didStop(Object sender, String placementId, JSONObject jsonEvent) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                String.class,
                                String.class);

                String eventData = "{}";
                if (jsonEvent != null) {
                    eventData = jsonEvent.toString();
                }

                String msg = "mediation://didStop#" + placementId + "|" + eventData;
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "didStop dispatch error", ex);
        }
    }
}//end of MediationServiceListener class
