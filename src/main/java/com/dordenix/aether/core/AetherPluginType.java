package com.dordenix.aether.core;

/**
 * The kinds a class can declare through AetherPlugin.type.
 */
public enum AetherPluginType {
    Service,
    ServicePlugin
}
