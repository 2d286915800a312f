/*
 * Stand-in for Google Sign-In's GoogleSignIn. Nobody is signed in at first. A sign-in result
 * intent yields an account only when the sign-in screen's side (a test or the example, through
 * stubs/host SignInScreen) put one in; otherwise the task fails with ApiException 12501
 * (sign-in cancelled). The account then stays signed in until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ID_TOKEN = "idToken";
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sAccount;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        sAccount = new GoogleSignInAccount(email, data.getStringExtra(EXTRA_ID_TOKEN));
        return Tasks.forResult(sAccount);
    }

    static synchronized void signOut() {
        sAccount = null;
    }
}
