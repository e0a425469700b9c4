package com.belrivia.atom.sdk.consent;

public class TCFApi {

    public final String tcfConsentString;

    public TCFApi(String tcfConsentString) {
        this.tcfConsentString = tcfConsentString;
    }

    // Checks consent for the given vendor id
    public boolean isVendorConsentGiven(int vendorId) {
        // A null string means no consent, not an error.
        if (tcfConsentString != null) {
            return isVendorConsentGiven(vendorId, tcfConsentString);
        }
        return false;
    }

    // Checks consent for the given purpose id
    public boolean isPurposeConsentGiven(int purposeId) {
        if (tcfConsentString != null) {
            return isPurposeConsentGiven(purposeId, tcfConsentString);
        }
        return false;
    }

    // Method to check if TC String is valid
    public boolean isValidString() {
        // Unlike the other checks there is no null guard, so a null string is passed straight to
        // the parser.
        TCFModel model = TCStringParser.parseConsentString(tcfConsentString);
        return model.isValid();
    }

    // Method which internally calls TCString parser library
    public final boolean isVendorConsentGiven(int vendorId, String tcfConsentString) {
        TCFModel model = TCStringParser.parseConsentString(tcfConsentString);
        return model.isVendorConsentGiven(vendorId);
    }

    public final boolean isPurposeConsentGiven(int purposeId, String tcfConsentString) {
        TCFModel model = TCStringParser.parseConsentString(tcfConsentString);
        return model.isPurposeConsentGiven(purposeId);
    }
}
