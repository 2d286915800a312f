/*
 * Supplies a list of plugin class names, each as a string.
 */
package com.dordenix.aether.core;

import java.util.List;

public interface AetherPluginRegistry {
    List<String> getPluginClasses();
}
