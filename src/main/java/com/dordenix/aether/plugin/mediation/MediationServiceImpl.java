/*
 * Runs ad-style mediation: for each placement id it picks one of the registered provider plugins
 * using server directives, then preloads, starts and stops it. The first created activity triggers
 * onAuthenticated, which reads the service URLs from the token, and initialQuery loads the
 * provider list from providers.json or a POST. parseProviders stores that list, and initModules
 * initializes the matching plugins and makes this object their listener. preloadEvent gets a
 * placement's directives from a per-placement cache file or the server. parseMediationResult turns
 * them into a filtered, weighted-shuffled candidate list in mPlacements and preloads one provider.
 * Provider callbacks move through these lists, send telemetry and are forwarded, with this object
 * as sender, to the listeners registered here.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherServiceInfo;
import com.dordenix.aether.plugin.auth.AuthService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AetherPlugin(id = "mediation", type = AetherPluginType.Service)
public class MediationServiceImpl extends ActivityLifecycleListener implements MediationService, AuthService.Listener, MediationService.Listener {
    /**
     * Set by initialize. onActivityCreated, the telemetry callbacks and every request path call
     * getAccount on it, so it must be set before the first activity is created.
     */
    private AuthService mAuthService = null;
    /**
     * Set through setRequestQueue. Every provider, placement and telemetry request is added to
     * this queue, so it must be set before any of them runs.
     */
    private RequestQueue mRequestQueue = null;
    /**
     * Events are forwarded to these listeners in registration order, always with this object as
     * the sender instead of the provider.
     */
    private List<Listener> mListeners = new ArrayList<>();
    /**
     * Holds an activity weakly, not an application object. It stays null until the first
     * onActivityCreated. Every method that needs the files dir or preferences returns early while
     * it is null or has been collected.
     */
    private WeakReference<Context> mAppContext;
    /**
     * Holds the base URL with any trailing slash removed, and requests append "/mediation" to it.
     * It comes from the token when online and from stored preferences when offline.
     */
    private String mMediationURL = null;
    /**
     * While this is null, click, reward, start and stop events are forwarded to listeners without
     * a telemetry post.
     */
    private String mTelemetryURL = null;
    private Handler mHandler;
    /**
     * Retry budget for a failed provider query. Each retry doubles mInitRetryDelay, so waits of
     * 1000, 2000 and 4000 ms come before a failure is reported. Neither counter is reset after a
     * success.
     */
    private int mInitRetries = 3;
    private int mInitRetryDelay = 1000;
    /**
     * Two minutes, in milliseconds. A cache file older than this counts as stale while online.
     */
    private final int CACHE_DURATION = 120000;
    /**
     * A value of 0 turns off age checks, so any cache file on disk is accepted.
     * onAuthenticationFailed sets it to 0 and onAuthenticated restores it to CACHE_DURATION.
     */
    private int mCacheTimeout = CACHE_DURATION;
    private boolean mIsOffline = false;
    /**
     * When true, a placement that finishes preloading with autostart set is not started
     * automatically. Explicit startEvent calls are not affected.
     */
    private boolean mSilenced = false;

    /**
     * One provider candidate for a placement id. The name is a provider key from a directive, and
     * the weight and merged config come from that directive. The flags track the candidate through
     * preload, start and stop, and are read by didFailToPreload, didPreload, startEvent and
     * stopEvent.
     */
    private class Placement {
        private String name;
        private int weight;
        private JSONObject config;
        /**
         * Set as soon as a provider is asked to preload, so the fallback in didFailToPreload skips
         * this candidate. Unregistered names are also marked when skipped.
         */
        private boolean preloadAttempted;
        /**
         * Set in didPreload when the reporting provider is this candidate's provider. startEvent
         * only starts candidates that have this set.
         */
        private boolean preloaded;
        /**
         * Consumed once in didPreload: cleared before the automatic start, even when events are
         * suppressed.
         */
        private boolean autostart;
        /**
         * Set by startEvent and cleared by stopEvent, which only stops candidates that have it
         * set.
         */
        private boolean running;
        /**
         * Stays null until this candidate is chosen to preload, either in parseMediationResult or
         * in the fallback in didFailToPreload.
         */
        private MediationProvider provider;

        public Placement(String name, int weight, JSONObject config) {
            this.name = name;
            this.weight = weight;
            this.config = config;
            this.provider = null;
            this.preloadAttempted = false;
            this.running = false;
            this.preloaded = false;
            this.autostart = false;
        }

        public JSONObject getConfig() {
            return config;
        }
        public MediationProvider getProvider() {
            return provider;
        }
        public String getName() {
            return name;
        }
        public int getWeight() {
            return weight;
        }
        public boolean isPreloadAttempted() {
            return preloadAttempted;
        }
        public boolean isAutostart() {
            return autostart;
        }
        public boolean isPreloaded() {
            return preloaded;
        }
        public boolean isRunning() {
            return running;
        }
        public void setPreloadAttempted(boolean state) {
            preloadAttempted = state;
        }
        public void setAutostart(boolean state) {
            autostart = state;
        }
        public void setPreloaded(boolean state) {
            preloaded = state;
        }
        public void setProvider(MediationProvider provider) {
            this.provider = provider;
        }
        public void setRunning(boolean state) {
            running = state;
        }
    }

    /**
     * Server config per provider name. The first config seen for a name wins, and the map is never
     * cleared. While it is non-empty, authentication events do not repeat the provider query.
     */
    private Map<String, JSONObject> mProviderConfig = new HashMap<>();
    /**
     * Plugins registered by name. initModules removes any whose initWithData fails, so the preload
     * paths, which check containsKey, no longer pick them.
     */
    private Map<String, MediationProvider> mProviders = new HashMap<>();
    /**
     * Ordered candidates per placement id. Each mediation result replaces the list. It is removed
     * on stop, on preload exhaustion, on start failure and when startEvent finds nothing
     * preloaded, so the next start preloads again.
     */
    private Map<String, List<Placement>> mPlacements = new ConcurrentHashMap<>();

    /**
     * Cyclic counter behind the interval rule: the placement may run when count is 0. The
     * triggered flag tells didStop to advance the counter after a run.
     */
    private class IntervalCounter {
        private final int period;
        private final boolean persist;
        private int count;
        private boolean triggered;

        public IntervalCounter(int period, boolean persist, int count) {
            this.period = period;
            this.persist = persist;
            this.count = count;
            this.triggered = false;
        }

        public int getCount() {
            return count;
        }

        /**
         * Wraps at period. For example, with period 3 a count of 2 advances to 0, so the cycle
         * goes 0, 1, 2, 0.
         */
        public void advance() {
            count = (count + 1) % period;
        }
        public boolean isTriggered() {
            return triggered;
        }
        public boolean isPersist() {
            return persist;
        }
        public void clearTriggered() {
            this.triggered = false;
        }
        public void setTriggered() {
            this.triggered = true;
        }
    }

    /**
     * One counter per placement id, kept in memory. A counter keeps the period and persist setting
     * it was created with, even if a later evaluation computes a different period.
     */
    private Map<String, IntervalCounter> mIntervalCounts = new ConcurrentHashMap<>();
    /**
     * Set only in startEvent and never cleared. Its name is sent as "prv" in telemetry, so it
     * reports the most recently started candidate for whatever placement raises the event.
     */
    private Placement mCurrentPlacement = null;

    private static String LOG_TAG = "AetherSDK#Mediation";

    public MediationServiceImpl() {
    }

    /**
     * Writes a placement's server result to placement_<id>.json in the files dir, using the same
     * status, meta and directives layout that preloadEvent reads back. Only HTTP 200 responses are
     * written, so a failed refresh leaves the existing file untouched. userData must contain
     * placementId; otherwise the JSONException is printed and nothing is written.
     */
    private void cacheMediationResult(AetherResponse response) {
        if(response.getStatusCode() == HttpURLConnection.HTTP_OK && mAppContext != null && mAppContext.get() != null) {
            try {
                JSONObject userData = response.getUserData();
                JSONArray directives = response.getJSONArray();

                String placementId = userData.getString("placementId");
                File cacheDir = mAppContext.get().getFilesDir();
                File cacheFile = new File(cacheDir.getAbsolutePath() + File.separator + "placement_" + placementId + ".json");
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }
                // Passing false truncates the file, so the new entry replaces the old one instead
                // of being appended.
                FileOutputStream outputStream = new FileOutputStream(cacheFile,false);
                JSONObject cacheEntry = new JSONObject();
                cacheEntry.put("status", response.getStatusCode());
                cacheEntry.put("meta", userData);
                cacheEntry.put("directives", directives);
                outputStream.write(cacheEntry.toString().getBytes());
                outputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the provider list to providers.json under "providers", the key initialQuery reads
     * back. As with placements, only HTTP 200 responses are written.
     */
    private void cacheProviders(AetherResponse response) {
        if(response.getStatusCode() == HttpURLConnection.HTTP_OK && mAppContext != null && mAppContext.get() != null) {
            try {
                JSONArray directives = response.getJSONArray();

                File cacheDir = mAppContext.get().getFilesDir();
                File cacheFile = new File(cacheDir.getAbsolutePath() + File.separator + "providers.json");
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }
                FileOutputStream outputStream = new FileOutputStream(cacheFile,false);
                JSONObject cacheEntry = new JSONObject();
                cacheEntry.put("status", response.getStatusCode());
                cacheEntry.put("providers", directives);
                outputStream.write(cacheEntry.toString().getBytes());
                outputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an error body with the same status, code, refId and msg keys that
     * parseMediationResult reads from server errors. refId and msg are only omitted when null, so
     * an empty refId is still written.
     */
    private JSONObject createErrorPayload(int statusCode, long code, String refId, String msg) {
        JSONObject error = new JSONObject();
        try {
            error.put("status", statusCode);
            error.put("code", code);
            if (refId != null) {
                error.put("refId", refId);
            }
            if (msg != null) {
                error.put("msg", msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        // The class is its own lifecycle listener. The overridden callbacks below forward each
        // event to the provider plugins.
        return this;
    }

    /**
     * Pairs each server config with the registered plugin of the same name. Config names with no
     * plugin are ignored, and plugins with no config are left uninitialized but stay registered.
     * Removing from mProviders inside the loop is possible because the loop iterates
     * mProviderConfig.
     */
    private void initModules() {
        if(mAppContext == null || mAppContext.get() == null) return;
        for (String providerName: mProviderConfig.keySet()) {
            JSONObject providerData = mProviderConfig.get(providerName);
            if (mProviders.containsKey(providerName)) {
                MediationProvider provider = mProviders.get(providerName);
                if (!provider.initWithData(mAppContext.get(), providerData)) {
                    Log.e(LOG_TAG, "Provider Init Error for " + providerName);
                    // Provider couldn't initialize, disable it
                    mProviders.remove(providerName);
                } else {
                    // initWithData was successful, so register us as the listener
                    provider.setMediationListener(this);
                }
            }
        }
    }

    /**
     * Loads the provider list from providers.json regardless of its age and starts a background
     * refresh. Without a cache file, it posts {"key":"providers"} to the mediation endpoint.
     * Either way the result ends in parseProviders.
     */
    private void initialQuery() {
        if(mAppContext == null || mAppContext.get() == null) return;
        try {
            JSONObject query = new JSONObject();
            query.put("key", "providers");

            String providerCachePath =  mAppContext.get().getFilesDir().getAbsolutePath() + File.separator + "providers.json";
            // With confirmAge false the age check is skipped, so any readable file is used, even
            // online. loadCachedJSON returns null both for a missing file and for unparsable JSON.
            JSONObject cached = loadCachedJSON(providerCachePath, mCacheTimeout, false);
            if (cached != null) {
                try {
                    AetherResponse response = new AetherResponse(
                            cached.getInt("status"),
                            new HashMap<String, String>(),
                            cached.getJSONArray("providers")
                    );
                    // The refresh only rewrites providers.json. The config parsed below from the
                    // old file stays in use until the next launch reads the new file.
                    runCacheProviders(10);
                    parseProviders(response);
                } catch (JSONException e) {
                    // This catch covers a parsable file that lacks "status" or "providers". After
                    // the delete, the recursive call finds no file and falls through to the
                    // network branch.
                    Log.w(LOG_TAG, "Cache is corrupted. Deleting and retrying.");
                    File invalidFile = new File(providerCachePath);
                    invalidFile.delete();
                    initialQuery();
                }
            }
            else {
                AetherAccount aetherAccount = mAuthService.getAccount();
                // There is no retry here. onAuthenticated calls initialQuery again once an account
                // logs in, because mProviderConfig is still empty.
                if (aetherAccount == null || !aetherAccount.isLoggedIn()) {
                    Log.w(LOG_TAG, "Account not yet available");
                    return;
                }

                AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", query, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                        parseProviders(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures become a non-200 response, so they reach the
                        // retry-with-backoff path in parseProviders.
                        parseProviders(standardErrorResponse(error));
                    }
                });
                request.addHeader("Authorization", "Bearer " + aetherAccount.getToken().getJWT());
                mRequestQueue.add(request);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the file exists and is no older than timeout, or exists and timeout is 0.
     * For example, with timeout 120000 a file written 90 s ago is valid and one written 150 s ago
     * is not. A missing file is always invalid.
     */
    private boolean isCachedJSONValid(String filePath, int timeout) {
        File cacheFile = new File(filePath);
        if (cacheFile.exists()) {
            long cacheAge = System.currentTimeMillis() - cacheFile.lastModified();
            //Cache doesn't expire or is NOT expired
            if (timeout == 0 || cacheAge <= timeout) {
                return true;
            }
        }
        return false;
    }

    private List<Object> jsonToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i=0;i<array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = jsonToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonToMap((JSONObject)value);
            }
            list.add(value);
        }
        return list;
    }

    private Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        Iterator<String> keys = object.keys();
        Map<String, Object> map = new HashMap<String, Object>();
        String key;

        while (keys.hasNext()) {
            key = keys.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = jsonToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonToMap((JSONObject) value);
            }

            map.put(key, value);
        }
        return map;
    }

    /**
     * Returns the parsed file, or null when the file is missing, too old, unreadable or not a JSON
     * object. Age is only enforced when confirmAge is true and timeout is non-zero. For example,
     * with confirmAge false a ten-minute-old file is still returned.
     */
    private JSONObject loadCachedJSON(String filePath, int timeout, boolean confirmAge) {
        try {
            File cacheFile = new File(filePath);
            if (cacheFile.exists()) {
                long cacheAge = System.currentTimeMillis() - cacheFile.lastModified();
                //Always return cache when in offline mode (timeout == 0)
                if (timeout == 0 || cacheAge <= timeout || !confirmAge) {
                    FileInputStream fileInputStream = new FileInputStream(cacheFile);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                    // The buffer is sized from available() before reading. The loop then copies up
                    // to 256 bytes per read into it.
                    ByteBuffer buffer = ByteBuffer.allocate(bufferedInputStream.available());
                    while (bufferedInputStream.available() > 0) {
                        byte[] array = new byte[256];
                        int len = bufferedInputStream.read(array);
                        buffer.put(array, 0, len);
                    }
                    bufferedInputStream.close();

                    // Decodes with the platform default charset, the same one the cache writers
                    // use with getBytes().
                    String cacheContent = new String(buffer.array());
                    return new JSONObject(cacheContent);
                }
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to load cached json " + filePath);
            return null;
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed to parse cached json " + filePath);
            return null;
        }
        return null;
    }

    /**
     * Turns a directives response into the candidate list for one placement and preloads one
     * provider. Meta comes from the response userData and may carry placementId, optData,
     * autostart and retries. A non-200 status is reported through didFailToPreload. On success the
     * list is rebuilt, filtered by client rules and shuffled by weight. The first registered
     * provider is then preloaded or rescheduled, and the result is cached.
     */
    private void parseMediationResult(AetherResponse response) {
        // If meta lacks placementId, the JSON failure below reports the error with this empty id.
        String placementId = "";
        JSONObject meta;
        JSONObject opt = null;

        try {
            meta = response.getUserData();
            if (meta.has("optData")) {
                opt = meta.getJSONObject("optData");
            }

            placementId = meta.getString("placementId");
            boolean startWhenReady = (meta.has("autostart") && meta.getBoolean("autostart"));

            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                JSONObject errorResponse = response.getJSONObject();
                String refId = "";
                // These defaults apply when the server's error body lacks code, refId or msg.
                long code = 1000003L;
                String msg = "A network error has occurred.";
                if (errorResponse.has("refId")) {
                    refId = (String)errorResponse.get("refId");
                }
                if (errorResponse.has("code")) {
                    code = errorResponse.getLong("code");
                }
                if (errorResponse.has("msg")) {
                    msg = (String)errorResponse.get("msg");
                }
                for (Listener l: mListeners) {
                    l.didFailToPreload(this, placementId, new MediationError(response.getStatusCode(), code, refId, msg));
                }
                return;
            } else {
                JSONArray mediationData = response.getJSONArray();
                // Dropping the old list makes this result replace earlier candidates instead of
                // being appended to them.
                mPlacements.remove(placementId);
                for (int i=0; i<mediationData.length(); ++i) {
                    // Each directive object can name several providers as keys. Each key becomes
                    // its own candidate, in the object's key order, before shuffling.
                    JSONObject placement = mediationData.getJSONObject(i);
                    // A placement object may have multiple provider names.
                    // Warning: JSONObject does NOT preserve order.
                    Iterator<String> keys = placement.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        JSONObject config = placement.getJSONObject(key);
                        // A candidate without a weight counts as weight 1 in the shuffle.
                        int weight = 1;
                        if (config.has("weight")) {
                            weight = config.getInt("weight");
                        }

                        // Meta keys are copied only where the directive lacks them, so directive
                        // values win. For example, meta {placementId:"p1", retries:1} and config
                        // {weight:2} give config {weight:2, placementId:"p1", retries:1}.
                        JSONObject metaData = response.getUserData();
                        if (metaData != null) {
                            Iterator<String> metakeys = metaData.keys();
                            while (metakeys.hasNext()) {
                                String metakey = metakeys.next();
                                if (!config.has(metakey)) {
                                    config.put(metakey, metaData.get(metakey));
                                }
                            }
                        }
                        if (opt != null) {
                            // opt replaces any "opt" from the directive. startEvent later merges
                            // its own options into this object.
                            config.put("opt", opt);
                        }

                        Placement newPlacement = new Placement(key, weight, config);
                        newPlacement.setAutostart(startWhenReady);
                        if (mPlacements.containsKey(placementId)) {
                            mPlacements.get(placementId).add(newPlacement);
                        } else {
                            List<Placement> placementList = new ArrayList<Placement>();
                            placementList.add(newPlacement);
                            mPlacements.put(placementId, placementList);
                        }
                    }
                }

                if (mPlacements.containsKey(placementId)) {
                    // Client rule entries are evaluated and removed here. If any rule is false, an
                    // empty list is stored, nothing is preloaded and no listener is told.
                    List<Placement> placementList = prioritizePlacements(resolveClientRules(placementId, mPlacements.get(placementId)));
                    mPlacements.put(placementId, placementList);
                    for (int i=0; i<placementList.size(); ++i) {
                        Placement placement = placementList.get(i);
                        // Only the first registered provider in the shuffled order is considered
                        // here. Unregistered names are skipped, and the rest wait for the fallback
                        // in didFailToPreload.
                        if (mProviders.containsKey(placement.getName())) {
                            if (mProviders.get(placement.getName()).isReady()) {
                                placement.setProvider(mProviders.get(placement.getName()));
                                // Marking the candidate before calling preload keeps the fallback
                                // loop from choosing this provider again.
                                placement.setPreloadAttempted(true);
                                placement.getProvider().preload(placementId, placement.getConfig());
                                break;
                            } else {
                                Log.i(LOG_TAG, "Provider " + placement.getName() + " Not ready. Rescheduling");
                                // The count lives in meta, which the rescheduled preloadEvent
                                // receives as config and bumps by one more. When the response
                                // carries meta built by preloadEvent, as on the cache path, this
                                // check sees 1, 3, 5, 7 and 9 and reschedules each time, then
                                // gives up at 11.
                                int retries = 0;
                                try {
                                    if (meta.has("retries")) {
                                        retries = meta.getInt("retries");
                                    }
                                    meta.put("retries", retries + 1);
                                } catch (JSONException e) {
                                    //Never gets thrown since meta exists.
                                }
                                final boolean autostart = startWhenReady;
                                if (retries < 10) {
                                    final String _placementId = placementId;
                                    final JSONObject userData = meta;
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Calls the three-argument overload with meta as
                                            // config, which keeps the retry count and the
                                            // autostart flag.
                                            preloadEvent(_placementId, userData, autostart);
                                        }
                                    }, 1000);
                                    break;
                                } else {
                                    //Too many retries. Give up.
                                    for (Listener l: mListeners) {
                                        l.didFailToPreload(this, placementId, new MediationError(0, 1L, "", "No eligible providers are ready."));
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
                // Caching happens only after a preload or reschedule; giving up or a non-200
                // status returns before this point. A fresh cache file is not rewritten, so it
                // keeps its age.
                if(mAppContext == null || mAppContext.get() == null) return;
                String cachePath =  mAppContext.get().getFilesDir().getAbsolutePath() + File.separator + "placement_" + placementId + ".json";
                // On the stale-cache path of preloadEvent, the file is invalid here, so the old
                // directives are written back with a new modification time. The refresh started by
                // runCacheUpdate overwrites them when its response arrives.
                if (!isCachedJSONValid(cachePath, mCacheTimeout)) {
                    File cacheFile = new File(cachePath);
                    if (!cacheFile.exists()) {
                        cacheFile.createNewFile();
                    }
                    FileOutputStream outputStream = new FileOutputStream(cacheFile,false);
                    JSONObject cacheEntry = new JSONObject();
                    cacheEntry.put("status", response.getStatusCode());
                    cacheEntry.put("meta", meta);
                    cacheEntry.put("directives", mediationData);
                    outputStream.write(cacheEntry.toString().getBytes());
                    outputStream.close();
                }
            }
        }
        catch (IOException e) {
            Log.w(LOG_TAG, "Error caching mediation to disk", e);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing mediation response", e);
            for (Listener l: mListeners) {
                l.didFailToPreload(this, placementId, new MediationError(0, 100001L, "", e.getMessage()));
            }
            return;
        }
    }

    /**
     * Handles the provider list. On a non-200 status it reports a missing login, or retries
     * initialQuery with a doubling delay until the budget runs out. On success it stores new
     * provider configs, caches the list when needed and initializes the plugins.
     */
    private void parseProviders(AetherResponse response) {
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            // The condition reduces to "no account, or an account that is not logged in". Either
            // case is reported once as code 200008 with no retry.
            if (mAuthService.getAccount() == null ||
                    (mAuthService.getAccount() != null && !mAuthService.getAccount().isLoggedIn())) {
                //User not logged in so we shouldn't have been called in the first place.
                for (Listener l: mListeners) {
                    l.didFailToInit(this, new MediationError(response.getStatusCode(), 200008L, "", "User is not logged in"));
                }
            } else {
                //Retry with a growing delay, then report the error
                if (mInitRetries > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initialQuery();
                        }
                    }, mInitRetryDelay);
                    mInitRetryDelay *= 2;
                    --mInitRetries;
                } else {
                    for (Listener l : mListeners) {
                        l.didFailToInit(this, new MediationError(response.getStatusCode(), 1000003L, "", "A network error occurred."));
                    }
                }
            }
            return;
        } else {
            JSONArray providerList = response.getJSONArray();
            // A 200 response without an array body is reported as code 1000002 and initializes
            // nothing.
            if (providerList == null) {
                for (Listener l: mListeners) {
                    l.didFailToInit(this, new MediationError(response.getStatusCode(), 1000002L, "", "Unexpected data received."));
                }
                return;
            } else {
                try {
                    for (int i=0; i<providerList.length(); ++i) {
                        JSONObject provider = providerList.getJSONObject(i);
                        Iterator<String> keys = provider.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject providerConfig = provider.getJSONObject(key);
                            // Duplicates are checked both within one list and against configs
                            // stored by earlier calls, so a second successful query only adds new
                            // names.
                            if (mProviderConfig.containsKey(key)) {
                                Log.e(LOG_TAG, "Ignored duplicate provider: " + key);
                            } else {
                                mProviderConfig.put(key, providerConfig);
                            }
                        }
                    }
                    // Without a live activity this return also skips initModules, so the configs
                    // are stored but no plugin is initialized.
                    if(mAppContext == null || mAppContext.get() == null) return;
                    String cachePath =  mAppContext.get().getFilesDir().getAbsolutePath() + File.separator + "providers.json";
                    // The file is rewritten only when it is missing or older than mCacheTimeout.
                    // In offline mode the timeout is 0, so an existing file is never rewritten.
                    if (!isCachedJSONValid(cachePath, mCacheTimeout)) {
                        File cacheFile = new File(mAppContext.get().getFilesDir().getAbsolutePath() + File.separator + "providers.json");
                        if (!cacheFile.exists()) {
                            cacheFile.createNewFile();
                        }
                        FileOutputStream outputStream = new FileOutputStream(cacheFile,false);
                        JSONObject cacheEntry = new JSONObject();
                        cacheEntry.put("status", response.getStatusCode());
                        cacheEntry.put("providers", providerList);
                        outputStream.write(cacheEntry.toString().getBytes());
                        outputStream.close();
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to parse provider list");
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed to cache provider list");
                }

                // Runs even after a parse or write failure, using whatever configs were stored
                // before the exception.
                initModules();
            }
        }
    }

    /**
     * Only the first key of the rule object is read. "interval" is the one rule type handled. An
     * unknown type or malformed config resolves to false, which blocks the whole placement.
     */
    private boolean resolveClientRule(String placementId, JSONObject rule) {
        // Client rules resolve to true if the placement should run now.
        try {
            Iterator<String> keys = rule.keys();

            if (keys.hasNext()) {
                String key = keys.next();
                JSONObject config = rule.getJSONObject(key);

                switch (key) {
                    case "interval":
                        return resolveIntervalRule(placementId, config);
                    default:
                        Log.w(LOG_TAG, "Unrecognized client rule " + key);
                        break;
                }
            }
        }
        catch(JSONException e) {
            Log.e(LOG_TAG, "Error resolving client rule " + rule.toString(), e);
        }
        return false;
    }

    /**
     * Entries named "client" are rules; everything else is a provider candidate. Rules are
     * evaluated in order and stop at the first false, so later interval rules do not touch their
     * counters that time.
     */
    private List<Placement> resolveClientRules(String placementId, List<Placement> placements) {
        // Separate client rules from provider placements. If any rule fails, no provider is used.
        List<Placement> rules = new ArrayList<>();
        List<Placement> filterResults = new ArrayList<>();
        for (Placement placement :placements) {
            if (placement.getName().equals("client")) {
                rules.add(placement);
            } else {
                filterResults.add(placement);
            }
        }

        for (Placement placement : rules) {
            if (!resolveClientRule(placementId, placement.getConfig())) {
                return Collections.emptyList();
            }
        }
        return filterResults;
    }

    /**
     * Decides from a cyclic counter whether the placement may run now. The period is either fixed
     * by "period" or, when 0 < min-period < max-period, drawn at random and stored until the next
     * run. persist keeps the count in preferences across launches.
     */
    private boolean resolveIntervalRule(String placementId, JSONObject rule) {
        final String PERIOD_KEY = "PERIOD_";
        final String INTERVAL_KEY = "INTERVAL_";

        int minPeriod = rule.optInt("min-period", 0);
        int maxPeriod = rule.optInt("max-period", 0);
        int period;

        if(mAppContext == null || mAppContext.get() == null) return false;
        if(maxPeriod > minPeriod && minPeriod > 0 && maxPeriod > 0) {
            // Pick a random period once and persist it until the rule next runs.
            SharedPreferences preferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
            if (!preferences.contains(PERIOD_KEY + placementId)) {
                // nextInt(max - min + 1) + min gives a value from min to max inclusive. For
                // example, min 2 and max 4 give nextInt(3) + 2, which is 2, 3 or 4.
                int newPeriod = new Random().nextInt((maxPeriod - minPeriod) + 1) + minPeriod;
                preferences.edit().putInt(PERIOD_KEY + placementId, newPeriod).apply();
                period = newPeriod;
            } else {
                period = preferences.getInt(PERIOD_KEY + placementId, 0);
            }
        } else {
            period = rule.optInt("period", 0);
        }

        boolean persist = rule.optBoolean("persist", false);
        // A missing or zero period blocks the placement instead of dividing by zero in advance().
        if (period <= 0) {
            Log.w(LOG_TAG, "interval rule requires a period of at least 1");
            return false;
        }

        int count = 0;
        if (persist) {
            // When nothing is stored, a persisted counter starts at 1, so the first runs are
            // skipped. For example, with period 3: skip, skip, run. A non-persisted counter starts
            // at 0 and runs on the first evaluation.
            count = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).getInt(INTERVAL_KEY + placementId, 1);
        }

        IntervalCounter counter;
        // An existing counter is reused as is. Its period and persist setting do not change, even
        // if this call computed different ones.
        if (mIntervalCounts.containsKey(placementId)) {
            counter = mIntervalCounts.get(placementId);
        } else {
            counter = new IntervalCounter(period, persist, count);
        }
        boolean shouldRun = (counter.getCount() == 0);
        // The flag is set before the decision. On a skip it is cleared again right away, and on a
        // run it stays set so didStop advances the counter after the event ends.
        counter.setTriggered();
        mIntervalCounts.put(placementId, counter);

        // Request advancing the counter, so we set as triggered so it occurs after stop()
        if (!shouldRun) {
            // For example, with period 3 starting at 0: run, then stop advances to 1, a skip
            // advances to 2, a skip advances to 0, and the next evaluation runs.
            counter.advance();
            counter.clearTriggered();
            if (counter.isPersist()) {
                mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().putInt(INTERVAL_KEY + placementId, counter.getCount()).apply();
            }
        }
        else {
            // Run now due to zero count, so clear period.
            mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().remove(PERIOD_KEY + placementId).apply();
        }

        return shouldRun;
    }

    /**
     * Refreshes providers.json in the background. While no account is logged in, it checks again
     * every 2 s; with 10, that is at most ten checks over 18 s.
     */
    private void runCacheProviders(final int retries) {
        if (retries <= 0) return;
        try {
            JSONObject query = new JSONObject();
            query.put("key", "providers" );

            AetherAccount aetherAccount = mAuthService.getAccount();
            if (aetherAccount == null || !aetherAccount.isLoggedIn()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runCacheProviders(retries - 1);
                    }
                }, 2000);
                return;
            }

            AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", query, new Response.Listener<AetherResponse>() {
                @Override
                public void onResponse(AetherResponse response) {
                    cacheProviders(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // cacheProviders writes only on 200, so failed refreshes leave the file as it
                    // was.
                    cacheProviders(standardErrorResponse(error));
                }
            });
            request.addHeader("Authorization", "Bearer " + aetherAccount.getToken().getJWT());
            mRequestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a Volley error into a response: status 0 and code 1000003 when there is no HTTP
     * response, the server's own JSON body when it parses, and code 100001 otherwise. A body that
     * is valid JSON but not an object also takes the 100001 path.
     */
    private AetherResponse standardErrorResponse(VolleyError error) {
        if (error == null || error.networkResponse == null) {
            JSONObject errorPayload = createErrorPayload(0, 1000003L, "", "Network Error.");
            return new AetherResponse(0, Collections.<String, String> emptyMap(), errorPayload);
        }
        try {
            // error.networkResponse.data must decode as UTF-8 to a JSON object.
            JSONObject parsed = new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
            return new AetherResponse(error.networkResponse.statusCode, error.networkResponse.headers, parsed);
        }
        catch (JSONException e) {
            JSONObject errorPayload = createErrorPayload(error.networkResponse.statusCode, 100001L, "", "Could not parse error response from server.");
            return new AetherResponse(error.networkResponse.statusCode, error.networkResponse.headers, errorPayload);
        }
    }

    /**
     * Provider availability changes are forwarded unchanged, except that this object becomes the
     * sender.
     */
    @Override
    public void didChangeAvailability(Object sender, String placementId, JSONObject config, Boolean available) {
        for (Listener l: mListeners) {
            l.didChangeAvailability(this, placementId, config, available);
        }
    }

    /**
     * When telemetry is on and an account is logged in, posts
     * {"k":"mediation:click","v":{p,d,prv,opt}} and ignores the reply. If config lacks "d", the
     * telemetry is skipped, but listeners are still notified below.
     */
    @Override
    public void didClick(Object sender, String placementId, JSONObject config) {
        AetherAccount aetherAccount = mAuthService.getAccount();
        if (mTelemetryURL != null && aetherAccount != null && aetherAccount.isLoggedIn()) {
            try {
                JSONObject query = new JSONObject();
                JSONObject value = new JSONObject();
                value.put("p", placementId);
                value.put("d", config.getString("d"));

                if (mCurrentPlacement != null) {
                    value.put("prv", mCurrentPlacement.getName());
                }
                if (config.has("opt")) {
                    value.put("opt", config.get("opt"));
                }

                query.put("k", "mediation:click");
                query.put("v", value);

                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, query, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {}
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                });
                request.addHeader("Authorization", "Bearer " + aetherAccount.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        for (Listener l: mListeners) {
            l.didClick(this, placementId, config);
        }
    }

    /**
     * Same telemetry as a click, with an "r" array of {type, qty} for each reward item, sent as
     * "mediation:reward".
     */
    @Override
    public void didConfirmReward(Object sender, String placementId, JSONObject config, List<RewardItem> rewards) {
        AetherAccount aetherAccount = mAuthService.getAccount();
        if (mTelemetryURL != null && aetherAccount != null && aetherAccount.isLoggedIn()) {
            try {
                JSONObject query = new JSONObject();
                JSONObject value = new JSONObject();
                value.put("p", placementId);
                value.put("d", config.getString("d"));

                if (mCurrentPlacement != null) {
                    value.put("prv", mCurrentPlacement.getName());
                }
                if (config.has("opt")) {
                    value.put("opt", config.get("opt"));
                }

                JSONArray rewardArray = new JSONArray();
                for (RewardItem item :rewards) {
                    JSONObject reward = new JSONObject();
                    reward.put("type", item.getRewardType());
                    reward.put("qty", item.getRewardQty());
                    rewardArray.put(reward);
                }

                value.put("r", rewardArray);

                query.put("k", "mediation:reward");
                query.put("v", value);

                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, query, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {}
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                });
                request.addHeader("Authorization", "Bearer " + aetherAccount.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        for (Listener l: mListeners) {
            l.didConfirmReward(this, placementId, config, rewards);
        }
    }

    @Override
    public void didFailReward(Object sender, String placementId, MediationError error) {
        for (Listener l: mListeners) {
            l.didFailReward(this, placementId, error);
        }
    }

    /**
     * Provider initialization failures are not forwarded. initModules works from initWithData's
     * return value instead.
     */
    @Override
    public void didFailToInit(Object sender, MediationError error) {
    }

    /**
     * Falls back through the remaining candidates in shuffled order and preloads the next
     * registered one. Unlike parseMediationResult, it does not check isReady. Once no candidates
     * remain, or the list is gone, the placement is dropped and listeners get code 1 with the
     * provider's message. error must not be null.
     */
    @Override
    public void didFailToPreload(Object sender, String placementId, MediationError error) {
        if (mPlacements.containsKey(placementId)) {
            for (Placement placement: mPlacements.get(placementId)) {
                if (!placement.isPreloadAttempted()) {
                    if (mProviders.containsKey(placement.getName())) {
                        placement.setProvider(mProviders.get(placement.getName()));
                        placement.setPreloadAttempted(true);
                        placement.getProvider().preload(placementId, placement.getConfig());
                        return;
                    }
                    else {
                        placement.setPreloadAttempted(true);
                    }
                }
            }
        }

        // At this point, we've exhausted all the possible providers.
        mPlacements.remove(placementId);
        for (Listener l: mListeners) {
            l.didFailToPreload(this, placementId, new MediationError(0, 1L, "", error.getMsg()));
        }
    }

    /**
     * No fallback on start: the candidates are dropped, so the next startEvent preloads again from
     * the start.
     */
    @Override
    public void didFailToStart(Object sender, String placementId, MediationError error) {
        mPlacements.remove(placementId);
        for (Listener l: mListeners) {
            l.didFailToStart(this, placementId, new MediationError(0, 300003L, "", error.getMsg()));
        }
    }

    /**
     * Finds the candidate whose provider sent the event by identity and marks it preloaded. An
     * autostart request is consumed here and starts the placement with no extra options unless
     * events are suppressed. Listeners are only notified while a candidate list still exists for
     * the id.
     */
    @Override
    public void didPreload(Object sender, String placementId, JSONObject config) {
        if (mPlacements.containsKey(placementId)) {
            Iterator<Placement> iter = mPlacements.get(placementId).iterator();
            while (iter.hasNext()) {
                Placement placement = iter.next();
                if (sender == placement.getProvider()) {
                    placement.setPreloaded(true);
                    if (placement.isAutostart()) {
                        placement.setAutostart(false);
                        if (!mSilenced) {
                            startEvent(placementId, null);
                        }
                        break;
                    }
                }
            }
            for (Listener l: mListeners) {
                l.didPreload(this, placementId, config);
            }
        }
    }

    /**
     * Same telemetry shape as a click under "mediation:start". The reply body is logged when it
     * parses.
     */
    @Override
    public void didStart(final Object sender, String placementId, JSONObject config) {
        AetherAccount aetherAccount = mAuthService.getAccount();
        if (mTelemetryURL != null && aetherAccount != null && aetherAccount.isLoggedIn()) {
            try {
                JSONObject query = new JSONObject();
                JSONObject value = new JSONObject();
                value.put("p", placementId);
                value.put("d", config.getString("d"));

                if (mCurrentPlacement != null) {
                    value.put("prv", mCurrentPlacement.getName());
                }
                if (config.has("opt")) {
                    value.put("opt", config.get("opt"));
                }

                query.put("k", "mediation:start");
                query.put("v", value);

                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, query, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                        JSONObject parsed = response.getJSONObject();
                        if (parsed != null) {
                            Log.i(LOG_TAG, parsed.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                request.addHeader("Authorization", "Bearer " + aetherAccount.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        for (Listener l: mListeners) {
            l.didStart(this, placementId, config);
        }
    }

    /**
     * Sends "mediation:stop" telemetry, then drops the candidates so the next start preloads
     * again. A counter left triggered by a run is advanced and, if persisted, saved. If the
     * activity is gone, the early return before saving also skips the listener notification.
     */
    @Override
    public void didStop(Object sender, String placementId, JSONObject config) {
        AetherAccount aetherAccount = mAuthService.getAccount();
        if (mTelemetryURL != null && aetherAccount != null && aetherAccount.isLoggedIn()) {
            try {
                JSONObject query = new JSONObject();
                JSONObject value = new JSONObject();
                value.put("p", placementId);
                value.put("d", config.getString("d"));

                if (mCurrentPlacement != null) {
                    value.put("prv", mCurrentPlacement.getName());
                }
                if (config.has("opt")) {
                    value.put("opt", config.get("opt"));
                }

                query.put("k", "mediation:stop");
                query.put("v", value);

                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, query, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {}
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                });
                request.addHeader("Authorization", "Bearer " + aetherAccount.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        mPlacements.remove(placementId);

        if (mIntervalCounts.containsKey(placementId)) {
            IntervalCounter counter = mIntervalCounts.get(placementId);
            if (counter.isTriggered()) {
                counter.advance();
                counter.clearTriggered();
                if (counter.isPersist()) {
                    if(mAppContext == null || mAppContext.get() == null) return;
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().putInt("INTERVAL_" + placementId, counter.getCount()).apply();
                }
            }
        }

        for (Listener l: mListeners) {
            l.didStop(this, placementId, config);
        }
    }

    /**
     * Receives the auth service through the plugin initializer annotation. It must run before
     * onActivityCreated, which calls it.
     */
    @AetherPluginInitializer
    public void initialize(AuthService auth) {
        mAuthService = auth;
    }

    /**
     * Only the first created activity is kept, and only weakly, so every use re-checks it. Once it
     * is finishing or collected, the next created activity takes its place. onAuthenticated runs
     * with the current account before the listener is registered, so an account already logged in
     * starts the provider query now.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (mAppContext != null) {
            if (mAppContext.get() == null || ((Activity) mAppContext.get()).isFinishing()) {
                mAppContext = new WeakReference<>(activity);
            }
            return;
        }
        mAppContext = new WeakReference<>(activity);
        // Created once, on the main looper, so every delayed retry and each provider start() runs
        // on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        onAuthenticated(mAuthService.getAccount());
        mAuthService.registerListener(this);
    }

    /**
     * Calls the base handler first, then each registered provider's own lifecycle listener if it
     * has one. Providers removed by initModules no longer receive events. The other lifecycle
     * callbacks below follow the same pattern.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        for (MediationProvider p: mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if (l != null) {
                l.onActivityDestroyed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        for (MediationProvider p: mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if (l != null) {
                l.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        for (MediationProvider p: mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if (l != null) {
                l.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        for (MediationProvider p: mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if (l != null) {
                l.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        for (MediationProvider p: mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if (l != null) {
                l.onActivityStopped(activity);
            }
        }
    }

    /**
     * Switches back to online mode and takes the mediation and telemetry URLs from the token,
     * storing both for offline use. It queries providers only while none have been loaded.
     */
    @Override
    public void onAuthenticated(AetherAccount acc) {
        if(mAppContext == null || mAppContext.get() == null) return;
        if(acc != null && acc.isLoggedIn()) {
            mCacheTimeout = CACHE_DURATION;
            mIsOffline = false;
            AetherServiceInfo[] svc = acc.getToken().getServices();
            for (AetherServiceInfo info: svc) {
                if (info.getName().equals("mediation")) {
                    mMediationURL = info.getUrl();
                    // The regex removes a single trailing slash, so appending "/mediation" later
                    // does not create a double slash.
                    mMediationURL = mMediationURL.replaceAll("/$", "");
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().putString("mediation_url", mMediationURL).apply();
                }
                if (info.getName().equals("telemetry")) {
                    mTelemetryURL = info.getUrl();
                    mTelemetryURL = mTelemetryURL.replaceAll("/$", "");
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().putString("telemetry_url", mTelemetryURL).apply();
                }
            }
            //Don't refresh if we already have providers
            if (mMediationURL != null && mProviderConfig.size() == 0) {
                initialQuery();
            }
        }
    }

    /**
     * Switches to offline mode: mCacheTimeout 0 makes every cache file count as valid. The URLs
     * come from preferences. If no mediation URL was ever stored, nothing is queried.
     */
    @Override
    public void onAuthenticationFailed(int statusCode, long code, String refId, String serverMsg) {
        if(mAppContext == null || mAppContext.get() == null) return;
        Log.i(LOG_TAG, "Authentication Failure - Starting offline mode if possible");
        mIsOffline = true;
        mCacheTimeout = 0;
        SharedPreferences preferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
        mMediationURL = preferences.getString("mediation_url", null);    //Looks in cache for the information
        mTelemetryURL = preferences.getString("telemetry_url", null);
        //Don't refresh if we already have providers
        if (mMediationURL != null && mProviderConfig.size() == 0) {
            initialQuery();
        }
    }

    @Override
    public void onAuthenticationRenewed(AetherAccount acc) {
        // A renewal uses the same handling. Once providers are loaded, it only refreshes the URLs
        // and restores the cache timeout.
        onAuthenticated(acc);
    }

    @Override
    public void onLinkIdentity() {

    }

    @Override
    public void onLinkIdentityFailed(int statusCode, long code, String refId, String serverMsg) {

    }

    /**
     * The public entry point never autostarts. Starting is done separately through startEvent.
     */
    @Override
    public void preloadEvent(String placementId, JSONObject config) {
        preloadEvent(placementId, config, false);
    }

    /**
     * Orders candidates with WeightedShuffledList, using each candidate's directive weight, which
     * defaults to 1.
     */
    List<Placement> prioritizePlacements(List<Placement> placements) {
        WeightedShuffledList<Placement> weightedList = new WeightedShuffledList<Placement>(placements, new WeightedShuffledList.WeightFunc<Placement>() {
            @Override
            public double weight(Placement item) {
                return item.getWeight();
            }
        });
        return weightedList.shuffle();
    }

    @Override
    public void registerListener(Listener l) {
        Log.i(LOG_TAG, "Register Listener");
        // Duplicates are not filtered, so a listener registered twice receives each event twice.
        mListeners.add(l);
    }

    @Override
    public void registerPlugin(String name, Class<?> cls, Object plugin) {
        // Only plugins whose class implements MediationProvider are kept. A second plugin with the
        // same name replaces the first.
        if (MediationProvider.class.isAssignableFrom(cls)) {
            mProviders.put(name, (MediationProvider)plugin);
        }
    }

    @Override
    public void removeListener(Listener l) {
        mListeners.remove(l);
    }

    /**
     * Refreshes one placement's cache file in the background. It waits 2 s between login checks,
     * for up to retries checks. userData supplies the placementId that cacheMediationResult needs
     * to name the file.
     */
    public void runCacheUpdate(final int retries, final String placementId, final JSONObject userData) {
        if (retries <= 0) return;

        AetherAccount aetherAccount = mAuthService.getAccount();
        if (aetherAccount == null || !aetherAccount.isLoggedIn()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runCacheUpdate(retries - 1, placementId, userData);
                }
            }, 2000);
            return;
        }
        try {
            JSONObject query = new JSONObject();
            query.put("key", placementId);

            AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", query, new Response.Listener<AetherResponse>() {
                @Override
                public void onResponse(AetherResponse response) {
                    cacheMediationResult(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AetherResponse errorResponse = standardErrorResponse(error);
                    // standardErrorResponse builds a new response without user data, so meta is
                    // attached here as well, although only 200 responses are written.
                    errorResponse.setUserData(userData);
                    cacheMediationResult(errorResponse);
                }
            });
            request.addHeader("Authorization", "Bearer " + aetherAccount.getToken().getJWT());
            request.setUserData(userData);
            mRequestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {
        mRequestQueue = queue;
    }

    /**
     * Starts the first preloaded candidate, merging config into that candidate's opt before
     * posting start() to the main thread. If a list exists but nothing in it is preloaded, the
     * list is dropped. An unknown id triggers a preload that starts the placement once didPreload
     * arrives.
     */
    @Override
    public void startEvent(final String placementId, JSONObject config) {
        Log.i(LOG_TAG, "Start Event " + placementId);
        boolean eventStarted = false;
        if (mPlacements.containsKey(placementId)) {
            Iterator<Placement> iter = mPlacements.get(placementId).iterator();
            while (iter.hasNext()) {
                final Placement placement = iter.next();
                if (placement.isPreloaded()) {
                    Log.d(LOG_TAG, "Starting Event " + placementId + " with provider: " + placement.getName());
                    final JSONObject data = config;
                    if (data != null) {
                        try {
                            // Start options overwrite keys of the same name. For example, opt
                            // {a:1} with config {a:2, b:3} becomes {a:2, b:3}. Without an opt, the
                            // config object itself is stored.
                            if (placement.getConfig().has("opt")) {
                                JSONObject placementOptions = placement.getConfig().getJSONObject("opt");
                                Iterator<String> piter = data.keys();
                                while (piter.hasNext()) {
                                    String key = piter.next();
                                    placementOptions.put(key, data.get(key));
                                }
                            } else {
                                placement.getConfig().put("opt", data);
                            }
                        } catch (JSONException e) {

                        }
                    }
                    // start() runs on a later turn of the main looper. The running flag and
                    // mCurrentPlacement are already set by then, so a stopEvent in between finds
                    // the candidate running.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The provider receives the caller's config, which may be null, not
                            // the merged opt.
                            placement.getProvider().start(placementId, data);
                        }
                    });
                    placement.setRunning(true);
                    eventStarted = true;
                    mCurrentPlacement = placement;
                    break;
                }
            }
            // Dropping the list means a preload still in flight for this id later finds no list in
            // didPreload, so no listener hears of it.
            if (!eventStarted) {
                mPlacements.remove(placementId);
            }
        } else {
            Log.i(LOG_TAG, "Placement " + placementId + " Not Found.");
            // Placement not loaded yet, so preload it and start it when ready
            preloadEvent(placementId, config, true);
        }
    }

    /**
     * Stops every running candidate and clears its flag. The candidate list stays until the
     * provider reports didStop.
     */
    @Override
    public void stopEvent(String placementId) {
        if (mPlacements.containsKey(placementId)) {
            Iterator<Placement> iter = mPlacements.get(placementId).iterator();
            while (iter.hasNext()) {
                Placement placement = iter.next();
                if (placement.isRunning()) {
                    placement.getProvider().stop(placementId);
                    placement.setRunning(false);
                }
            }
        }
    }

    @Override
    public void suppressEvents(Boolean suppress) {
        // Only the autostart in didPreload checks this flag.
        mSilenced = suppress;
    }

    /**
     * Builds meta from the caller's config (as optData), a retry count and, later, placementId and
     * autostart. A fresh cache file is parsed directly. With no fresh cache, a logged-in account,
     * or no cache at all, it goes to the server or waits for an account. Otherwise it uses the
     * stale cache and starts a background refresh.
     */
    private void preloadEvent(final String placementId, JSONObject config, final boolean autostart) {
        if(mAppContext == null || mAppContext.get() == null) return;
        Log.i(LOG_TAG, "Preload Event " + placementId + " auto:" + Boolean.toString(autostart));
        final JSONObject meta;
        try {
            meta = new JSONObject();
            if (config != null) {
                meta.put("optData", config);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error sending mediation request", e);
            return;
        }

        int retries = 0;
        try {
            // A rescheduled attempt receives the earlier meta as config.
            if (config != null && config.has("retries")) {
                retries = config.getInt("retries");
            }
            meta.put("retries", retries + 1);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error counting mediation retries", e);
        }

        try {
            String cachePath =  mAppContext.get().getFilesDir() + File.separator + "placement_" + placementId + ".json";
            // With confirmAge true the age is enforced, unless mCacheTimeout is 0 in offline mode,
            // where any file counts as fresh.
            JSONObject cached = loadCachedJSON(cachePath, mCacheTimeout, true);
            if (cached != null) {
                int status = cached.getInt("status");
                meta.put("placementId", placementId);
                if (autostart) {
                    meta.put("autostart", true);
                }

                JSONArray placementObjects = cached.getJSONArray("directives");

                final AetherResponse response = new AetherResponse(
                        status,
                        new HashMap<String, String>(),
                        placementObjects
                );
                response.setUserData(meta);
                parseMediationResult(response);
                return;
            }
            final AetherAccount aetherAccount = mAuthService.getAccount();
            JSONObject staleCache = loadCachedJSON(mAppContext.get().getFilesDir() + File.separator + "placement_" + placementId + ".json", mCacheTimeout, false);
            // Stale cache is used only when the account is missing or not logged in. A logged-in
            // account always fetches from the server.
            if ((aetherAccount != null && aetherAccount.isLoggedIn()) || (staleCache == null)) {
                // With no account and no cache, the call reschedules every second. For example,
                // calls see retries 0 through 9 and reschedule, and the eleventh call, seeing 10,
                // reports code 1.
                if (aetherAccount == null) {
                    // No account yet and nothing cached, so wait for authentication.
                    if (retries < 10) {
                        Log.w(LOG_TAG, "Cached data not available - rescheduling");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                preloadEvent(placementId, meta, autostart);
                            }
                        }, 1000);
                    } else {
                        for (Listener l: mListeners) {
                            l.didFailToPreload(this, placementId, new MediationError(0, 1L, "", "Unable to fetch mediation data."));
                        }
                        return;
                    }
                } else {
                    // With an account that is not logged in and no cache file, it returns without
                    // telling any listener.
                    if (!aetherAccount.isLoggedIn()) {
                        //User not logged in - exit early.
                        Log.w(LOG_TAG, "User not logged in");
                        return;
                    } else {
                        meta.put("placementId", placementId);
                        if (autostart) {
                            meta.put("autostart", true);
                        }

                        JSONObject query = new JSONObject();
                        query.put("key", placementId);

                        AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", query, new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                parseMediationResult(response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                AetherResponse errorResponse = standardErrorResponse(error);
                                // standardErrorResponse builds a response without user data.
                                // Attaching meta gives parseMediationResult the placementId it
                                // needs to report the failure.
                                errorResponse.setUserData(meta);
                                parseMediationResult(errorResponse);
                            }
                        });
                        request.addHeader("Authorization", "Bearer " + aetherAccount.getToken().getJWT());
                        request.setUserData(meta);
                        mRequestQueue.add(request);
                    }
                }
            }
            else {
                int status = staleCache.getInt("status");
                meta.put("placementId", placementId);
                if (autostart) {
                    meta.put("autostart", true);
                }

                JSONArray placementObjects = staleCache.getJSONArray("directives");

                final AetherResponse response = new AetherResponse(
                        status,
                        new HashMap<String, String>(),
                        placementObjects
                );
                response.setUserData(meta);
                // The refresh is queued before the stale directives are parsed. Its result only
                // updates the file for a later preload.
                runCacheUpdate(10, placementId, meta);
                parseMediationResult(response);
            }
        } catch(JSONException e) {
            // JSON failures here are only logged; no listener is told that the preload did not
            // happen.
            Log.e(LOG_TAG, "Error sending mediation request", e);
        }
    }
}
