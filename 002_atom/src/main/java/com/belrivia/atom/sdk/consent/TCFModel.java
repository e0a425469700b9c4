/*
 * Wraps a decoded TCF string and answers consent questions from it: a vendor or purpose counts as
 * consented only if its id is in the matching decoded set, and a null set means no consent.
 */
package com.belrivia.atom.sdk.consent;

import androidx.annotation.NonNull;

import com.smaato.iabtcf.decoder.TCString;

public class TCFModel {

  private final TCString mTCString;

  public TCFModel(@NonNull final TCString tcString) {
    mTCString = tcString;
  }

  public boolean isVendorConsentGiven(int id) {
    return mTCString.getVendorConsent() != null &&
            mTCString.getVendorConsent().contains(id);
  }

  public boolean isPurposeConsentGiven(int id) {
    return mTCString.getPurposesConsent() != null &&
            mTCString.getPurposesConsent().contains(id);
  }

  /**
   * Valid only when every listed header field is set; any zero number or null text or date fails
   * the check.
   */
  public Boolean isValid() {
    return mTCString.getCmpId() != 0
            && mTCString.getCmpVersion() != 0
            && mTCString.getConsentLanguage() != null
            && mTCString.getPublisherCC() != null
            && mTCString.getConsentScreen() != 0
            && mTCString.getCreated() != null
            && mTCString.getLastUpdated() != null
            && mTCString.getVendorListVersion() != 0;
  }
}
