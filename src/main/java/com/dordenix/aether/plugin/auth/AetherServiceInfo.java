package com.dordenix.aether.plugin.auth;

/**
 * One backend service granted by the auth token: the account's uid there, the service's name and
 * its URL.
 */
public class AetherServiceInfo {

    private final String mUID;
    private final String mName;
    private final String mUrl;

    public AetherServiceInfo(String uid, String svc, String url)
    {
        mUID = uid;
        mName = svc;
        mUrl = url;
    }

    public String getName()
    {
        return mName;
    }

    public String getUrl()
    {
        return mUrl;
    }
}
