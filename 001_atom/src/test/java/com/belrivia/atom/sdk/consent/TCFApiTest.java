package com.belrivia.atom.sdk.consent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belrivia.atom.sdk.AtomTestSupport;

import org.junit.Test;

/** The TC-string checks Atom.checkForNonCCPALocations makes, on strings made by the IAB encoder. */
public class TCFApiTest {

    @Test
    public void vendorAndPurposesGiven() {
        TCFApi api = new TCFApi(AtomTestSupport.tcString(512, 1, 3, 4, 7, 9, 10));
        assertTrue(api.isVendorConsentGiven(512));
        for (int purpose : new int[]{1, 3, 4, 7, 9, 10}) {
            assertTrue("purpose " + purpose, api.isPurposeConsentGiven(purpose));
        }
    }

    @Test
    public void vendorAndPurposesWithheld() {
        // Consent goes to vendor 511, so vendor 512 has none.
        TCFApi api = new TCFApi(AtomTestSupport.tcString(511, 1, 3, 7, 9, 10));
        assertFalse(api.isVendorConsentGiven(512));
        assertFalse(api.isPurposeConsentGiven(4));
        assertTrue(api.isPurposeConsentGiven(3));
    }

    @Test
    public void unparseableStringThrowsAndMissingStringGivesNoConsent() {
        // The constructor does not parse, so the bad string only fails at the first check.
        TCFApi api = new TCFApi("not a tc string");
        assertThrows(RuntimeException.class, () -> api.isVendorConsentGiven(512));
        // A missing string gives no consent instead of throwing.
        assertFalse(new TCFApi(null).isVendorConsentGiven(512));
        assertFalse(new TCFApi(null).isPurposeConsentGiven(1));
    }
}
