/*
 * Tests the consent dialog hosted by ConsentActivity under Robolectric. Each test registers a
 * listener on ConsentDialog's static list, then drives the dialog's buttons and label links. It
 * checks the flags stored in the "gdpr.dat" preferences, the answers passed to the listener, and
 * whether the host activity finishes. One test starts from the SDK's showConsentDialog and follows
 * the launched intent; the others build ConsentActivity directly.
 */
package com.dordenix.aether.plugin.consent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.R;
import com.dordenix.aether.SdkHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The consent dialog in ConsentActivity, its label links to MoreInfoActivity, accept and decline. */
@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {

    /**
     * Each ConsentPrefs passed to the listener; a test expects exactly one per dialog answer.
     */
    private final List<ConsentPrefs> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // The listener list is static and outlives each test, so it is emptied first to keep
        // earlier listeners from receiving answers.
        ConsentDialog.listeners.clear();
        ConsentDialog.registerConsentListener(new ConsentService.ConsentListener() {
            @Override
            public boolean onConsent(ConsentPrefs prefs) {
                answers.add(prefs);
                return true;
            }
        });
    }

    /** The dialog's root view, once ConsentActivity shows it. */
    private static View dialogView(Activity host) {
        // Runs pending main-thread work, so the fragment transaction is committed before looking
        // the dialog up by its class-name tag.
        shadowOf(getMainLooper()).idle();
        Fragment f = ((ConsentActivity) host).getSupportFragmentManager()
                .findFragmentByTag(ConsentDialog.class.getName());
        assertNotNull("dialog shown", f);
        return f.requireView();
    }

    private static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gdpr.dat", Context.MODE_PRIVATE);
    }

    @Test
    public void showConsentDialogThenAcceptStoresPrefsAndCallsListener() throws Exception {
        SdkHarness.resetSdk();
        // The SDK is reset and bootstrapped on the application before any activity exists, then a
        // plain activity plays the game.
        AetherSDK.bootstrap(RuntimeEnvironment.getApplication());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentService consent = (ConsentService) AetherSDK.getService(ConsentService.ID);
        // Forcing EU status means showConsentDialog must ask the user, which it does by starting
        // ConsentActivity.
        consent.overrideIsEU(true);
        consent.showConsentDialog(true);

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds ConsentActivity from
        // that intent itself.
        Activity host = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        View view = dialogView(host);
        view.findViewById(R.id.consent_dlg_accept_btn).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(stored().getBoolean("shown", false));
        assertTrue(stored().getBoolean("targetedAds", false));
        // Accept turns on targeted ads but stores analytics as false; the false default would not
        // make this assertion pass.
        assertFalse(stored().getBoolean("analytics", true));
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).getTargetedAdsAllowed());
        assertTrue(host.isFinishing());
    }

    @Test
    public void dialogRestoredAfterRotationStillEndsItsActivity() {
        // recreate() stands for a rotation, so the dialog found afterwards is the one restored by
        // the fragment manager.
        Activity host = Robolectric.buildActivity(ConsentActivity.class).setup().recreate().get();
        dialogView(host).findViewById(R.id.consent_dlg_accept_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertTrue(host.isFinishing());
    }

    @Test
    public void labelLinkOpensMoreInfoAndDeclineKeepsAnalyticsChoice() {
        Activity host = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        View view = dialogView(host);

        TextView label = view.findViewById(R.id.consent_dlg_label3);
        Spanned text = (Spanned) label.getText();
        // The third label's text holds clickable spans, and the first one is expected to open
        // MoreInfoActivity.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertTrue(links.length > 0);
        links[0].onClick(label);
        Intent more = shadowOf(host).getNextStartedActivity();
        assertEquals(MoreInfoActivity.class.getName(), more.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(MoreInfoActivity.class, more).setup().get();
        info.findViewById(R.id.moreinfo_back_btn).performClick();
        assertTrue(info.isFinishing());
        // The back button finishes only the info screen; the consent host stays open.
        assertFalse(host.isFinishing());

        // Toggling the statistics switch before declining shows that decline keeps the analytics
        // choice while refusing targeted ads.
        view.findViewById(R.id.consent_stat_agree).performClick();
        view.findViewById(R.id.consent_dlg_decline_btn).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(stored().getBoolean("shown", false));
        assertFalse(stored().getBoolean("targetedAds", true));
        assertTrue(stored().getBoolean("analytics", false));
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).getAnalyticsAllowed());
        assertTrue(host.isFinishing());
    }
}
