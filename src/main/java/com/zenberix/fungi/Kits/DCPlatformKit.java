/*
 * Static helpers that native game code calls for platform services: clipboard, app name and
 * version, connectivity, a locale check, launching other apps, vibration, the in-app review
 * prompt, touch blocking and a monotonic clock. Each method looks up the context or activity
 * through the Cocos2dx classes on every call, so nothing is cached and no call order is needed.
 * The two methods that change UI state post their work with runOnUiThread rather than running it
 * on the calling thread.
 */
package com.zenberix.fungi.Kits;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class DCPlatformKit {

	// Copies text string to clipboard

	public static void copyStringToClipboard(final String text) {
		// The clipboard write runs later on the UI thread, so this catch covers only failures
		// while getting the activity or posting the runnable, not failures inside setPrimaryClip.
		try {
			Runnable copyTask = new Runnable() {
		            public void run() {

		            	ClipboardManager cmb = (ClipboardManager)Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		            	ClipData clip = ClipData.newPlainText("Copied Text", text);
		                cmb.setPrimaryClip(clip);
		            }
		        };
		        Activity activity = Cocos2dxHelper.getActivity();
		    activity.runOnUiThread(copyTask);
		} catch(Exception e){
			android.util.Log.d("DCPlatformKit", "DCPlatformKit::copyStringToClipboard" + " - cannot copy text");
			e.printStackTrace();
		}
    }

	// Returns application name

	public static String getApplicationDisplayName() {
        Resources aResources = Cocos2dxActivity.getContext().getResources();
        // The string resource named app_name is looked up at runtime in the package that
        // Cocos2dxHelper reports; if no such resource exists, getIdentifier returns 0 and getText
        // throws Resources.NotFoundException to the caller.
        return (String)aResources.getText(aResources.getIdentifier("app_name", "string", Cocos2dxHelper.getCocos2dxPackageName()));
    }

	// Returns application version code

	public static int getApplicationVersionCode() {
        try {
            PackageInfo aPackageInfo = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxHelper.getCocos2dxPackageName(), 0);
            return aPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException anException) {
            anException.printStackTrace();
            // A package lookup failure yields 1 rather than an exception.
            return 1;
        }
    }

	// Returns application version string

	public static String getApplicationVersionString() {
        try {
            PackageInfo aPackageInfo = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxHelper.getCocos2dxPackageName(), 0);
            return aPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException anException) {
            anException.printStackTrace();
            // An empty string tells the caller the package lookup failed.
            return "";
        }
    }

	// Determines if internet connection is available

	public static int haveInternetConnection() {
		// Result codes: 0 means no active connected network, 2 mobile data, 3 Wi-Fi, and 1 any
		// other connected type. For example, a connected ethernet network gives 1.
		ConnectivityManager aConnectivityManager = (ConnectivityManager)Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo aNetworkInfo = aConnectivityManager.getActiveNetworkInfo();
		if(aNetworkInfo != null && aNetworkInfo.isConnected()) {
			if(aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) return 2;
			if(aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) return 3;
			return 1;
		} else return 0;
	}

	// Determines if the device locale's country is China

	public static boolean isSimplifiedChinesePlayer() {
		// Only the region part of the default locale is checked, not the language, so zh_TW gives
		// false while en_CN gives true.
		return Locale.getDefault().getCountry().equals("CN");
	}

	// Attempts to launch application

	public static void launchApplication(String packageName) {
		PackageManager aPackageManager = Cocos2dxActivity.getContext().getPackageManager();
		// A null intent means the package is not installed or has no launchable activity; that
		// case is logged and nothing is started.
		Intent anIntent = aPackageManager.getLaunchIntentForPackage(packageName);
        if(anIntent == null) {
            android.util.Log.d("DCPlatformKit", "DCPlatformKit::launchApplication" + " - Package not found");
            return;
        }
		anIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		Activity anActivity = Cocos2dxHelper.getActivity();
		anActivity.startActivity(anIntent);
	}

	// Vibrates the phone

	public static void playDeviceVibration(long duration) {
		Vibrator aVibrator = (Vibrator)Cocos2dxActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect only exists from API 26, so older devices use the duration-only vibrate
        // call; in both cases the duration is in milliseconds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) aVibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        else aVibrator.vibrate(duration);
	}

	// Requests review

	public static void requestReview() {
		final ReviewManager aReviewManager = ReviewManagerFactory.create(Cocos2dxActivity.getContext());
		if(aReviewManager == null) return;
		// The review is two asynchronous steps: requestReviewFlow produces a ReviewInfo, and only
		// a successful result is passed to launchReviewFlow with the current activity. Failures
		// are dropped without any report.
		Task<ReviewInfo> aRequest = aReviewManager.requestReviewFlow();
		if(aRequest != null) aRequest.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				if(task.isSuccessful()) aReviewManager.launchReviewFlow(Cocos2dxHelper.getActivity(), task.getResult());
			}
		});
	}

	// Sets user interaction

	public static void setUserInteractionEnabled(final boolean activate) {
		Activity anActivity = Cocos2dxHelper.getActivity();
		anActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The activity is looked up again inside run, so the window belongs to the
				// activity that is current when the runnable executes. FLAG_NOT_TOUCHABLE stops
				// touch events from reaching the window, and clearing it restores input.
				Window aWindow = Cocos2dxHelper.getActivity().getWindow();
				if(activate) aWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				else aWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		});
	}

	// Returns time since boot in nanoseconds

	public static long uptimeInNanoseconds() {
		// elapsedRealtimeNanos is monotonic and keeps counting through deep sleep, so differences
		// between two readings measure real intervals regardless of wall-clock changes.
		return android.os.SystemClock.elapsedRealtimeNanos();
	}

}
