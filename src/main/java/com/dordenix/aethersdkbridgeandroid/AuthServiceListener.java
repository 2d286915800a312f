package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;

import java.lang.reflect.Method;

public class AuthServiceListener implements AuthService.Listener {

    //
    //  AUTHSERVICE.LISTENER IMPLEMENTATION
    //=====================================================================
    @Override
    public void onAuthenticated(AetherAccount acc) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                // The class and method are looked up on every call rather than cached, and a
                // missing Unity class or method lands in the catch below.
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                                               String.class,
                                                               String.class);
                String data = AetherSDKBridge.serializeAccount(acc);
                // If serializeAccount returned null, string concatenation makes the message end in
                // #null.
                String msg = "auth://onAuthenticated#" + data;
                // The target is a static method, so the receiver argument is null; the three
                // strings are object name, method name and message.
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end of catch block
    }

    @Override
    public void onAuthenticationFailed(int statusCode, long errCode, String refId, String msg) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                                               String.class,
                                                               String.class);
                // Unlike packMediationError, a null refId or msg is not replaced, so concatenation
                // writes it as null; e.g. 401, 7, null, null gives 401|7|null|null.
                String data = Integer.toString(statusCode) + "|" +
                              Long.toString(errCode) + "|" +
                              refId + "|" + msg;
                String baseMsg = "auth://onAuthenticationFailed#" + data;
                m.invoke(null, name, "dispatch", baseMsg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end of catch block
    }
    @Override
    public void onAuthenticationRenewed(AetherAccount acc) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                                               String.class,
                                                               String.class);
                String data = AetherSDKBridge.serializeAccount(acc);
                String msg = "auth://onAuthenticationRenewed#" + data;
                m.invoke(null, name, "dispatch", msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end of catch block
    }

    @Override
    public void onLinkIdentity() {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                                               String.class,
                                                               String.class);
                // This is the only auth message with no hash or data part, so the receiver must
                // accept a bare event URL.
                m.invoke(null, name, "dispatch", "auth://onLinkIdentity");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end of catch block
    }
    @Override
    public void onLinkIdentityFailed(int statusCode, long errCode, String refId, String msg) {
        try {
            String name = AetherSDKBridge.getGameObjectName();
            if (name != null) {
                Method m = Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredMethod("UnitySendMessage", String.class,
                                                               String.class,
                                                               String.class);
                String data = Integer.toString(statusCode) + "|" +
                              Long.toString(errCode) + "|" +
                              refId + "|" + msg;
                String baseMsg = "auth://onLinkIdentityFailed#" + data;
                m.invoke(null, name, "dispatch", baseMsg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end of catch block
    }
}//end of AuthServiceListener class
