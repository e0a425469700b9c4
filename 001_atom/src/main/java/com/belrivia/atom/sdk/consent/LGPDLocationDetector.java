package com.belrivia.atom.sdk.consent;

import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.Set;

/**
 * Tells whether the LGPD applies: the device's country is Brazil. The check runs on a background
 * thread as soon as the detector is built, and its answer goes once to the handler.
 */
public class LGPDLocationDetector implements LocationAware {

    /**
     * Upper-case ISO 3166 code, the case the country sources return.
     */
    public static final Set<String> LGPD_COUNTRIES = Set.of("BR");

    public final ConsentCountryChecker consentCountryChecker;

    public LGPDLocationDetector(ConsentCountryChecker consentCountryChecker, AtomConsumer<Boolean> completionHandler) {
        this.consentCountryChecker = consentCountryChecker;
        // The field is assigned before the task starts, so the task sees it. The answer may arrive
        // before the constructor returns.
        Threads.runOnBackgroundThread(() -> completionHandler.accept(isApplicable()));
    }

    @Override
    public boolean isApplicable() {
        return consentCountryChecker.isInCountries(LGPD_COUNTRIES);
    }
}
