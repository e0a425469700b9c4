/*
 * Holds one identifier string, which nothing here sets.
 */
package com.belrivia.atom.sdk.models.cohorts.appbased;

public class AppBasedClassificationCohort {
    private String identifier;

    public String getIdentifier() {
        return identifier;
    }
}
