/*
 * Exercises the static helpers of both DCPlatformKit classes, Kits and Utility, against a
 * Robolectric game activity from Fungi.startGame. Methods are invoked by name through Fungi.call,
 * so one loop runs the shared checks on both classes, while helpers tested on only one class are
 * called on it alone. Robolectric shadows set up package info, connectivity, installed activities
 * and the vibrator beforehand. Afterwards they read back the clipboard, started intents, toasts,
 * window flags and logs.
 */
package com.zenberix.fungi;

import static android.os.Looper.getMainLooper;
import static com.zenberix.fungi.Fungi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import com.zenberix.fungi.Utility.DCCryptoKit;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The platform helpers of both DCPlatformKits, seen through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class DCPlatformKitTest {

    private static final Class<?> KITS = com.zenberix.fungi.Kits.DCPlatformKit.class;
    private static final Class<?> UTILITY = com.zenberix.fungi.Utility.DCPlatformKit.class;
    /**
     * The two kits are listed together so each shared helper is checked on both.
     */
    private static final Class<?>[] BOTH = {KITS, UTILITY};

    private Activity game;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        // Each test gets a fresh game activity and the shadow of its package manager.
        game = Fungi.startGame();
        packages = shadowOf(game.getPackageManager());
    }

    /** Gives package an activity that handles the filter's intents. */
    private void handles(String packageName, IntentFilter filter) {
        // A component named <package>.Main makes the package known to the package manager and lets
        // it answer the filter.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void clipboardNamesVersionsAndSignature() throws Exception {
        PackageInfo info = packages.getInternalMutablePackageInfo(game.getPackageName());
        info.versionCode = 42;
        info.versionName = "4.2";
        // A single three-byte signature, whose SHA1 hex getAppSignature must return.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, (byte) 0xff})};
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        for (Class<?> kit : BOTH) {
            call(kit, "copyStringToClipboard", kit.getName());
            // The clipboard write is expected to go through the main looper, so the looper is
            // idled before reading.
            shadowOf(getMainLooper()).idle();
            assertEquals(kit.getName(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Aether", call(kit, "getApplicationDisplayName"));
            assertEquals(42, call(kit, "getApplicationVersionCode"));
            assertEquals("4.2", call(kit, "getApplicationVersionString"));
        }
        assertEquals(DCCryptoKit.SHA1(new byte[] {1, 2, (byte) 0xff}), call(UTILITY, "getAppSignature", game.getPackageName()));
        // An unknown package gives an empty string rather than an exception.
        assertEquals("", call(UTILITY, "getAppSignature", "com.example.absent"));
    }

    @Test
    public void connectionTypes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Expected result for each network type: mobile 2, Wi-Fi 3, Ethernet 1. A disconnected
        // network, or no network at all, gives 0.
        int[][] typeToResult = {{ConnectivityManager.TYPE_MOBILE, 2}, {ConnectivityManager.TYPE_WIFI, 3}, {ConnectivityManager.TYPE_ETHERNET, 1}};
        for (Class<?> kit : BOTH) {
            for (int[] pair : typeToResult) {
                shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, pair[0], 0, true, true));
                assertEquals(pair[1], call(kit, "haveInternetConnection"));
            }
            // A Wi-Fi network that is not connected counts as none.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
            assertEquals(0, call(kit, "haveInternetConnection"));
            shadowOf(connectivity).setActiveNetworkInfo(null);
            assertEquals(0, call(kit, "haveInternetConnection"));
        }
    }

    @Test
    public void intentsStarted() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The other package gets a launcher activity, so it can be launched. The browser package
        // gets only an https view filter.
        handles("com.example.other", launcher);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        handles("com.example.browser", web);
        for (Class<?> kit : BOTH) {
            call(kit, "launchApplication", "com.example.absent");
            // Launching an absent package starts nothing.
            assertNull(shadowOf(game).getNextStartedActivity());
            call(kit, "launchApplication", "com.example.other");
            Intent started = shadowOf(game).getNextStartedActivity();
            assertEquals("com.example.other", started.getComponent().getPackageName());
            assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        }
        assertTrue((Boolean) call(UTILITY, "checkApplicationInstalled", game.getPackageName()));
        assertTrue((Boolean) call(UTILITY, "checkApplicationInstalled", "com.example.other"));
        // With no launcher activity, the browser package is reported as not installed.
        assertFalse((Boolean) call(UTILITY, "checkApplicationInstalled", "com.example.browser"));
        assertTrue((Boolean) call(UTILITY, "canOpenUrl", "https://example.com/"));
        // True only for URLs that some activity handles: https here, not nowhere.
        assertFalse((Boolean) call(UTILITY, "canOpenUrl", "nowhere://x"));
        // An unhandled URL starts no activity.
        call(UTILITY, "openURL", "nowhere://x");
        assertNull(shadowOf(game).getNextStartedActivity());
        call(UTILITY, "openURL", "https://example.com/");
        assertEquals("https://example.com/", shadowOf(game).getNextStartedActivity().getDataString());
        call(UTILITY, "showAppSettingsPage");
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Opens this app's settings page, addressed by a package: URI.
        assertEquals("package:" + game.getPackageName(), settings.getDataString());
    }

    @Test
    public void windowFlagToastAndReview() throws Exception {
        // Blocking interaction sets FLAG_NOT_TOUCHABLE on the window once the main looper has run.
        call(KITS, "setUserInteractionEnabled", false);
        shadowOf(getMainLooper()).idle();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        call(KITS, "setUserInteractionEnabled", true);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        call(UTILITY, "showToast", "Saved");
        shadowOf(getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        call(KITS, "requestReview");
        shadowOf(getMainLooper()).idle();
        // The review request is observed only as one log entry under the ReviewManager tag.
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size());
    }

    @Test
    public void vibrationRegionAndUptime() throws Exception {
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        // The default locale is saved and restored in finally, because the test changes it for the
        // whole JVM.
        Locale locale = Locale.getDefault();
        try {
            for (Class<?> kit : BOTH) {
                // A different duration for each kit shows that each call set its own vibration.
                call(kit, "playDeviceVibration", kit == KITS ? 250L : 400L);
                assertTrue(shadowOf(vibrator).isVibrating());
                assertEquals(kit == KITS ? 250L : 400L, shadowOf(vibrator).getMilliseconds());
                // Region CN counts as simplified Chinese whatever the language, while zh-TW does
                // not.
                Locale.setDefault(new Locale("en", "CN"));
                assertTrue((Boolean) call(kit, "isSimplifiedChinesePlayer"));
                Locale.setDefault(Locale.TAIWAN);
                assertFalse((Boolean) call(kit, "isSimplifiedChinesePlayer"));
                long start = (Long) call(kit, "uptimeInNanoseconds");
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
                // 1.5 s of idled looper time reads as exactly 1,500,000,000 ns, so uptime follows
                // the clock the looper advances.
                assertEquals(1_500_000_000L, (Long) call(kit, "uptimeInNanoseconds") - start);
            }
        } finally {
            Locale.setDefault(locale);
        }
    }
}
