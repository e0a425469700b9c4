/*
 * Holds an immutable pair of strings, days and startupCount, as the upload frequency of
 * ArchiveSeparateTables. It has content-based equality and hashing and a Builder that rejects
 * null, as the ArchiveLocalDB frequency type does. equals returns false for any object that is not
 * an ArchiveSeparateTables.UploadFrequency, whatever strings it holds.
 */
package com.belrivia.atom.sdk.models.config;

public final class AutoValue_ArchiveSeparateTables_UploadFrequency extends ArchiveSeparateTables.UploadFrequency {

  public final String days;

  public final String startupCount;

  public AutoValue_ArchiveSeparateTables_UploadFrequency(
      String days,
      String startupCount) {
    this.days = days;
    this.startupCount = startupCount;
  }

  @Override
  public String days() {
    return days;
  }

  @Override
  public String startupCount() {
    return startupCount;
  }

  @Override
  public String toString() {
    return "UploadFrequency{"
        + "days=" + days
        + ", startupCount=" + startupCount
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveSeparateTables.UploadFrequency) {
      ArchiveSeparateTables.UploadFrequency that = (ArchiveSeparateTables.UploadFrequency) o;
      return this.days.equals(that.days())
          && this.startupCount.equals(that.startupCount());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each string in turn, multiplies by 1000003 and then XORs in its hash,
    // so swapping the values of days and startupCount generally changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= days.hashCode();
    h$ *= 1000003;
    h$ ^= startupCount.hashCode();
    return h$;
  }

  public static final class Builder extends ArchiveSeparateTables.UploadFrequency.Builder {
    public String days;
    public String startupCount;
    @Override
    public ArchiveSeparateTables.UploadFrequency.Builder setDays(String days) {
      if (days == null) {
        throw new NullPointerException("Null days");
      }
      this.days = days;
      return this;
    }
    @Override
    public ArchiveSeparateTables.UploadFrequency.Builder setStartupCount(String startupCount) {
      if (startupCount == null) {
        throw new NullPointerException("Null startupCount");
      }
      this.startupCount = startupCount;
      return this;
    }
    @Override
    public ArchiveSeparateTables.UploadFrequency build() {
      // Only null counts as missing, so any non-null text is accepted whatever its format; with
      // neither setter called the message is "Missing required properties: days startupCount".
      if (this.days == null
          || this.startupCount == null) {
        StringBuilder missing = new StringBuilder();
        if (this.days == null) {
          missing.append(" days");
        }
        if (this.startupCount == null) {
          missing.append(" startupCount");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveSeparateTables_UploadFrequency(
          this.days,
          this.startupCount);
    }
  }

}
