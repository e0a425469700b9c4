package com.belrivia.atom.sdk.consent;

/**
 * PrivacyConstants store the constant values to use
 * for reading and writing from the Shared Preference
 */
public class PrivacyConstants {

    /**
     * Name of the Shared Preference
     */
    public static final String PREFS_NAME = "atom_prefs";
    /**
     * Standard IAB keys, read from the app's default shared preferences by consent tools, not from
     * PREFS_NAME.
     */
    public static final String IABTCF_TC_STRING = "IABTCF_TCString";
    public static final String KEY_US_PRIVACY_STRING = "IABUSPrivacy_String";

    /**
     * Key for a test URL stored in the SDK preferences.
     */
    public static final String KEY_TEST_URL = "test_url";
}
