/*
 * An identity of type FACEBOOK that carries both an id and a token, set together on construction.
 */
package com.dordenix.aether.plugin.auth;

public class FacebookIdentity extends AetherIdentity
{

    public FacebookIdentity(String id, String token)
    {
        setId(id);
        setToken(token);
    }

    @Override
    public AetherIdentityType getType()
    {
        return AetherIdentityType.FACEBOOK;
    }
}
