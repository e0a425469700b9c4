/*
 * Decodes a raw TCF consent string with the IAB TCF decoder and wraps the result in a TCFModel.
 */
package com.belrivia.atom.sdk.consent;

import androidx.annotation.NonNull;

import com.smaato.iabtcf.decoder.TCString;

public class TCStringParser {

  public static TCFModel parseConsentString(@NonNull String consentString) {
    TCString tcString = TCString.decode(consentString);
    return new TCFModel(tcString);
  }
}
