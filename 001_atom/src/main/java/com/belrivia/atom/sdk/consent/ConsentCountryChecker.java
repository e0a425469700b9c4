package com.belrivia.atom.sdk.consent;

import android.content.Context;

import com.belrivia.atom.sdk.consent.locationaware.DnsLookupImpl;
import com.belrivia.atom.sdk.consent.locationaware.SimInfoImpl;
import com.belrivia.atom.sdk.consent.locationaware.TzSettingsImpl;

import java.util.Set;

/**
 * Finds the device's country for the privacy region checks: the SIM/network country first, then
 * the time zone's country, then the DNS lookup.
 */
public class ConsentCountryChecker {

    public final SimInfoImpl simInfo;
    public final TzSettingsImpl tzSettings;
    public final DnsLookupImpl dnsLookup;

    /**
     * The context is not kept; only the three country sources are stored.
     */
    public ConsentCountryChecker(Context context, SimInfoImpl simInfo, TzSettingsImpl tzSettings, DnsLookupImpl dnsLookup) {
        this.simInfo = simInfo;
        this.tzSettings = tzSettings;
        this.dnsLookup = dnsLookup;
    }

    /** Upper-case ISO 3166 country code, or null when no source knows it. */
    public String getCountry() {
        // The SIM or network country wins; the time zone and DNS are asked only while the answer
        // is still null.
        String country = simInfo.getCountry();
        if (country == null) {
            country = tzSettings.getCountry();
        }
        if (country == null) {
            country = dnsLookup.getCountry();
        }
        return country;
    }

    /** True when the device's country is one of the given codes; an unknown country is in none. */
    public boolean isInCountries(Set<String> countries) {
        String country = getCountry();
        // An unknown country is in no set. Codes in the set must be upper case to match what the
        // sources return.
        return country != null && countries.contains(country);
    }
}
