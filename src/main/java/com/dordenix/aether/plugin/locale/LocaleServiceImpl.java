/*
 * Supplies the device's default locale as a language-country tag to the plugin discovery system;
 * its lifecycle, registration and request-queue hooks do nothing.
 */
package com.dordenix.aether.plugin.locale;

import android.app.Application;

import com.android.volley.RequestQueue;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;

import java.util.Locale;

@SuppressWarnings("unused")
@AetherPlugin(id="locale", type = AetherPluginType.Service)
public class LocaleServiceImpl implements LocaleService {
	@Override
	public String getCurrentLocale() {
		String country =  Locale.getDefault().getCountry();
		// An empty country falls back to US, so a default locale with language fr and no country
		// yields fr-US.
		return Locale.getDefault().getLanguage() + "-" + (country.length() == 0? "US" : country);
	}

	@Override
	public Application.ActivityLifecycleCallbacks getActivityListener() {
		return null;
	}

	@Override
	public void registerPlugin(String id, Class<?> classType, Object instance) {

	}

	@Override
	public void setRequestQueue(RequestQueue requestQueue) {

	}
}
