package com.dordenix.aether.plugin.consent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.android.volley.RequestQueue;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.locale.LocaleService;

import java.lang.ref.WeakReference;

/**
 * AetherSDK plugin for consent
 */
@AetherPlugin(type = AetherPluginType.Service, id = "consent")
public class ConsentServiceImpl extends ActivityLifecycleListener implements ConsentService {

	/**
	 * A pointer to the current activity, weakly retained.
	 */
	private WeakReference<Activity> activityRef;

	/**
	 * Compared case-insensitively against the region part of the current locale.
	 */
	private final String[] EU_countries = new String[] {
			/* BE */       				//Belgium
			"BE",
			/* BG */            			//Bulgaria
			"BG",
			/* CZ */            			//Czech Republic
			"CZ",
			/* DK */            			//Denmark
			"DK",
			/* DE */            			//Germany
			"DE",
			/* EE */            			//Estonia
			"EE",
			/* IE */            			//Ireland
			"IE",
			/* GR */             			//Greece
			"GR",
			/* ES */            			//Spain
			"ES",
			/* FR */            			//France
			"FR",
			/* HR */            			//Croatia
			"HR",
			/* IT */            			//Italy
			"IT",
			/* CY */            			//Cyprus
			"CY",
			/* LV */            			//Latvia
			"LV",
			/* LT */            			//Lithuania
			"LT",
			/* LU */              			//Luxembourg
			"LU",
			/* HU */              			//Hungary
			"HU",
			/* MT */             			//Malta
			"MT",
			/* NL */            			//Netherlands
			"NL",
			/* AT */            			//Austria
			"AT",
			/* PL */            			//Poland
			"PL",
			/* PT */            			//Portugal
			"PT",
			/* RO */            			//Romania
			"RO",
			/* SI */            			//Slovenia
			"SI",
			/* SK */             			//Slovakia
			"SK",
			/* FI */            			//Finland
			"FI",
			/* SE */            			//Sweden
			"SE",
			/* GB */          		//United Kingdom
			"GB",
	};

	private boolean isEUOverride;
	private boolean isEUOverrideActive;

	// ConsentServiceImpl implementation ============================

	/**
	 * @return true if the {@link LocaleService} indicates we are located in a region where GDPR
	 * has effect, or {@link #overrideIsEU(boolean)} was given a value.
	 */
	private boolean isEU() {
		// An override takes precedence over the locale until clearIsEU() is called.
		if (isEUOverrideActive)
			return isEUOverride;

		// Is this a European country?
		try {
			// A missing service or one of the wrong type throws, and the catch below treats that
			// as non-EU.
			LocaleService svc = (LocaleService) AetherSDK.getService("locale");
			String currentLocale = svc.getCurrentLocale();
			// Only a two-part tag is checked. "fr-FR" gives "FR" and matches, while "fr" or
			// "zh-Hant-TW" counts as non-EU.
			String[] parts = currentLocale.split("-");
			if (parts.length == 2) {
				for (String country : EU_countries) {
					if (parts[1].equalsIgnoreCase(country))
						return true;
				}
			}
		} catch (Exception e) {
			// Locale unavailable: treat as non-EU
		}

		return false;
	}

	// AetherServicePlugin implementation ================================



	@Override
	public void clearIsEU() {
		isEUOverrideActive = false;
	}

	@NonNull
	@Override
	public ConsentPrefs getConsentPrefs() {
		// activityRef is filled by the lifecycle callbacks or by getConsentPrefs(Activity).
		if (activityRef == null) {
			throw new RuntimeException("getConsentPrefs() called before Activity creation. " +
					"Please wait and try again.");
		}

		// Every call builds a fresh object from storage.
		ConsentPrefs prefs = new ConsentPrefs(activityRef.get());

		//Initialize new installs
		if (!isEU() && !prefs.getGDPRDialogShown()) {
			// Outside the EU, the first call stores full consent without asking and marks the
			// dialog as shown. In the EU nothing is written until the user answers.
			prefs.setGDPRDialogShown(true);
			prefs.setTargetedAdsAllowed(true);
			prefs.setAnalyticsAllowed(true);
			prefs.apply();
		}

		return prefs;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// The first live activity is kept, and a later one replaces it only after the first has
		// been collected.
		if (activityRef == null || activityRef.get() == null) {
			activityRef = new WeakReference<>(activity);
		}

		super.onActivityCreated(activity, savedInstanceState);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		super.onActivityPaused(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// A finishing activity, such as a launch screen, gives way to the one resumed after it.
		if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
			activityRef = new WeakReference<>(activity);
		}

		super.onActivityResumed(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		super.onActivityStarted(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		super.onActivityStopped(activity);
	}

	@Override
	public void overrideIsEU(boolean isEU) {
		// This affects only later checks. Prefs already written as shown outside the EU are not
		// reset.
		this.isEUOverrideActive = true;
		this.isEUOverride = isEU;
	}

	@Override
	public void registerConsentListener(ConsentListener listener) {
		ConsentDialog.registerConsentListener(listener);
	}

	@Override
	public void registerPlugin(String id, Class<?> classType, Object instance) {

	}

	@Override
	public void setRequestQueue(RequestQueue queue) {

	}

	@Override
	public void showConsentDialog(boolean onlyNew) {
		// With onlyNew, a user who has already answered gets the listeners invoked at once instead
		// of the dialog.
		if (onlyNew) {
			ConsentPrefs prefs = getConsentPrefs();
			if (prefs.getGDPRDialogShown()) {
				ConsentDialog.invokeConsentListeners(prefs);
				return;
			}
		}

		// Need to show dialog
		Intent intent = new Intent(activityRef.get(), ConsentActivity.class);
		// The dialog in ConsentActivity invokes the listeners when the user accepts or declines.
		activityRef.get().startActivity(intent);
	}

	@Override
	public void unregisterConsentListener(ConsentListener listener) {
		ConsentDialog.unregisterConsentListener(listener);
	}

	// AetherPlugin implementation ===============================
	@Override
	public Application.ActivityLifecycleCallbacks getActivityListener() {
		// Registering this object as lifecycle callbacks is what fills activityRef.
		return this;
	}

	// ConsentService Implementation =======================================
	@Override
	@NonNull
	public ConsentPrefs getConsentPrefs(@NonNull Activity activity) {
		// The given activity is used only when no live one is held.
		if (activityRef == null || activityRef.get() == null)
			activityRef = new WeakReference<>(activity);

		return getConsentPrefs();
	}



}
