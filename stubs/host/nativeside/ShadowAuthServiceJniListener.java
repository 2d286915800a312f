/*
 * Stand-in for the game's native (C++) side of com.dordenix.aethersdkbridgeandroid.AuthServiceJniListener:
 * a Robolectric shadow of its native methods, recording each call in NativeCalls.
 */
package nativeside;

import com.dordenix.aethersdkbridgeandroid.AuthServiceJniListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AuthServiceJniListener.class, isInAndroidSdk = false)
public class ShadowAuthServiceJniListener {

    private static final String N = "AuthServiceJniListener.";

    @Implementation
    protected void Aether_Auth_onAuthenticated(String accountJSONStr) {
        NativeCalls.record(N + "Aether_Auth_onAuthenticated", accountJSONStr);
    }

    @Implementation
    protected void Aether_Auth_onAuthenticationFailed(int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Auth_onAuthenticationFailed", statusCode, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Auth_onAuthenticationRenewed(String accountJSONStr) {
        NativeCalls.record(N + "Aether_Auth_onAuthenticationRenewed", accountJSONStr);
    }

    @Implementation
    protected void Aether_Auth_onLinkIdentity() {
        NativeCalls.record(N + "Aether_Auth_onLinkIdentity");
    }

    @Implementation
    protected void Aether_Auth_onLinkIdentityFailed(int statusCode, long errCode, String refId, String msg) {
        NativeCalls.record(N + "Aether_Auth_onLinkIdentityFailed", statusCode, errCode, refId, msg);
    }
}
