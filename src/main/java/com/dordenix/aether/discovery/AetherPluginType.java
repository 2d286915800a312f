/*
 * The two kinds a plugin can be: a Service or a ServicePlugin.
 */
package com.dordenix.aether.discovery;

public enum AetherPluginType {
    Service,
    ServicePlugin
}
