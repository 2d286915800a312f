/*
 * Drives DCSocialKit's Google sign-in and AppsFlyer logging inside a Robolectric activity started
 * by Fungi.startGame, which also empties NativeCalls. The sign-in case runs end to end: the kit
 * starts an activity for result, and the test answers it with SignInScreen intents through
 * DCSocialKit.result. After each step it compares the native callbacks recorded in NativeCalls
 * with the kit's signed-in state and ID token.
 */
package com.zenberix.fungi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.SignInScreen;
import com.zenberix.fungi.Utility.DCSocialKit;

import nativeside.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Google sign-in through the sign-in screen stand-in, and AppsFlyer events. */
@RunWith(RobolectricTestRunner.class)
public class DCSocialKitTest {

    @Test
    public void signInResultAndSignOut() {
        Activity game = Fungi.startGame();
        // SignInScreen.pick adds the ID token only when the sign-in intent carries a server client
        // ID, so without this call getGoogleIDToken below would find no token.
        DCSocialKit.setGoogleSignInClient("server-client-id");
        DCSocialKit.signOutGoogle();
        assertFalse(DCSocialKit.isGoogleSignedIn());
        DCSocialKit.signInGoogle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(9001, screen.requestCode);
        DCSocialKit.result(9001, 4, SignInScreen.cancel(screen.intent));
        assertFalse(DCSocialKit.isGoogleSignedIn());
        Intent picked = SignInScreen.pick(screen.intent, "player@example.com", "id-token");
        // This answer uses a different request code, and the expected native calls hold nothing
        // with 5, so the kit must ignore it.
        DCSocialKit.result(9002, 5, picked);
        DCSocialKit.result(9001, 6, picked);
        assertEquals(asList("DCSocialKit.nativeOnGoogleSignedIn(false, 4)", "DCSocialKit.nativeOnGoogleSignedIn(true, 6)"), NativeCalls.list());
        assertTrue(DCSocialKit.isGoogleSignedIn());
        assertEquals("id-token", DCSocialKit.getGoogleIDToken());
        DCSocialKit.signOutGoogle();
        assertFalse(DCSocialKit.isGoogleSignedIn());
        assertNull(DCSocialKit.getGoogleIDToken());
    }

    @Test
    public void appsFlyerEventsSkipBlankNames() {
        Fungi.startGame();
        DCSocialKit.logAppsFlyerEvent("level_up");
        DCSocialKit.logAppsFlyerEvent("  ");
        DCSocialKit.logAppsFlyerEvent(null);
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").size());
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(0).msg.contains("level_up"));
    }
}
