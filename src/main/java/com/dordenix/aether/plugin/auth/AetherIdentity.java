/*
 * Base for a linked login identity, holding an id and a token, with each subclass reporting its
 * own identity type.
 */
package com.dordenix.aether.plugin.auth;

public abstract class AetherIdentity {

    protected String mId;
    protected String mToken;

    public abstract AetherIdentityType getType();

    public String getId() {
        return mId;
    }

    public String getToken() {
        return mToken;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public void setToken(String token)
    {
        mToken = token;
    }

}
