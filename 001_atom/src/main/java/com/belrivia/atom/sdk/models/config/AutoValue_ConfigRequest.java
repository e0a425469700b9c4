/*
 * Immutable request value with three required strings (apiKey, date, ssid) and three optional ones
 * (gaid, tcString, ccpaString). It is built through the nested Builder, whose setters for the
 * required strings reject null at once and whose autoBuild() checks that all three were set before
 * calling the constructor. equals and hashCode cover all six fields, and toString prints each of
 * them, apiKey included, exactly as stored.
 */
package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AutoValue_ConfigRequest extends ConfigRequest {

  public final String apiKey;

  public final String date;

  public final String ssid;

  @Nullable
  public final String gaid;

  @Nullable
  public final String tcString;

  @Nullable
  public final String ccpaString;

  /**
   * Does no null checks of its own; the three required fields are non-null only because
   * autoBuild() refuses to run otherwise, so a direct call with null would fail later in equals or
   * hashCode.
   */
  public AutoValue_ConfigRequest(
      String apiKey,
      String date,
      String ssid,
      @Nullable String gaid,
      @Nullable String tcString,
      @Nullable String ccpaString) {
    this.apiKey = apiKey;
    this.date = date;
    this.ssid = ssid;
    this.gaid = gaid;
    this.tcString = tcString;
    this.ccpaString = ccpaString;
  }

  @NonNull
  @Override
  public String apiKey() {
    return apiKey;
  }

  @NonNull
  @Override
  public String date() {
    return date;
  }

  @NonNull
  @Override
  public String ssid() {
    return ssid;
  }

  @Nullable
  @Override
  public String gaid() {
    return gaid;
  }

  @Nullable
  @Override
  public String tcString() {
    return tcString;
  }

  @Nullable
  @Override
  public String ccpaString() {
    return ccpaString;
  }

  @Override
  public String toString() {
    return "ConfigRequest{"
        + "apiKey=" + apiKey + ", "
        + "date=" + date + ", "
        + "ssid=" + ssid + ", "
        + "gaid=" + gaid + ", "
        + "tcString=" + tcString + ", "
        + "ccpaString=" + ccpaString
        + "}";
  }

  /**
   * Calls equals directly on apiKey, date and ssid, which depends on those fields being non-null;
   * any ConfigRequest is accepted and read through its accessors.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ConfigRequest) {
      ConfigRequest that = (ConfigRequest) o;
      return this.apiKey.equals(that.apiKey())
          && this.date.equals(that.date())
          && this.ssid.equals(that.ssid())
          && (this.gaid == null ? that.gaid() == null : this.gaid.equals(that.gaid()))
          && (this.tcString == null ? that.tcString() == null : this.tcString.equals(that.tcString()))
          && (this.ccpaString == null ? that.ccpaString() == null : this.ccpaString.equals(that.ccpaString()));
    }
    return false;
  }

  /**
   * Same multiply-by-1000003 and XOR scheme as equals' field order, with optional strings
   * contributing 0 when null.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= apiKey.hashCode();
    h$ *= 1000003;
    h$ ^= date.hashCode();
    h$ *= 1000003;
    h$ ^= ssid.hashCode();
    h$ *= 1000003;
    h$ ^= (gaid == null) ? 0 : gaid.hashCode();
    h$ *= 1000003;
    h$ ^= (tcString == null) ? 0 : tcString.hashCode();
    h$ *= 1000003;
    h$ ^= (ccpaString == null) ? 0 : ccpaString.hashCode();
    return h$;
  }

  /**
   * Unlike a primitive-based builder, these fields are all references, so null alone marks a
   * required value as never set and no separate flag is needed.
   */
  public static final class Builder extends ConfigRequest.Builder {
    public String apiKey;
    public String date;
    public String ssid;
    public String gaid;
    public String tcString;
    public String ccpaString;

    @Override
    public ConfigRequest.Builder setApiKey(String apiKey) {
      // Failing here names the property at the point of the mistake, rather than only when the
      // request is built.
      if (apiKey == null) {
        throw new NullPointerException("Null apiKey");
      }
      this.apiKey = apiKey;
      return this;
    }

    @Override
    public ConfigRequest.Builder setDate(String date) {
      if (date == null) {
        throw new NullPointerException("Null date");
      }
      this.date = date;
      return this;
    }

    @Override
    public ConfigRequest.Builder setSsid(String ssid) {
      if (ssid == null) {
        throw new NullPointerException("Null ssid");
      }
      this.ssid = ssid;
      return this;
    }

    @Override
    public ConfigRequest.Builder setGaid(@Nullable String gaid) {
      this.gaid = gaid;
      return this;
    }

    @Override
    public ConfigRequest.Builder setTcString(@Nullable String tcString) {
      this.tcString = tcString;
      return this;
    }

    @Override
    public ConfigRequest.Builder setCcpaString(@Nullable String ccpaString) {
      this.ccpaString = ccpaString;
      return this;
    }

    @Override
    public ConfigRequest autoBuild() {
      // Collects every missing name before throwing, so one failure reports them all; with only
      // apiKey set the message is "Missing required properties: date ssid".
      String missing = "";
      if (this.apiKey == null) {
        missing += " apiKey";
      }
      if (this.date == null) {
        missing += " date";
      }
      if (this.ssid == null) {
        missing += " ssid";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ConfigRequest(
          this.apiKey,
          this.date,
          this.ssid,
          this.gaid,
          this.tcString,
          this.ccpaString);
    }
  }

}
