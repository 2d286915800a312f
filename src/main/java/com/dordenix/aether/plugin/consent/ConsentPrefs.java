/*
 * Holds the three consent flags in memory. They are read from private preferences on construction
 * and by reload(), and written only by apply(). The setters change the in-memory copy alone, and
 * keys that are missing read as false.
 */
package com.dordenix.aether.plugin.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

/**
 * Data class used to wrap user-provided consent data.
 */
public class ConsentPrefs {

	private boolean isShown;
	private boolean analyticsAllowed;
	private boolean targetedAdsAllowed;

	/**
	 * Holding the context strongly would risk a memory leak, so it is weakly referenced.
	 */
	private WeakReference<Context> ctx;

	// ConsentPrefs implementation ===================================

	/**
	 * Please use {@link ConsentService#getConsentPrefs()}
	 */
	ConsentPrefs(Context ctx) {
		// A weak reference, so this object does not keep an activity alive; reload() and apply()
		// need that context to still be reachable.
		this.ctx = new WeakReference<>(ctx);

		reload();
	}

	public void apply() {
		// Writes all three flags in one edit through SharedPreferences.apply, which updates memory
		// at once and writes to disk in the background.
		this.ctx.get()
				.getSharedPreferences("gdpr.dat", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("shown", isShown)
				.putBoolean("analytics", analyticsAllowed)
				.putBoolean("targetedAds", targetedAdsAllowed)
				.apply();
	}

	public boolean getAnalyticsAllowed() {
		return analyticsAllowed;
	}

	public boolean getGDPRDialogShown() {
		return isShown;
	}

	public boolean getTargetedAdsAllowed() {
		return targetedAdsAllowed;
	}

	public void reload() {
		//Load our settings
		SharedPreferences prefs = this.ctx.get()
				.getSharedPreferences("gdpr.dat", Context.MODE_PRIVATE);
		// Overwrites any setter changes that apply() has not saved.
		isShown = prefs.getBoolean("shown", false);
		analyticsAllowed = prefs.getBoolean("analytics", false);
		targetedAdsAllowed = prefs.getBoolean("targetedAds", false);
	}

	public void setAnalyticsAllowed(boolean allowed) {
		this.analyticsAllowed = allowed;
	}

	public void setGDPRDialogShown(boolean shown) {
		this.isShown = shown;
	}

	public void setTargetedAdsAllowed(boolean allowed) {
		this.targetedAdsAllowed = allowed;
	}
}
