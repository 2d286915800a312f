/*
 * Stand-in for the game's native (C++) side of com.zenberix.fungi.Utility.DCSocialKit: a
 * Robolectric shadow of its native method, recording each call in NativeCalls.
 */
package nativeside;

import com.zenberix.fungi.Utility.DCSocialKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DCSocialKit.class, isInAndroidSdk = false)
public class ShadowDCSocialKit {

    @Implementation
    protected static void nativeOnGoogleSignedIn(boolean signedIn, int listener) {
        NativeCalls.record("DCSocialKit.nativeOnGoogleSignedIn", signedIn, listener);
    }
}
