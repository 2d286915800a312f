/*
 * Declares the mediation service that the game drives by placement id. The game can preload, start
 * and stop an event, mute events, and add or remove listeners for placement callbacks.
 * MediationProvider.setMediationListener takes this same Listener type, so providers and the game
 * receive one set of callbacks, each with the sender first.
 */
package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.List;

import org.json.JSONObject;

public interface MediationService extends AetherServicePlugin {

	/**
	 * This is the key passed to AetherSDK.getService; ExampleApp casts the result to
	 * MediationService.
	 */
	String ID = "mediation";

	void preloadEvent(String placementId, JSONObject config);
	void startEvent(String placementId, JSONObject config);
	void stopEvent(String placementId);
	void suppressEvents(Boolean suppress);
	void registerListener(Listener l);
	void removeListener(Listener l);

	/**
	 * Events of a placement, sent by the providers to the service and by the service to the game.
	 */
	interface Listener {
		void didChangeAvailability(Object sender, String placementId, JSONObject config, Boolean available);
		void didClick(Object sender, String placementId, JSONObject config);
		void didConfirmReward(Object sender, String placementId, JSONObject config, List<RewardItem> rewards);
		/**
		 * Failure callbacks carry a MediationError in place of the config; didFailToInit names no
		 * placement.
		 */
		void didFailReward(Object sender, String placementId, MediationError error);
		void didFailToInit(Object sender, MediationError error);
		void didFailToPreload(Object sender, String placementId, MediationError error);
		void didFailToStart(Object sender, String placementId, MediationError error);
		void didPreload(Object sender, String placementId, JSONObject config);
		void didStart(Object sender, String placementId, JSONObject config);
		void didStop(Object sender, String placementId, JSONObject config);
	}
}
