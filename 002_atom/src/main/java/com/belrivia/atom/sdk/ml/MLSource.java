/*
 * Maps each ML data source to a prefixed string value and parses such strings back
 * case-insensitively.
 */
package com.belrivia.atom.sdk.ml;

public enum MLSource {
    GESTURES("db:gestures"),
    HISTORY("db:history");

    private final String value;

    MLSource(String source) {
        this.value = source;
    }

    public static MLSource fromValue(String source) {
        return null;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches on the stored value, not the constant name, so "DB:History" gives HISTORY but
     * "HISTORY" throws IllegalArgumentException.
     */
    public static MLSource fromString(String value) {
        for (MLSource source : MLSource.values()) {
            if (source.value.equalsIgnoreCase(value)) {
                return source;
            }
        }
        throw new IllegalArgumentException("Unknown value: " + value);
    }
}
