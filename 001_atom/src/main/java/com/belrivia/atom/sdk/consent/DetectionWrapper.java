package com.belrivia.atom.sdk.consent;

import androidx.annotation.VisibleForTesting;

import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

public class DetectionWrapper {

    public static DetectionWrapper instance = new DetectionWrapper();

    public static DetectionWrapper getInstance() {
        return instance;
    }

    @VisibleForTesting
    public static void setInstance(DetectionWrapper instance) {
        DetectionWrapper.instance = instance;
    }

    /**
     * The detector is built only for its side effects; the instance is not kept or returned, and
     * the result arrives through completionHandler.
     */
    public void createGDPRLocationDetector(ConsentCountryChecker consentCountryChecker,
                                           AtomConsumer<Boolean> completionHandler) {
        new GDPRLocationDetector(consentCountryChecker, completionHandler);
    }

    public void createLGPDLocationDetector(ConsentCountryChecker consentCountryChecker,
                                           AtomConsumer<Boolean> completionHandler) {
        new LGPDLocationDetector(consentCountryChecker, completionHandler);
    }

}
