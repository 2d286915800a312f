/*
 * Contract for a service plugin: it supplies activity lifecycle callbacks, takes a Volley request
 * queue, and accepts plugin registrations by id.
 */
package com.dordenix.aether.core;

import android.app.Application;

import com.android.volley.RequestQueue;

public interface AetherServicePlugin {
    Application.ActivityLifecycleCallbacks getActivityListener();
    void setRequestQueue(RequestQueue queue);
    void registerPlugin(String id, Class<?> classType, Object instance);
}
