/*
 * Computes MD5, SHA-1 and HMAC-SHA1 digests and returns them as lowercase hex strings; when the
 * algorithm or key is rejected it logs the error and returns an empty string. HMAC_SHA1 hashes a
 * whole buffer in one call. HMAC_SHA1_INIT, HMAC_SHA1_UPDATE and HMAC_SHA1_FINALIZE share one
 * static Mac so that a message can be fed in pieces. That streamed path needs INIT first, then any
 * number of UPDATE calls, then one FINALIZE. Every result is encoded by bytesToHex.
 */
package com.zenberix.fungi.Utility;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DCCryptoKit
{
    /**
     * Holds the open streamed HMAC between INIT and FINALIZE, and null means no stream is open.
     * Because the field is static, one stream is shared by all callers.
     */
    private static Mac hmacInstance = null;

    /**
     * One-shot HMAC that builds its own Mac on each call, so it never touches the streamed state.
     * A SHA-1 HMAC is 20 bytes, so a successful result is 40 hex characters.
     */
    public static String HMAC_SHA1(byte[] key, byte[] data)
    {
        String resultString = "";

        try
        {
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            byte[] result = mac.doFinal(data);

            resultString = bytesToHex(result);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("DCCryptoKit", "HMAC_SHA1 - Invalid algorithm");

            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            Log.e("DCCryptoKit", "HMAC_SHA1 - Invalid key");

            e.printStackTrace();
        }

        return resultString;
    }

    public static String HMAC_SHA1_FINALIZE()
    {
        if (hmacInstance == null)
        {
            Log.e("DCCryptoKit", "HMAC_SHA1_FINALIZE - instance is not initialized yet");

            return "";
        }

        // Clearing the field after doFinal means a following UPDATE or FINALIZE only logs and does
        // nothing until INIT runs again.
        byte[] result = hmacInstance.doFinal();
        hmacInstance = null;

        return bytesToHex(result);
    }

    /**
     * Starts a new stream by assigning a fresh Mac to the shared field, which drops whatever an
     * earlier unfinished stream had accumulated.
     */
    public static void HMAC_SHA1_INIT(byte[] key)
    {
        try
        {
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA1");
            hmacInstance = Mac.getInstance("HmacSHA1");
            hmacInstance.init(secretKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("DCCryptoKit", "HMAC_SHA1_INIT - Invalid algorithm");

            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            Log.e("DCCryptoKit", "HMAC_SHA1_INIT - Invalid key");

            e.printStackTrace();
        }
    }

    public static void HMAC_SHA1_UPDATE(byte[] data)
    {
        if (hmacInstance == null)
        {
            Log.e("DCCryptoKit", "HMAC_SHA1_UPDATE - instance is not initialized yet");

            return;
        }

        hmacInstance.update(data);
    }

    public static String MD5(byte[] data)
    {
        String resultString = "";

        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            byte[] result = messageDigest.digest();

            resultString = bytesToHex(result);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("DCCryptoKit", "MD5 - Invalid algorithm");

            e.printStackTrace();
        }

        return resultString;
    }

    public static String SHA1(byte[] data)
    {
        String resultString = "";

        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(data);
            byte[] result = messageDigest.digest();

            resultString = bytesToHex(result);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("DCCryptoKit", "SHA1 - Invalid algorithm");

            e.printStackTrace();
        }

        return resultString;
    }

    /**
     * Writes two characters per byte, high nibble first, so the output is always twice the input
     * length; an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] p_bytes)
    {
        char[] base16Image = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        final char[] result = new char[p_bytes.length * 2];

        for (int i = 0; i < p_bytes.length; i++)
        {
            // Masking with 0xFF turns the signed byte into 0..255 so the shift and the index stay
            // in range: byte -1 becomes 255 and encodes as "ff", and byte 10 encodes as "0a".
            int byteVal = p_bytes[i] & 0xFF;
            result[i * 2] = base16Image[byteVal >>> 4];
            result[i * 2 + 1] = base16Image[byteVal & 0x0F];
        }

        return new String(result);
    }
}
