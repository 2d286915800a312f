/*
 * Forwards each AuthService.Listener event straight to a matching native method. Account events
 * carry the account as JSON text from AetherSDKBridge.serializeAccount, which may be null if
 * serialization failed. Failure events pass status code, error code, refId and message unchanged
 * as separate arguments. No game object name is needed here, unlike the reflection-based listener.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;

public class AuthServiceJniListener implements AuthService.Listener {
    @Override
    public void onAuthenticated(AetherAccount acc) {
        Aether_Auth_onAuthenticated(AetherSDKBridge.serializeAccount(acc));
    }
    @Override
    public void onAuthenticationFailed(int statusCode, long errCode, String refId, String msg) {
        Aether_Auth_onAuthenticationFailed(statusCode, errCode, refId, msg);
    }
    @Override
    public void onAuthenticationRenewed(AetherAccount acc) {
        Aether_Auth_onAuthenticationRenewed(AetherSDKBridge.serializeAccount(acc));
    }
    @Override
    public void onLinkIdentity() {
        Aether_Auth_onLinkIdentity();
    }
    @Override
    public void onLinkIdentityFailed(int statusCode, long errCode, String refId, String msg) {
        Aether_Auth_onLinkIdentityFailed(statusCode, errCode, refId, msg);
    }

    /**
     * Declared native, so JNI binds each method by this class and its method name; renaming one or
     * moving the class breaks that binding.
     */
    private native void Aether_Auth_onAuthenticated(String accountJSONStr);
    private native void Aether_Auth_onAuthenticationFailed(int statusCode, long errCode, String refId, String msg);
    private native void Aether_Auth_onAuthenticationRenewed(String accountJSONStr);
    private native void Aether_Auth_onLinkIdentity();
    private native void Aether_Auth_onLinkIdentityFailed(int statusCode, long errCode, String refId, String msg);

}//end of AuthServiceJniListener class
