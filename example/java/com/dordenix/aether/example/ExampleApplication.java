package com.dordenix.aether.example;

import android.app.Application;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.SdkHarness;

/** The game's Application: it bootstraps the SDK, as a game does in onCreate. */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // AetherSDK keeps a static instance; Robolectric creates a new Application per run in one JVM.
            SdkHarness.resetSdk();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AetherSDK.bootstrap(this);
    }
}
