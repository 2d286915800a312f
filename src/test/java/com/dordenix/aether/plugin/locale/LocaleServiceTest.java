/*
 * Checks that LocaleService reports the default locale as language, dash, country.
 */
package com.dordenix.aether.plugin.locale;

import static org.junit.Assert.assertEquals;

import com.dordenix.aether.SdkHarness;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleServiceTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(saved);
    }

    @Test
    public void currentLocaleIsLanguageDashCountryWithUSDefault() throws Exception {
        try (SdkHarness h = SdkHarness.start()) {
            LocaleService locale = (LocaleService) SdkHarness.service(LocaleService.ID);
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de-DE", locale.getCurrentLocale());
            // A locale with no country gets "US" as its country, so "fr" becomes "fr-US".
            Locale.setDefault(new Locale("fr"));
            assertEquals("fr-US", locale.getCurrentLocale());
        }
    }
}
