/*
 * Demographic classes for app-based classification. fromValue reads lowercase config identifiers,
 * returning null for null and AGE_25_44 for any unrecognized string; fromString matches constant
 * names ignoring case and throws for anything else.
 */
package com.belrivia.atom.sdk.rules.matchers;

public enum AppsBasedClassificationIdentity {
    AGE_25_44,
    AGE_16_24,
    AGE_45_PLUS,
    GENDER_MALE,
    GENDER_FEMALE;

    public static AppsBasedClassificationIdentity fromValue(String identifier) {
        if(identifier == null) return null;
        return switch (identifier) {
            case "age_16_24" -> AGE_16_24;
            case "age_45_plus" -> AGE_45_PLUS;
            case "gender_male" -> GENDER_MALE;
            case "gender_female" -> GENDER_FEMALE;
            case "age_25_44" -> AGE_25_44;
            default ->
                    AGE_25_44;   // Default to AGE_25_44 if no match is found
        };
    }

    // Convert a String to the corresponding enum constant
    public static AppsBasedClassificationIdentity fromString(String value) {
        for (AppsBasedClassificationIdentity m : AppsBasedClassificationIdentity.values()) {
            if (m.name().equalsIgnoreCase(value)) {
                return m;
            }
        }
        // A null value matches no name and also ends here.
        throw new IllegalArgumentException("Unknown value: " + value);
    }
}
