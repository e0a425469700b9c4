package com.belrivia.atom.sdk;

import static com.belrivia.atom.sdk.AtomTestSupport.app;
import static com.belrivia.atom.sdk.AtomTestSupport.serve;
import static com.belrivia.atom.sdk.AtomTestSupport.setCountry;
import static com.belrivia.atom.sdk.AtomTestSupport.startAndWait;
import static com.belrivia.atom.sdk.AtomTestSupport.tcString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.belrivia.atom.sdk.consent.GDPRLocationDetector;
import com.belrivia.atom.sdk.consent.LGPDLocationDetector;
import com.belrivia.atom.server.AtomServerStandIn;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start refused by the consent gate: the listener answers false, the SDK is disabled, and a later
 * start with consent runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentGateTest {

    private AtomServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // The server always allows a start, so any refusal comes from the consent gate.
        server = serve("{\"shouldStart\":true}");
    }

    @After
    public void tearDown() {
        AtomTestSupport.stopAndWait();
        server.stop();
    }

    private static void putPref(String key, String value) {
        // commit, not apply: the value is stored before start reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    private static void assertRefused() {
        assertEquals(Boolean.FALSE, startAndWait("test-key"));
        assertTrue(Atom.isAtomDisabled());
    }

    @Test
    public void ccpaOptOutRefuses() {
        setCountry("us");
        putPref("IABUSPrivacy_String", "1YYN");
        assertRefused();

        // Only the third character changed. A refused start does not stop a later one from
        // running.
        putPref("IABUSPrivacy_String", "1YNN");
        assertEquals(Boolean.TRUE, startAndWait("test-key"));
    }

    @Test
    public void gdprRegionWithoutTcConsentsRefuses() {
        setCountry("de");
        // Vendor 512 with purposes 1, 3, 7, 9 and 10 is refused.
        putPref("IABTCF_TCString", tcString(512, 1, 3, 7, 9, 10));
        assertRefused();

        // Adding purpose 4 is enough for the start to run.
        String consent = tcString(512, 1, 3, 4, 7, 9, 10);
        putPref("IABTCF_TCString", consent);
        assertEquals(Boolean.TRUE, startAndWait("test-key"));
        // The string may go in the query or in the body, so both are searched.
        assertTrue(server.requests().stream().anyMatch(r -> (r.query + " " + new String(r.body, StandardCharsets.UTF_8)).contains(consent)));
    }

    @Test
    public void lgpdRegionWithInvalidCcpaStringRefuses() {
        setCountry("br");
        // Two characters instead of four, and in Brazil the gate refuses.
        putPref("IABUSPrivacy_String", "1Y");
        assertRefused();

        putPref("IABUSPrivacy_String", "1YNN");
        assertEquals(Boolean.TRUE, startAndWait("test-key"));
        assertFalse(Atom.isAtomDisabled());
    }

    @Test
    public void timeZoneGivesRegionWithoutSimCountry() {
        TimeZone saved = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is restored in the finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            AtomicReference<Boolean> gdpr = new AtomicReference<>();
            AtomicReference<Boolean> lgpd = new AtomicReference<>();
            // No SIM or network country is set here, so the time zone alone decides the region.
            new GDPRLocationDetector(Atom.getConsentCountryChecker(app()), gdpr::set);
            new LGPDLocationDetector(Atom.getConsentCountryChecker(app()), lgpd::set);
            // Each detector answers through its callback, which may come later.
            AtomTestSupport.waitFor(() -> gdpr.get() != null && lgpd.get() != null);
            assertEquals(Boolean.TRUE, gdpr.get());
            assertEquals(Boolean.FALSE, lgpd.get());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
