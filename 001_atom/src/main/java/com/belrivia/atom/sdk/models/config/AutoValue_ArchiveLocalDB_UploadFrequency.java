/*
 * Holds an immutable pair of strings, days and startupCount, as the upload frequency of
 * ArchiveLocalDB, with content-based equals, hashCode and toString. The nested Builder throws at
 * once if either setter gets null, and build refuses to construct until both are set. Every
 * instance built through it therefore holds two non-null strings, which equals and hashCode
 * dereference without checks.
 */
package com.belrivia.atom.sdk.models.config;

public final class AutoValue_ArchiveLocalDB_UploadFrequency extends ArchiveLocalDB.UploadFrequency {

  public final String days;

  public final String startupCount;

  public AutoValue_ArchiveLocalDB_UploadFrequency(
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
    if (o instanceof ArchiveLocalDB.UploadFrequency) {
      ArchiveLocalDB.UploadFrequency that = (ArchiveLocalDB.UploadFrequency) o;
      // Compares by string content and accepts any ArchiveLocalDB.UploadFrequency, reading the
      // other side through its accessors rather than its fields.
      return this.days.equals(that.days())
          && this.startupCount.equals(that.startupCount());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= days.hashCode();
    h$ *= 1000003;
    h$ ^= startupCount.hashCode();
    return h$;
  }

  public static final class Builder extends ArchiveLocalDB.UploadFrequency.Builder {
    public String days;
    public String startupCount;
    @Override
    public ArchiveLocalDB.UploadFrequency.Builder setDays(String days) {
      if (days == null) {
        throw new NullPointerException("Null days");
      }
      this.days = days;
      return this;
    }
    @Override
    public ArchiveLocalDB.UploadFrequency.Builder setStartupCount(String startupCount) {
      if (startupCount == null) {
        throw new NullPointerException("Null startupCount");
      }
      this.startupCount = startupCount;
      return this;
    }
    @Override
    public ArchiveLocalDB.UploadFrequency build() {
      // The setters throw on null, so a null here means that setter was never called; calling only
      // setDays gives "Missing required properties: startupCount".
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
      return new AutoValue_ArchiveLocalDB_UploadFrequency(
          this.days,
          this.startupCount);
    }
  }

}
