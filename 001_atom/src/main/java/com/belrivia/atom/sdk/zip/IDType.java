package com.belrivia.atom.sdk.zip;

/**
 * Kinds of identifier, one constant each.
 */
public enum IDType {
    /**
     * Google Advertising ID
     */
    GAID,

    SSID
}
