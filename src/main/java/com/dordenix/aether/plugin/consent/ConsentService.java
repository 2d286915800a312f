package com.dordenix.aether.plugin.consent;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dordenix.aether.core.AetherServicePlugin;

public interface ConsentService extends AetherServicePlugin {

	String ID = "consent";

	/**
	 * Clears any set EU override
	 */
	void clearIsEU();

	/**
	 * Returns the consent prefs for this user, if locale service is configured properly,
	 * it is most likely that this call will return the right results. However,
	 * if locale service is not present, and previous calls to {@link #overrideIsEU(boolean)}
	 * are not present, it is possible that this call will return a prefs object that is
	 * not the correct state.
	 *
	 * @return An object telling you whether the user has consented, and to what.
	 */
	@NonNull
	ConsentPrefs getConsentPrefs();

	/**
	 * Returns the consent prefs for this user, if locale service is configured properly,
	 * it is most likely that this call will return the right results. However,
	 * if locale service is not present, and previous calls to {@link #overrideIsEU(boolean)}
	 * are not present, it is possible that this call will return a prefs object that is
	 * not the correct state.
	 *
	 * <strong>Providing an activity is <u>required</u></strong>
	 *
	 * @return An object telling you whether the user has consented, and to what.
	 */
	@NonNull
	ConsentPrefs getConsentPrefs(@NonNull Activity activity);

	/**
	 * Overrides the EU checks, which by default just check locale plugin.
	 *
	 * @param isEU `true` if we should assume EU region
	 */
	void overrideIsEU(boolean isEU);

	/**
	 * Use this to get callbacks when this consent changes.
	 */
	void registerConsentListener(ConsentListener listener);

	/**
	 * Displays the GDPR dialog to the user. When it is dismissed, any registered
	 * {@link ConsentListener}s will be invoked.
	 */
	void showConsentDialog(boolean onlyNew);

	/**
	 * Use this to stop receiving callbacks when this consent changes.
	 */
	void unregisterConsentListener(ConsentListener listener);

	/**
	 * Listeners are shared through ConsentDialog's static list. They are called on accept, on
	 * decline, and when showConsentDialog(true) finds the user has already answered. Returning
	 * false removes the listener after that call, and true keeps it for the next one.
	 */
	abstract class ConsentListener {

		/**
		 * Called when the user grants or denies consent
		 *
		 * @param prefs    The users granted consent
		 * @return Return `true` to be called again if this consent changes. Return false if
		 * the listener should never be called back
		 */
		public abstract boolean onConsent(ConsentPrefs prefs);

	}
}
