/*
 * Holds the Unity game object name that the reflection-based listeners address, and turns Aether
 * auth and mediation objects into the strings those listeners and the native callbacks send:
 * account JSON and a pipe-joined error payload. A caller sets the name with setGameObjectName
 * before events arrive. Until then getGameObjectName returns null and the Unity listeners drop
 * each event. JSON failures are printed and reported as null rather than thrown.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AetherIdentityType;
import com.dordenix.aether.plugin.mediation.MediationError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherSDKBridge {
    /**
     * Static, so one name is shared by every listener instance that reads it.
     */
    private static String sGameObjectName = null;

    //
    //  JSON BRIDGE FUNCTIONS
    //===========================================================
    public static String getGameObjectName() {
        return sGameObjectName;
    }
    /**
     * Maps an identity to a JSON object keyed by idType (uid, pw, fb or custom) plus its id.
     * USERPW stores the token under pw, FACEBOOK and CUSTOM store it under token, and MASTER
     * carries no token. Any type outside these four cases, or a JSONException, yields null, which
     * serializeAccount skips.
     */
    private static JSONObject identityToJson (AetherIdentity identity) {
        JSONObject json = null;
        AetherIdentityType idType = identity.getType();

        try {
            switch (idType) {
                case MASTER:
                    json = new JSONObject();
                    json.put("idType", "uid");
                    json.put("uid", identity.getId());
                    break;
                case USERPW:
                    json = new JSONObject();
                    json.put("idType", "pw");
                    json.put("uid", identity.getId());
                    json.put("pw", identity.getToken());
                    break;
                case FACEBOOK:
                    json = new JSONObject();
                    json.put("idType", "fb");
                    json.put("uid", identity.getId());
                    json.put("token", identity.getToken());
                    break;
                case CUSTOM:
                    json = new JSONObject();
                    json.put("idType", "custom");
                    json.put("uid", identity.getId());
                    json.put("token", identity.getToken());
                    break;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            json = null;
        }

        return json;
    }
    /**
     * Joins status code, error code, refId and message with pipes. A null refId or msg becomes
     * empty text so the four fields keep their positions; e.g. status 400, error 12, null refId
     * and message timeout give 400|12||timeout.
     */
    public static String packMediationError(MediationError error) {
        String refId = error.getRefId();
        String msg = error.getMsg();
        String payload = "";

        if (refId == null) refId = "";
        if (msg == null) msg = "";

        payload += Integer.toString(error.getStatusCode()) + "|";
        payload += Long.toString(error.getErrCode()) + "|";
        payload += refId + "|";
        payload += msg;

        return payload;
    }
    /**
     * Builds an object with uid and an ids array and returns it as text, or null if any put fails.
     * An account with a MASTER and a FACEBOOK identity yields two entries in ids, while identities
     * that identityToJson cannot map are left out.
     */
    public static String serializeAccount(AetherAccount account) {
        JSONObject json = null;
        JSONArray jsonIDs = null;

        try {
            json = new JSONObject();
            json.put("uid", account.getUID());

            List<AetherIdentity> ids = account.getIdentities();
            JSONObject jsonID;

            jsonIDs = new JSONArray();
            for (AetherIdentity id: ids) {
                // identityToJson may return a null value, so make sure we don't use
                // a null value.
                //
                jsonID = identityToJson(id);
                if (jsonID != null) {
                    jsonIDs.put(jsonID);
                }
            }

            json.put("ids", jsonIDs);
        } catch(JSONException ex) {
            ex.printStackTrace();
            return null;
        }//end of catch block
        return json.toString();
    }

    public static void setGameObjectName(String name) {
        sGameObjectName = name;
    }
    /**
     * Returns null for null input and also for text that fails to parse, after printing the parse
     * error, so callers must check for null either way.
     */
    public static JSONObject stringToJSONObject(String data) {
        JSONObject json = null;

        if (data == null) {
            return null;
        }//end of if block

        try {
            json = new JSONObject(data);
        } catch (JSONException ex) {
            // Nothing to do here
            ex.printStackTrace();
        }//end of catch block

        return json;
    }
}//end of AetherSDKBridge class
