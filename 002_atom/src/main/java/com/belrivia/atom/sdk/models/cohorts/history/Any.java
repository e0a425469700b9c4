/*
 * Wraps a single Parts object, which nothing here sets.
 */
package com.belrivia.atom.sdk.models.cohorts.history;

public class Any {
    private Parts parts;

    public Parts getParts() {
        return parts;
    }
}
