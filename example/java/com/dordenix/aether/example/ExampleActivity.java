package com.dordenix.aether.example;

import android.os.Bundle;

import com.zenberix.fungi.Kits.DCPlatformKit;
import com.zenberix.fungi.Kits.DCStoreKit;

import nativeside.NativeCalls;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's first activity, a Cocos2d-x one: its creation lets the SDK initialize its services,
 * and the game's C++ side then starts its store through the fungi kits.
 */
public class ExampleActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // What the game's C++ calls at start; the Play account has no products on sale, so the fetch finds none.
        System.out.println("== game " + DCPlatformKit.getApplicationDisplayName() + " starts its store");
        DCStoreKit.setBillingClient();
        DCStoreKit.fetch("coins_100, remove_ads");
        System.out.println("== the game's native side was called");
        NativeCalls.print(System.out);
    }
}
