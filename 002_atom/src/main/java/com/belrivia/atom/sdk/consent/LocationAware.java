/*
 * Declares two boolean checks; each implementation decides what it returns.
 */
package com.belrivia.atom.sdk.consent;

public interface LocationAware {
    boolean isSubjectToLocationAware();
    boolean isApplicable();
}
