/*
 * Stand-in for the Google sign-in screen (the activity that GoogleSignInClient's sign-in intent
 * opens), for tests and the example: it answers a sign-in intent as a user who picked an account,
 * or as one who backed out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class SignInScreen {

    private SignInScreen() {
    }

    /** The result intent of the user picking the account email; the ID token is given only if asked for. */
    public static Intent pick(Intent signInIntent, String email, String idToken) {
        Intent result = new Intent();
        result.putExtra(GoogleSignIn.EXTRA_EMAIL, email);
        if (signInIntent.hasExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID)) result.putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken);
        return result;
    }

    /** The result intent of the user backing out: it carries no account. */
    public static Intent cancel(Intent signInIntent) {
        return new Intent();
    }
}
