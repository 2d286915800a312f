/*
 * Enumerates the four identity kinds declared in the auth plugin's package.
 */
package com.dordenix.aether.plugin.auth;

public enum AetherIdentityType {
    USERPW,
    MASTER,
    FACEBOOK,
    CUSTOM
}
