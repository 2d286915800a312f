/*
 * Checks DCCryptoKit's hex digests against fixed test vectors. It also checks that the static
 * incremental HMAC-SHA1 state gives the one-shot result and is used up by finalize.
 */
package com.zenberix.fungi;

import static org.junit.Assert.assertEquals;

import com.zenberix.fungi.Utility.DCCryptoKit;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Digests against known vectors (RFC 2202, RFC 1321, FIPS 180). */
@RunWith(RobolectricTestRunner.class)
public class DCCryptoKitTest {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void knownVectors() {
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", DCCryptoKit.HMAC_SHA1(bytes("Jefe"), bytes("what do ya want for nothing?")));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DCCryptoKit.MD5(bytes("abc")));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DCCryptoKit.SHA1(bytes("abc")));
        // Each byte becomes two lowercase hex digits: 0 keeps its leading zero, and -1 reads as
        // ff.
        assertEquals("000aff", DCCryptoKit.bytesToHex(new byte[] {0, 10, -1}));
    }

    @Test
    public void incrementalEqualsOneShotAndFinalizeNeedsInit() {
        DCCryptoKit.HMAC_SHA1_INIT(bytes("Jefe"));
        DCCryptoKit.HMAC_SHA1_UPDATE(bytes("what do ya "));
        DCCryptoKit.HMAC_SHA1_UPDATE(bytes("want for nothing?"));
        // Two updates over the split message must give the same digest as the one-shot call.
        assertEquals(DCCryptoKit.HMAC_SHA1(bytes("Jefe"), bytes("what do ya want for nothing?")), DCCryptoKit.HMAC_SHA1_FINALIZE());
        // After a finalize, updates without a new INIT are expected to be dropped, and the next
        // finalize returns an empty string.
        DCCryptoKit.HMAC_SHA1_UPDATE(bytes("ignored"));
        assertEquals("", DCCryptoKit.HMAC_SHA1_FINALIZE());
    }
}
