package com.dordenix.aether.plugin.auth;

/**
 * Aether Master Identity, identified by the account UID.
 */
public class MasterIdentity extends AetherIdentity
{
    public MasterIdentity(String id)
    {
        this.mId = id;
    }

    @Override
    public AetherIdentityType getType()
    {
        return AetherIdentityType.MASTER;
    }
}
