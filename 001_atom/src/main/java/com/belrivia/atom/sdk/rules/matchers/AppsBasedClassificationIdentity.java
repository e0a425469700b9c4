/*
 * Maps identity strings to age-band and gender constants through two lookups with different rules
 * for case and unknown input.
 */
package com.belrivia.atom.sdk.rules.matchers;

public enum AppsBasedClassificationIdentity {
    AGE_25_44,
    AGE_16_24,
    AGE_45_PLUS,

    GENDER_MALE,
    GENDER_FEMALE;

    /**
     * Only the exact lower-case codes match, so "AGE_16_24" falls back to AGE_25_44; null returns
     * null.
     */
    public static AppsBasedClassificationIdentity fromValue(String identity){
        if(identity == null) return null;

        switch (identity){
            case "age_25_44": {
                return AGE_25_44;
            }
            case "age_16_24": {
                return AGE_16_24;
            }
            case "age_45_plus": {
                return AGE_45_PLUS;
            }
            case "gender_male": {
                return GENDER_MALE;
            }
            case "gender_female": {
                return GENDER_FEMALE;
            }
            //Unknown values fall back to AGE_25_44
            default: {
                return AGE_25_44;
            }
        }
    }

    /**
     * Compares against constant names ignoring case, so "gender_male" and "GENDER_MALE" both give
     * GENDER_MALE; null or unknown input throws IllegalArgumentException instead of falling back.
     */
    public static AppsBasedClassificationIdentity fromString(String identity) {
        for (AppsBasedClassificationIdentity ai: values()) {
            if (ai.name().equalsIgnoreCase(identity)) {
                return ai;
            }
        }

        throw new IllegalArgumentException("Unknown value: " + identity);
    }
}
