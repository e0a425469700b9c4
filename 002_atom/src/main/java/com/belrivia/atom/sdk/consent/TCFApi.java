package com.belrivia.atom.sdk.consent;

/**
 * API to read GDPR consent
 *
 */
public class TCFApi {

  /**
   * Raw TCF string. It may be null or malformed, in which case every check returns false.
   */
  private final String tcfConsentString;

  public TCFApi(String consentString) {
    tcfConsentString = consentString;
  }

  /**
   * Checks if the vendor has been given consent by the user.
   *
   * @param vendorId id of the vendor
   * @return true or false
   */
  public boolean isVendorConsentGiven(int vendorId) {
      // The string is decoded again on every call. Nothing is cached.
      return tcfConsentString != null && isVendorConsentGiven(vendorId, tcfConsentString);
  }


  private boolean isVendorConsentGiven(int vendorId, String consentString) {
    try {
      TCFModel tcModel = TCStringParser.parseConsentString(consentString);
      return tcModel.isVendorConsentGiven(vendorId);
    } catch (RuntimeException e) {
      return false; // a malformed string gives no consent
    }
  }

  /**
   * Checks if the purpose has been authorized by the user.
   *
   * @param purposeId id of the purpose
   * @return true or false
   */

  public boolean isPurposeConsentGiven(int purposeId) {
      return tcfConsentString != null && isPurposeConsentGiven(purposeId, tcfConsentString);
  }

  private boolean isPurposeConsentGiven(int purposeId, String consentString) {
    try {
      TCFModel tcModel = TCStringParser.parseConsentString(consentString);
      return tcModel.isPurposeConsentGiven(purposeId);
    } catch (RuntimeException e) {
      return false; // a malformed string gives no consent
    }
  }

  /**
   *
   * @return true if the stored string is not corrupted, else false
   */
  public boolean isValidString() {
    try {
      TCFModel tcModel = TCStringParser.parseConsentString(tcfConsentString);
      return tcModel.isValid();
    } catch (RuntimeException e) {
      return false; // the decoder throws on a null or malformed string
    }
  }
}
