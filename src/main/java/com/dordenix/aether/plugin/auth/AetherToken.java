/*
 * Session token built from a JWT. fromJWT decodes the claims in the middle segment and reads
 * expiry, two user ids, a token string and a list of services, keeping the raw JWT as well. Expiry
 * checks compare the current clock to the stored date, and shouldReauth adds a 30-second margin.
 */
package com.dordenix.aether.plugin.auth;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines an authentication token returned from the auth service.
 */
public class AetherToken {

    private static final String LOG_TAG = "Aether";

    private final String mUID;
    private final String mUID2;
    private final String mToken;
    private final Date mExpires;
    private final List<AetherServiceInfo> mServices;
    private final String mJWT;

    public AetherToken(String uid, String uid2, String token, Date expires, ArrayList<AetherServiceInfo> services, String jwt)
    {
        mUID = uid;
        mUID2 = uid2;
        mToken = token;
        mExpires = expires;
        mServices = services;
        mJWT = jwt;
    }

    private static JSONObject decodeJWT(String jwt) throws JSONException {
        // Splits on a literal dot into header, payload and signature segments.
        String[] parts = jwt.split("\\.");

        if (parts.length != 3)
            throw new IllegalArgumentException("Invalid session token format");

        String payload = parts[1];
        // Base64url text arrives without padding, so a 10-character payload gets two '=' to reach
        // 12.
        while (payload.length() % 4 > 0) {
            payload = payload + "=";
        }
        // URL_SAFE reads '-' and '_' where standard Base64 uses '+' and '/'.
        byte[] decodedPayload = Base64.decode(payload, Base64.URL_SAFE);
        String s = new String(decodedPayload, Charset.forName("UTF-8"));
        return new JSONObject(s);
    }

    public static AetherToken fromJWT(String jwt)
    {
        try {
            JSONObject claims = decodeJWT(jwt);

            // exp counts seconds, so multiplying by 1000 gives the milliseconds Date expects; for
            // example, 1000 becomes 1000000.
            Date expiration = new Date(claims.getLong("exp") * 1000);

            // svc holds a JSON array stored as a string, so it is parsed a second time.
            String svcData = claims.getString("svc");
            JSONArray services = new JSONArray(svcData);

            ArrayList<AetherServiceInfo> serviceList = new ArrayList<>();
            for (int i = 0; i < services.length(); i++) {
                JSONObject svcObj = services.getJSONObject(i);

                // Entries that lack any of the three keys are skipped instead of failing the whole
                // token.
                if (svcObj.has("svc") && svcObj.has("uid") && svcObj.has("url")) {
                    serviceList.add(new AetherServiceInfo(svcObj.getString("uid"), svcObj.getString("svc"), svcObj.getString("url")));
                }
            }
            return new AetherToken(claims.getString("uid"), claims.getString("uid2"), claims.getString("tk"), expiration, serviceList, jwt);
        } catch (JSONException jErr) {
            Log.e(LOG_TAG, "Error decoding JWT", jErr);
            return null;
        }
    }

    public Date getExpiry()
    {
        return mExpires;
    }

    public String getJWT() {
        return mJWT;
    }

    /**
     * Copies into a new array, so callers cannot change the stored list through it.
     */
    public AetherServiceInfo[] getServices()
    {
        AetherServiceInfo[] empty = new AetherServiceInfo[0];
        return mServices.toArray(empty);
    }

    public String getToken()
    {
        return mToken;
    }

    public String getUID()
    {
        return mUID;
    }

    public String getUID2()
    {
        return mUID2;
    }

    /**
     * At the exact expiry instant this is still false, because after is strict.
     */
    public boolean isExpired()
    {
        Date now = new Date();
        return now.after(mExpires);
    }

    /**
     * True once now plus 30 seconds is past expiry, so with 20 seconds left it returns true while
     * isExpired is still false.
     */
    public boolean shouldReauth() {
        Date checkExpiry = new Date();
        Long offsetMS = checkExpiry.getTime();
        offsetMS = offsetMS + (1000 * 30); // 30 seconds
        checkExpiry.setTime(offsetMS);
        return checkExpiry.after(mExpires);
    }
}
