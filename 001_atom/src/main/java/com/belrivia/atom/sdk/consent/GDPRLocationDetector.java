package com.belrivia.atom.sdk.consent;

import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.Set;

/**
 * Tells whether the GDPR applies: the device's country is in the EU/EEA or the UK. The check runs
 * on a background thread as soon as the detector is built, and its answer goes once to the handler.
 */
public class GDPRLocationDetector implements LocationAware {

    /**
     * Upper-case ISO 3166 codes, the case every country source returns.
     */
    public static final Set<String> GDPR_COUNTRIES = Set.of(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB");

    public final ConsentCountryChecker consentCountryChecker;

    public GDPRLocationDetector(ConsentCountryChecker consentCountryChecker, AtomConsumer<Boolean> completionHandler) {
        this.consentCountryChecker = consentCountryChecker;
        // The field is set before the task starts, so the task sees it. The handler may run before
        // the constructor's caller holds the detector.
        Threads.runOnBackgroundThread(() -> completionHandler.accept(isApplicable()));
    }

    @Override
    public boolean isApplicable() {
        return consentCountryChecker.isInCountries(GDPR_COUNTRIES);
    }
}
