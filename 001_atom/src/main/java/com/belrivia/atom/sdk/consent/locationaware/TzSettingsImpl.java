package com.belrivia.atom.sdk.consent.locationaware;

import android.content.Context;

import java.util.TimeZone;

/**
 * Tells the country of the device's time zone setting, through ICU's zone to region mapping.
 */
public class TzSettingsImpl {

    /**
     * The context is unused; the zone comes from the default time zone.
     */
    public TzSettingsImpl(Context context) {
    }

    /** ISO 3166 code of the default time zone's region, or null for zones of no country (UTC, Etc/...). */
    public String getCountry() {
        try {
            // getRegion throws IllegalArgumentException for an unknown zone id, which counts as no
            // country.
            String region = android.icu.util.TimeZone.getRegion(TimeZone.getDefault().getID());
            // Zones of no country map to "001" (world).
            return region != null && region.length() == 2 ? region : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
