package com.belrivia.atom.sdk.consent;

import androidx.annotation.NonNull;

import com.iabtcf.decoder.TCString;

/**
 * Convert IABTCF_TCString to model decoder
 */
public class TCFModel {

    public final TCString mTCString;

    public TCFModel(@NonNull TCString tcString) {
        mTCString = tcString;
    }

    // Look for provide vendor id consent is given or not
    public boolean isVendorConsentGiven(int vendorId) {
        // A missing vendor set counts as no consent.
        return ((mTCString.getVendorConsent() != null) && mTCString.getVendorConsent().contains(vendorId));
    }

    // Check if Purposes consent is Given
    public boolean isPurposeConsentGiven(int purposeId) {
        return ((mTCString.getPurposesConsent() != null) && mTCString.getPurposesConsent().contains(purposeId));
    }

    // Checks that the required TC string fields are set
    public Boolean isValid() {
        return ((mTCString.getCmpId() != 0) && (mTCString.getCmpVersion() != 0) && (mTCString.getConsentLanguage() != null)
                && (mTCString.getPublisherCC() != null) && (mTCString.getConsentScreen() != 0)
                && (mTCString.getCreated() != null) && (mTCString.getLastUpdated() != null)
                && (mTCString.getVendorListVersion() != 0));
    }
}
