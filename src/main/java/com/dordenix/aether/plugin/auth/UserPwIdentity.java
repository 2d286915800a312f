/*
 * An identity of type USERPW whose token holds the second constructor argument, which
 * buildIdentityInfo sends as "pw".
 */
package com.dordenix.aether.plugin.auth;

public class UserPwIdentity extends AetherIdentity
{
    public UserPwIdentity(String id, String pwHash)
    {
        setId(id);
        setToken(pwHash);
    }

    @Override
    public AetherIdentityType getType()
    {
        return AetherIdentityType.USERPW;
    }
}
