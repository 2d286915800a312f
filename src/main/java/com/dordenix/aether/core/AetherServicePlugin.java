package com.dordenix.aether.core;

import android.app.Application;

import c.a.b.n;

public interface AetherServicePlugin {
    Application.ActivityLifecycleCallbacks getActivityListener();
    void setRequestQueue(n queue);
    /**
     * Registers another plugin by id, with its class and instance.
     */
    void registerPlugin(String id, Class<?> classType, Object instance);
}
