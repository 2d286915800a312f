/*
 * Stand-in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxActivity, the engine's Java activity: an
 * Activity whose creation makes it the static context and, through Cocos2dxHelper, the activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.init(this);
    }
}
