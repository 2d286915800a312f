package com.dordenix.aether.registry;

import java.util.ArrayList;
import java.util.List;

/**
	This class is used to generate a list of all Aether Plugins to initialize at runtime.

	The MasterRegistry contains no Android dependencies, and can be used as a way to
	map across Aether Plugins. 

	In order to utilize this, add a new package entry to the registry in the constructor.
 */
public class MasterRegistry {
	/**
	 * Entries are fully qualified package names kept in insertion order. Nothing here removes
	 * duplicates, so adding the same name twice lists it twice.
	 */
	private List<String> registry = new ArrayList<String>();

	/**
	 * Each new instance builds its own list of 21 entries.
	 */
	public MasterRegistry() {
        registry.add("com.dordenix.aether.plugin.pay");
        registry.add("com.dordenix.aether.plugin.mediation.admob");
        registry.add("com.dordenix.aether.plugin.auth");
        registry.add("com.dordenix.aether.plugin.consent");
        registry.add("com.dordenix.aether.plugin.mediation.tapdaq");
        registry.add("com.dordenix.aether.plugin.mediation.applovin");
        registry.add("com.dordenix.aether.plugin.locale");
        registry.add("com.dordenix.aether.plugin.mediation");
        registry.add("com.dordenix.aether.plugin.analytics.firebase");
        registry.add("com.dordenix.aether.plugin.mediation.adcolony");
        registry.add("com.dordenix.aether.plugin.mediation.heyzap");
        registry.add("com.dordenix.aether.plugin.mediation.ironsrc");
        registry.add("com.dordenix.aether.plugin.analytics.appsflyer");
        registry.add("com.dordenix.aether.plugin.mediation.vungle");
        registry.add("com.dordenix.aether.plugin.mediation.chartboost");
        registry.add("com.dordenix.aether.plugin.analytics");
        registry.add("com.dordenix.aether.plugin.mediation.unityads");
        registry.add("com.dordenix.aether.plugin.analytics.flurry");
        registry.add("com.dordenix.aether.plugin.mediation.fan");
        registry.add("com.dordenix.aether.plugin.mediation.webview");
        registry.add("com.dordenix.aether.plugin.mediation.dispatch");
    }

    /**
     * Returns the internal list itself rather than a copy, so any change a caller makes is seen by
     * every later caller of this instance.
     */
    public final List<String> getPluginClasses() { return registry; }
}
