/*
 * Wraps Google Sign-In and AppsFlyer event logging for the engine. setGoogleSignInClient must run
 * first to build the shared client; signInGoogle and signOutGoogle do nothing while that client is
 * null. signInGoogle opens the sign-in screen with request code 9001. result handles that code and
 * reports success or failure to native code through nativeOnGoogleSignedIn, together with the
 * caller's listener value. Token and status queries read the last signed-in account directly.
 */
package com.zenberix.fungi.Utility;

import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.lib.Cocos2dxHelper;

public class DCSocialKit
{
    /**
     * The listener value is passed through unchanged from result.
     */
    protected static native void nativeOnGoogleSignedIn(boolean signedIn, int listener);

    /**
     * Returns null when no account is signed in. The token itself can be null if the client did
     * not request one.
     */
    public static String getGoogleIDToken()
    {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(
                Cocos2dxHelper.getActivity());

        if (googleSignInAccount != null)
        {
            return googleSignInAccount.getIdToken();
        }

        return null;
    }

    public static boolean isGoogleSignedIn()
    {
        return GoogleSignIn.getLastSignedInAccount(Cocos2dxHelper.getActivity()) != null;
    }

    public static void logAppsFlyerEvent(String eventName)
    {
        // Null or blank names such as "   " are dropped, and logged events carry no value map.
        if (eventName != null && !eventName.trim().isEmpty())
        {
            AppsFlyerLib.getInstance().trackEvent(Cocos2dxHelper.getActivity(), eventName, null);
        }
    }

    public static void result(int requestCode, int listener, Intent data)
    {
        // 9001: request code of the Google sign-in activity
        if (requestCode == 9001)
        {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try
            {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // A null account reports false. A thrown ApiException, for example from a
                // cancelled sign-in, also reports false.
                nativeOnGoogleSignedIn(account != null, listener);
            }
            catch (ApiException e)
            {
                nativeOnGoogleSignedIn(false, listener);
            }
        }
    }

    public static void setGoogleSignInClient(String serverClientID)
    {
        // requestIdToken(serverClientID) is what lets getGoogleIDToken return a token later, and
        // requestEmail adds the email scope.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientID)
                .requestEmail()
                .build();

        sGoogleSignInClient = GoogleSignIn.getClient(Cocos2dxHelper.getActivity(), gso);
    }

    public static void signInGoogle()
    {
        if (sGoogleSignInClient != null)
        {
            Intent signInIntent = sGoogleSignInClient.getSignInIntent();
            Cocos2dxHelper.getActivity().startActivityForResult(signInIntent, 9001);
        }
    }

    public static void signOutGoogle()
    {
        if (sGoogleSignInClient != null)
        {
            sGoogleSignInClient.signOut();
        }
    }

    /**
     * Stays null until setGoogleSignInClient runs.
     */
    private static GoogleSignInClient sGoogleSignInClient;
}
