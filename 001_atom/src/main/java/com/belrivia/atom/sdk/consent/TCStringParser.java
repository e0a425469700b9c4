package com.belrivia.atom.sdk.consent;

import androidx.annotation.NonNull;

import com.iabtcf.decoder.DecoderOption;
import com.iabtcf.decoder.TCString;

// Class for TCString used by AtomSDK
public class TCStringParser {

    public static TCFModel parseConsentString(@NonNull String consentString) {
        TCString tcString = TCString.decode(consentString, new DecoderOption[0]);
        return new TCFModel(tcString);
    }
}
