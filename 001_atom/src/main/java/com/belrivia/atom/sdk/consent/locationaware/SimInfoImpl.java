package com.belrivia.atom.sdk.consent.locationaware;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Reads the country of the SIM card and of the mobile network from the TelephonyManager.
 */
public class SimInfoImpl {

    public final TelephonyManager telephonyManager;

    public SimInfoImpl(Context context) {
        // getSystemService can return null, for example on a device with no telephony. getCountry
        // then answers null.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Upper-case ISO 3166 code of the SIM country, else of the network country, else null. */
    public String getCountry() {
        if (telephonyManager == null) {
            return null;
        }
        String country = telephonyManager.getSimCountryIso();
        // An empty SIM country, as with no SIM, falls back to the network's.
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.getNetworkCountryIso();
        }
        // Locale.ROOT keeps upper-casing independent of the device language.
        return TextUtils.isEmpty(country) ? null : country.toUpperCase(Locale.ROOT);
    }
}
