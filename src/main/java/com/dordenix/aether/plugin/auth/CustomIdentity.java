/*
 * An identity of type CUSTOM that carries only an id and no token.
 */
package com.dordenix.aether.plugin.auth;

public class CustomIdentity extends AetherIdentity
{
    public CustomIdentity(String id)
    {
        setId(id);
    }

    @Override
    public AetherIdentityType getType()
    {
        return AetherIdentityType.CUSTOM;
    }
}
