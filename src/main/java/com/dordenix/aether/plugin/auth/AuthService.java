/*
 * Contract for the auth plugin, registered under the id "auth". Callers authenticate with an API
 * key and secret, link identities and read the account. Results come back through Listener
 * callbacks, which report success and renewal, or failure with an HTTP status, error code,
 * reference id and message.
 */
package com.dordenix.aether.plugin.auth;

import com.dordenix.aether.core.AetherServicePlugin;

public interface AuthService extends AetherServicePlugin {

    String ID = "auth";

    public void authenticate(String apiKey, String apiSecret, String[] services, AetherIdentity preferredIdentity);
    public void clearListeners();
    public void copyFriendlyUserId();
    public AetherAccount getAccount();
    public String getFriendlyUserId();
    public void linkIdentity(AetherIdentity identity);
    public void registerListener(Listener l);
    public void removeListener(Listener l);
    public void overrideEndpoint(String url);

    public interface Listener {
        public void onAuthenticated(AetherAccount account);
        public void onAuthenticationFailed(int statusCode, long errorCode, String refId, String msg);
        public void onAuthenticationRenewed(AetherAccount account);
        public void onLinkIdentity();
        public void onLinkIdentityFailed(int statusCode, long errorCode, String refId, String msg);
    }

}
