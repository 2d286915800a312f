package com.dordenix.aether.plugin.locale;

import com.dordenix.aether.core.AetherServicePlugin;

public interface LocaleService extends AetherServicePlugin {

	String ID = "locale";

	/**
	 * The current language-country tag, such as "en-GB".
	 */
	String getCurrentLocale();
}
