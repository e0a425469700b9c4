package com.belrivia.atom.sdk.consent;

/**
 * Implemented by checks that tell whether a privacy rule applies to the current device.
 */
public interface LocationAware {

    boolean isApplicable();
}
