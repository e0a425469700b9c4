package com.belrivia.atom.sdk.consent.locationaware;

/**
 * The DNS-based country lookup. The SDK names no host or record to ask, so no lookup is made and
 * no country is known from it.
 */
public class DnsLookupImpl {

    /** Always null: there is no host to ask. */
    public String getCountry() {
        // The checker tries this source last, so it never decides a country.
        return null;
    }
}
