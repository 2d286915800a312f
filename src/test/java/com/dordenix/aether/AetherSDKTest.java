/*
 * Checks that AetherSDK.bootstrap alone registers no services and that the first launched activity
 * triggers plugin discovery. After launch, auth, consent, locale and mediation must resolve by id,
 * and mediation's initializer must have received the auth service. Mediation must also hold
 * providers keyed admob, dispatch and ironsrc. tearDown clears the static instance so later tests
 * bootstrap afresh.
 */
package com.dordenix.aether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.locale.LocaleService;
import com.dordenix.aether.plugin.mediation.MediationService;

import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AetherSDKTest {
    @After
    public void tearDown() throws Exception {
        SdkHarness.resetSdk();
    }

    @Test
    public void bootstrapDiscoversServicesAndProvidersAtFirstActivity() throws Exception {
        // An earlier test in the same JVM may have left the static instance set, so it is cleared
        // before bootstrapping.
        SdkHarness.resetSdk();
        AetherSDK.bootstrap(RuntimeEnvironment.getApplication());
        // Before any activity exists, lookup throws rather than returning null.
        assertThrows(ServiceNotFoundException.class, () -> AetherSDK.getService(AuthService.ID));

        Robolectric.buildActivity(Activity.class).setup();

        AuthService auth = (AuthService) AetherSDK.getService(AuthService.ID);
        assertTrue(AetherSDK.getService(ConsentService.ID) instanceof ConsentService);
        assertTrue(AetherSDK.getService(LocaleService.ID) instanceof LocaleService);
        MediationService mediation = (MediationService) AetherSDK.getService(MediationService.ID);
        // assertSame shows that the initializer parameter received the very instance registered as
        // auth, not a copy.
        assertSame(auth, SdkHarness.field(mediation, "mAuthService"));     // @AetherPluginInitializer ran
        // The TreeSet sorts the keys, so the expected string does not depend on the map's
        // iteration order.
        assertEquals("[admob, dispatch, ironsrc]", new TreeSet<>(((Map<?, ?>) SdkHarness.field(mediation, "mProviders")).keySet()).toString());
        assertThrows(ServiceNotFoundException.class, () -> AetherSDK.getService("unknown"));
    }
}
