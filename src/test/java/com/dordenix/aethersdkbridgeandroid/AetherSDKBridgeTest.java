/*
 * Unit-tests three static helpers of AetherSDKBridge without booting the SDK: serializing an
 * account to JSON, packing a mediation error into a pipe-separated string, and parsing JSON
 * leniently.
 */
package com.dordenix.aethersdkbridgeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.CustomIdentity;
import com.dordenix.aether.plugin.auth.FacebookIdentity;
import com.dordenix.aether.plugin.auth.MasterIdentity;
import com.dordenix.aether.plugin.auth.UserPwIdentity;
import com.dordenix.aether.plugin.mediation.MediationError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON helpers that both bridges send through. */
@RunWith(RobolectricTestRunner.class)
public class AetherSDKBridgeTest {

    @Test
    public void serializeAccountMapsEveryIdentityType() throws Exception {
        AetherAccount acc = new AetherAccount();
        acc.setUID("u-1");
        acc.addIdentity(new MasterIdentity("m1"));
        acc.addIdentity(new UserPwIdentity("p1", "hash"));
        acc.addIdentity(new FacebookIdentity("f1", "fbtoken"));
        acc.addIdentity(new CustomIdentity("c1"));

        // ids keeps the order in which identities were added. Each type writes its idType tag,
        // plus only its own extra field (pw or token).
        JSONObject json = new JSONObject(AetherSDKBridge.serializeAccount(acc));
        assertEquals("u-1", json.getString("uid"));
        assertEquals("[{\"idType\":\"uid\",\"uid\":\"m1\"},"
                + "{\"idType\":\"pw\",\"uid\":\"p1\",\"pw\":\"hash\"},"
                + "{\"idType\":\"fb\",\"uid\":\"f1\",\"token\":\"fbtoken\"},"
                + "{\"idType\":\"custom\",\"uid\":\"c1\"}]", json.getJSONArray("ids").toString());
    }

    @Test
    public void packMediationErrorWritesNullFieldsEmpty() {
        // The fields are status, error code and then the two strings, joined by |, with each null
        // written as an empty string.
        assertEquals("2|1001||", AetherSDKBridge.packMediationError(new MediationError(2, 1001, null, null)));
        // A | inside the last string is written as is.
        assertEquals("0|7|r|a|b", AetherSDKBridge.packMediationError(new MediationError(0, 7, "r", "a|b")));
    }

    @Test
    public void stringToJSONObjectGivesNullForBadText() throws Exception {
        // Malformed text and null both give null rather than an exception.
        assertNull(AetherSDKBridge.stringToJSONObject("{not json"));
        assertNull(AetherSDKBridge.stringToJSONObject(null));
        assertEquals(3, AetherSDKBridge.stringToJSONObject("{\"a\":3}").getInt("a"));
    }
}
