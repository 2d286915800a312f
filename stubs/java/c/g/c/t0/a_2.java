// Stand-in for IronSource's integration helper under its shrunk name: h(activity) logs the check.
package c.g.c.t0;

import android.app.Activity;
import android.util.Log;

public class a_2 {
    public static void h(Activity activity) {
        Log.i("IntegrationHelper", "Verifying integration of " + activity.getPackageName());
    }
}
