/*
 * Mediation provider with no ad network behind it. preload stores the placement config and reports
 * didPreload at once; start replays that stored config as an immediate didStart followed by
 * didStop, or reports didFailToStart with code 8 when the placement was never preloaded. It is
 * always ready, ignores its init data, and drops events while no listener is set.
 */
package com.dordenix.aether.plugin.mediation.dispatch;

import android.content.Context;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;

import java.util.HashMap;

import org.json.JSONObject;

@AetherPlugin(id = "dispatch", type = AetherPluginType.ServicePlugin, svc = "mediation")
public class DispatchMediationProvider extends MediationProviderBase {

    /**
     * Entries are never removed, so one preload allows repeated starts; a later preload replaces
     * the stored config.
     */
    private HashMap<String, JSONObject> requests = new HashMap<String, JSONObject>();
    private MediationService.Listener listener;

    @Override
    public boolean initWithData(Context context, JSONObject config) {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void preload(String placementId, JSONObject config) {
        requests.put(placementId, config);
        if (listener != null) {
            listener.didPreload(this, placementId, config);
        }
    }

    @Override
    public void setMediationListener(MediationService.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start(String placementId, JSONObject opts) {
        // The opts argument is not read; listeners receive the config saved by preload.
        JSONObject config = requests.get(placementId);
        if (config != null) {
            if (listener != null) {
                listener.didStart(this, placementId, config);
            }
            if (listener != null) {
                listener.didStop(this, placementId, config);
            }
        } else {
            if (listener != null) {
                listener.didFailToStart(this, placementId, new MediationError(0, 8, null, "Placement not found."));
            }
        }
    }
}
