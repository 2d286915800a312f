/*
 * Stand-in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxHelper: the engine's current activity and the
 * app's package name, both set when a Cocos2dxActivity is created.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    private static Activity sActivity;
    private static String sPackageName;

    static void init(Activity activity) {
        sActivity = activity;
        sPackageName = activity.getApplicationInfo().packageName;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getCocos2dxPackageName() {
        return sPackageName;
    }
}
