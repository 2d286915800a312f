package com.dordenix.aether.plugin.mediation;

import android.content.Context;

import com.dordenix.aether.core.ActivityLifecycleListener;

import org.json.JSONObject;

/**
 * An ad network plugged into the mediation service.
 */
public interface MediationProvider {
	/**
	 * Returns false when the provider can't start with this config.
	 */
	boolean initWithData(Context context, JSONObject config);
	boolean isReady();
	void preload(String placementId, JSONObject config);
	void start(String placementId, JSONObject opts);
	void stop(String placementId);
	void setMediationListener(MediationService.Listener listener);
	ActivityLifecycleListener getActivityLifecycleListener();
}
