package com.dordenix.aether.discovery;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the SDK's root class, the one that discovers and registers the plugins.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AetherSDKRoot {
}
