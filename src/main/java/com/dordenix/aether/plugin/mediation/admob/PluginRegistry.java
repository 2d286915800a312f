package com.dordenix.aether.plugin.mediation.admob;

import java.util.ArrayList;
import java.util.List;

/**
 * Make sure to register your AetherPlugin implementations here.
 */

public class PluginRegistry {

    /** Class names of the AetherPlugin providers in this package */
    private List<String> registry;

    /**
     * Entries must be fully qualified class names. getPluginClasses() returns this list itself, so
     * callers can change it.
     */
    public PluginRegistry() {
        this.registry = new ArrayList<>();
        this.registry.add("com.dordenix.aether.plugin.mediation.admob.AdmobMediationProvider");
    }

    public final List<String> getPluginClasses() {
        return registry;
    }

}
