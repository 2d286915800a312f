/*
 * Tests ConsentService.getConsentPrefs by switching the default locale and the EU override. Inside
 * the EU nothing is granted until the user answers; outside it, full consent is stored. The tests
 * also check that listeners are called again while the answer is already stored, and that the
 * service's weak activity reference moves to the next resumed activity when the first one
 * finishes.
 */
package com.dordenix.aether.plugin.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dordenix.aether.SdkHarness;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ConsentService.getConsentPrefs outside and inside the EU, the EU override, and kept consent listeners. */
@RunWith(RobolectricTestRunner.class)
public class ConsentServiceTest {
    /**
     * Captured when JUnit creates the instance for each test, before any test changes the locale,
     * and restored in tearDown.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    /**
     * True if any of the three flags is set, so a false result means nothing has been granted or
     * shown.
     */
    private static boolean any(ConsentPrefs p) {
        return p.getGDPRDialogShown() || p.getTargetedAdsAllowed() || p.getAnalyticsAllowed();
    }

    @Test
    public void euWaitsForTheUserWhileOutsideTheEuFullConsentIsStored() throws Exception {
        final List<ConsentPrefs> heard = new ArrayList<>();
        ConsentService.ConsentListener listener = new ConsentService.ConsentListener() {
            @Override
            public boolean onConsent(ConsentPrefs prefs) {
                heard.add(prefs);
                return true;
            }
        };
        try (SdkHarness h = SdkHarness.start()) {
            ConsentService consent = (ConsentService) SdkHarness.service(ConsentService.ID);
            Locale.setDefault(Locale.US);
            consent.overrideIsEU(true);
            assertFalse(any(consent.getConsentPrefs()));
            // Once the override is cleared, EU status comes from the default locale's region.
            consent.clearIsEU();
            Locale.setDefault(Locale.FRANCE);               // EU by the locale service
            assertFalse(any(consent.getConsentPrefs()));
            // Each listed region is expected to count as EU and grant nothing; the region is
            // passed as the failure message.
            for (String region : new String[] {"GR", "GB", "PL", "PT"}) {
                Locale.setDefault(new Locale("en", region));
                assertFalse(region, any(consent.getConsentPrefs()));
            }

            Locale.setDefault(Locale.US);
            // The overload that takes an activity, called outside the EU, stores full consent:
            // shown, targeted ads and analytics all true.
            ConsentPrefs p = consent.getConsentPrefs(h.activity);
            assertTrue(p.getGDPRDialogShown() && p.getTargetedAdsAllowed() && p.getAnalyticsAllowed());
            consent.overrideIsEU(true);                     // stored consent stays
            assertTrue(consent.getConsentPrefs().getTargetedAdsAllowed());

            consent.registerConsentListener(listener);
            consent.showConsentDialog(true);                // already answered: listeners are called, and kept
            consent.showConsentDialog(true);
            consent.unregisterConsentListener(listener);
            consent.showConsentDialog(true);
            // Two calls made while the listener was registered, none after it was removed.
            assertEquals(2, heard.size());
        } finally {
            // The dialog's listener list is static, so the listener is removed even if an
            // assertion fails.
            ConsentDialog.unregisterConsentListener(listener);
        }
    }

    @Test
    public void aFinishingFirstActivityGivesWayToTheNextResumedOne() throws Exception {
        try (SdkHarness h = SdkHarness.start()) {
            ConsentService consent = (ConsentService) SdkHarness.service(ConsentService.ID);
            consent.overrideIsEU(true);
            h.activity.finish();                            // a launch screen hands over to the game
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            // Reads the private "activityRef" weak reference by reflection; it must now hold the
            // newly resumed game activity.
            assertSame(game, ((WeakReference<?>) SdkHarness.field(consent, "activityRef")).get());
        }
    }
}
