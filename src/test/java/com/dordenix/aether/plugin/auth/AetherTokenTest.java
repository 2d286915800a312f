/*
 * Checks that AetherToken.fromJWT reads the claims of a three-part token's middle segment, derives
 * expiry and renewal state from "exp", and keeps only service entries that carry a url. A helper
 * builds each token around a claims string, and two tests compare the getters with the claims and
 * feed it broken input. Per the expected outcomes, broken input either throws or yields null,
 * depending on which part is wrong.
 */
package com.dordenix.aether.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AetherTokenTest {
    /** A token whose payload is unpadded URL-safe base64, as the backend sends it. */
    private static String jwt(String claims) {
        // Only the middle segment varies; the fixed first and last segments just give the string
        // the three dot-separated parts a token needs.
        return "eyJhbGciOiJIUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    @Test
    public void parsesClaimsAndServicesSkippingIncompleteEntries() {
        // "exp" is in seconds, 20 s ahead of now: the token is not expired, yet it is inside the
        // 30 s renewal window, and getExpiry must scale it to milliseconds.
        long exp = System.currentTimeMillis() / 1000 + 20;
        // The services list is itself a JSON string nested inside the claims, so its quotes are
        // escaped twice; the second entry has no url and is expected to be dropped.
        String svc = "[{\\\"svc\\\":\\\"mediation\\\",\\\"uid\\\":\\\"u1\\\",\\\"url\\\":\\\"http://m\\\"},{\\\"svc\\\":\\\"telemetry\\\",\\\"uid\\\":\\\"u1\\\"}]";
        String jwt = jwt("{\"uid\":\"u1\",\"uid2\":\"123456789012345\",\"tk\":\"~~~~~~\",\"exp\":" + exp + ",\"svc\":\"" + svc + "\"}");
        AetherToken token = AetherToken.fromJWT(jwt);

        assertEquals("u1", token.getUID());
        assertEquals("123456789012345", token.getUID2());
        assertEquals("~~~~~~", token.getToken());      // encodes to "fn5-", a URL-safe character
        assertEquals(jwt, token.getJWT());
        assertEquals(exp * 1000, token.getExpiry().getTime());
        assertEquals(1, token.getServices().length);
        assertEquals("http://m", token.getServices()[0].getUrl());
        assertFalse(token.isExpired());
        assertTrue(token.shouldReauth());       // less than 30 s left
    }

    @Test
    public void malformedTokens() {
        // Two segments throw, while a well-formed token with a bad payload below returns null
        // instead.
        assertThrows(IllegalArgumentException.class, () -> AetherToken.fromJWT("only.two"));
        assertNull(AetherToken.fromJWT(jwt("not json")));
        // Every other claim is present, so a missing "svc" alone is enough to reject the token.
        assertNull(AetherToken.fromJWT(jwt("{\"uid\":\"u1\",\"uid2\":\"x\",\"tk\":\"t\",\"exp\":1}")));   // no svc
    }
}
