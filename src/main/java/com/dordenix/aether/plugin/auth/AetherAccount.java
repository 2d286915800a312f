/*
 * Keeps account state: a user id, linked identities, and the current token, with login status
 * worked out from token expiry. Identities are matched by type and id, so adding one replaces any
 * stored entry with the same pair.
 */
package com.dordenix.aether.plugin.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class representing someone's Aether Account.
 */
public class AetherAccount {

    private String mUID;
    private List<AetherIdentity> mIdentities;
    private AetherToken mToken;

    public AetherAccount()
    {
        mIdentities = new ArrayList<>();
    }

    public void addIdentity(AetherIdentity identity)
    {
        Iterator<AetherIdentity> iter = mIdentities.iterator();
        while (iter.hasNext())
        {
            AetherIdentity currentId = iter.next();
            // Each stored identity must have a non-null id, or equals is called on null and
            // throws.
            if (currentId.getType() == identity.getType() && currentId.getId().equals(identity.getId()))
            {
                iter.remove();
            }
        }
        // Added at the end even after a removal, so a replaced identity moves to the last
        // position.
        mIdentities.add(identity);
    }

    public List<AetherIdentity> getIdentities()
    {
        // The read-only view means identities can only be added through addIdentity.
        if (mIdentities != null)
            return Collections.unmodifiableList(mIdentities);
        else
            return Collections.emptyList();
    }

    public AetherToken getToken()
    {
        return mToken;
    }

    public String getUID()
    {
        return mUID;
    }

    /**
     * False with no token, otherwise true until the token's expiry time passes.
     */
    public Boolean isLoggedIn()
    {
        if (mToken != null)
        {
            return !mToken.isExpired();
        }
        return false;
    }

    public void setToken(AetherToken token)
    {
        mToken = token;
    }

    public void setUID(String uid)
    {
        mUID = uid;
    }

}
