package com.dordenix.aether.plugin.auth;

public class CustomIdentity extends AetherIdentity
{
    public CustomIdentity(String mId)
    {
        setId(mId);
    }

    @Override
    public AetherIdentityType getType()
    {
        return AetherIdentityType.CUSTOM;
    }
}
