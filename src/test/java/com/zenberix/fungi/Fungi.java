package com.zenberix.fungi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPlay;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import nativeside.GameStore;
import nativeside.NativeCalls;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.Robolectric;

/** Shared test helpers: a fresh game (activity, empty native side and Play account), kit calls by name, signed purchases. */
final class Fungi {

    private static KeyPair keys;

    private Fungi() {
    }

    static Activity startGame() {
        NativeCalls.clear();
        GameStore.reset();
        TestPlay.reset();
        return Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    }

    /** Calls the kit's public static method of that name and arity. */
    static Object call(Class<?> kit, String name, Object... args) throws Exception {
        for (Method method : kit.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(kit.getName() + "." + name);
    }

    /** Makes the game's billing key pair (once) and gives the game its public key. */
    static void giveGameKey() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        GameStore.publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** A completed purchase of productId, signed with the game's key (or, when forged, with another text). */
    static Purchase purchase(String productId, boolean forged) throws Exception {
        String json = "{\"orderId\":\"GPA." + productId + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-"
                + productId + "\",\"purchaseState\":0,\"acknowledged\":false}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update((forged ? json + " " : json).getBytes(StandardCharsets.UTF_8));
        return TestPlay.purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    static boolean owned(Purchase purchase) {
        for (Purchase owned : TestPlay.owned()) if (owned.getPurchaseToken().equals(purchase.getPurchaseToken())) return true;
        return false;
    }

    static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(text + " lacks " + part, text.contains(part));
    }
}
