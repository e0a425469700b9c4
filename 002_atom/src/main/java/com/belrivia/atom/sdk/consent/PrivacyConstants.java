package com.belrivia.atom.sdk.consent;

public class PrivacyConstants {

    /**
     * The IAB keys below are the standard names that CMPs write to SharedPreferences.
     */
    public final static String PREFS_NAME = "atom_prefs";
    // String related to TCF
    public final static String IABTCF_TC_STRING = "IABTCF_TCString";

    // String related to CCPA
    public final static String KEY_US_PRIVACY_STRING = "IABUSPrivacy_String";
}
