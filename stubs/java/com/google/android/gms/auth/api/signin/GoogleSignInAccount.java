/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: a signed-in user, with an ID token only when
 * the sign-in asked for one.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
