/*
 * Bridges engine code to Android platform services through static calls, most of which get the
 * Context from Cocos2dxActivity.getContext() or the activity from Cocos2dxHelper.getActivity(). It
 * answers queries about URLs, installed packages, this app's signature, name and version, network
 * state and locale. It also launches apps, opens URLs or the settings page, vibrates, shows toasts
 * and copies text. Clipboard and toast work is posted with runOnUiThread, so those calls return
 * before the work happens. The class keeps no state of its own.
 */
package com.zenberix.fungi.Utility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class DCPlatformKit
{
    /**
     * Asks the package manager for activities that could handle a VIEW intent for the URL. True
     * means at least one app would open it, and nothing is launched.
     */
    public static boolean canOpenUrl(String urlString)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));

        List<ResolveInfo> list = Cocos2dxActivity.getContext().getPackageManager()
                .queryIntentActivities(intent, 0);

        return list.size() > 0;
    }

    public static boolean checkApplicationInstalled(String packageName)
    {
        // This app's own package short-circuits to true without querying for launcher activities.
        if (packageName.equals(Cocos2dxHelper.getCocos2dxPackageName()))
        {
            return true;
        }

        // Any other package counts as installed only if it exposes a MAIN/LAUNCHER activity.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        List<ResolveInfo> list = Cocos2dxActivity.getContext().getPackageManager()
                .queryIntentActivities(intent, 0);

        return list.size() > 0;
    }

    /**
     * The try covers only the posting of the runnable; an exception thrown later inside run() on
     * the UI thread is not caught here.
     */
    public static void copyStringToClipboard(final String textToCopy)
    {
        try
        {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) Cocos2dxActivity.getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", textToCopy);
                    clipboard.setPrimaryClip(clip);
                }
            };
            Cocos2dxHelper.getActivity().runOnUiThread(runnable);
        }
        catch (Exception e)
        {
            Log.d("DCPlatformKit", "DCPlatformKit::copyStringToClipboard - cannot copy text");
            e.printStackTrace();
        }
    }

    /**
     * Returns the lowercase hex SHA-1 of the package's signing certificate, which is 40
     * characters. It returns an empty string if the package is unknown or SHA-1 is unavailable.
     */
    public static String getAppSignature(String packageName)
    {
        String signatureText = "";

        PackageInfo packageInfo;

        try
        {
            packageInfo = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);

            // Only the first entry of signatures is hashed, and any further certificates are
            // ignored.
            byte[] signature = packageInfo.signatures[0].toByteArray();

            try
            {
                // Digest returns sha1
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature);
                final byte[] sigDig = md.digest();

                md.reset();

                char[] base16Image = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

                final char[] result = new char[sigDig.length * 2];

                // Uses the same nibble-to-hex encoding as DCCryptoKit.bytesToHex.
                for (int i = 0; i < sigDig.length; i++)
                {
                    int byteVal = sigDig[i] & 0xFF;
                    result[i * 2] = base16Image[byteVal >>> 4];
                    result[i * 2 + 1] = base16Image[byteVal & 0x0F];
                }

                signatureText = new String(result);
            }
            catch (final NoSuchAlgorithmException e)
            {
                Log.d("DCPlatformKit", "DCPlatformKit::getAppSignature - SHA-1 not found in system");
                e.printStackTrace();
            }
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            Log.d("DCPlatformKit", "DCPlatformKit::getAppSignature - key not found");
            e.printStackTrace();
        }

        return signatureText;
    }

    public static String getApplicationDisplayName()
    {
        Resources applicationResources = Cocos2dxActivity.getContext().getResources();
        // Resolves the app_name string resource by name in this app's package rather than through
        // a compiled resource id.
        int appNameResourceId = applicationResources.getIdentifier("app_name", "string", Cocos2dxHelper.getCocos2dxPackageName());

        return (String) applicationResources.getText(appNameResourceId);
    }

    public static int getApplicationVersionCode()
    {
        // The value 1 is returned if this app's own package info cannot be read.
        int applicationVersionCode = 1;

        try {
            PackageInfo pInfo = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxHelper.getCocos2dxPackageName(), 0);
            applicationVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return applicationVersionCode;
    }

    public static String getApplicationVersionString()
    {
        // Stays an empty string if this app's own package info cannot be read.
        String applicationVersionString = "";

        try {
            PackageInfo pInfo = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxHelper.getCocos2dxPackageName(), 0);
            applicationVersionString = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return applicationVersionString;
    }

    /**
     * Encodes connectivity as an int: 0 when there is no connected active network, 2 for mobile, 3
     * for Wi-Fi and 1 for any other connected type.
     */
    public static int haveInternetConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected())
        {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                return 2;
            }
            else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return 3;
            }
            else
            {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Decides by the default locale's country code only, so en_CN counts and zh_TW does not; the
     * language is never checked.
     */
    public static boolean isSimplifiedChinesePlayer()
    {
        String playerCountryCode = Locale.getDefault().getCountry();

        return playerCountryCode.equals("CN");
    }

    public static void launchApplication(String packageName)
    {
        Context context = Cocos2dxActivity.getContext();

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // Packages without a launch intent end here with only a log entry.
        if (launchIntent == null)
        {
            Log.d("DCPlatformKit", "DCPlatformKit::launchApplication - Package not found");
            return;
        }

        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Cocos2dxHelper.getActivity().startActivity(launchIntent);
    }

    public static void openURL(String urlString)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));

        Context context = Cocos2dxActivity.getContext();
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

        // The activity starts only when some app can handle the URL, so an unhandled scheme is
        // ignored instead of raising ActivityNotFoundException.
        if (list.size() > 0)
        {
            Cocos2dxHelper.getActivity().startActivity(intent);
        }
    }

    public static void playDeviceVibration(long milliseconds)
    {
        Context context = Cocos2dxActivity.getContext();

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // API 26 and later use a one-shot VibrationEffect at the default amplitude, while older
        // devices use the duration-only overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    public static void showAppSettingsPage()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects which app's details screen opens, here this app's own.
        intent.setData(Uri.parse("package:" + Cocos2dxHelper.getCocos2dxPackageName()));
        // NEW_TASK with CLEAR_TASK starts the settings screen in a fresh task of its own, and
        // EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Cocos2dxHelper.getActivity().startActivity(intent);
    }

    public static void showToast(final String message)
    {
        // Posted to the UI thread, so this returns before the toast appears and can be called from
        // the engine thread.
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Cocos2dxActivity.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static long uptimeInNanoseconds()
    {
        // Counts time since boot, including deep sleep, and does not change when the wall clock is
        // adjusted.
        return SystemClock.elapsedRealtimeNanos();
    }
}
