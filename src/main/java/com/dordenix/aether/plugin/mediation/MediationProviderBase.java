/*
 * Gives MediationProvider default behaviour: no lifecycle listener, returned as null, and a stop
 * that ignores its placement; subclasses override only what they need.
 */
package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.core.ActivityLifecycleListener;

@SuppressWarnings("unused")
public abstract class MediationProviderBase implements MediationProvider {
	@Override
	public ActivityLifecycleListener getActivityLifecycleListener() {
		// Default implementation
		return null;
	}

	@Override
	public void stop(String placement) {
		// do nothing by default.
	}
}
