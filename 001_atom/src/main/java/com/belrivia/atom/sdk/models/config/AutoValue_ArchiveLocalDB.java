/*
 * Holds an immutable set of three archive settings as a concrete ArchiveLocalDB: whether to
 * archive, an upload frequency and a sampling rate. It also gives them value-based equals,
 * hashCode and toString. Instances come from the nested Builder, whose setters record each value
 * and whose build checks that all three were supplied before calling the constructor. The boolean
 * and double have no null to mark them unset, so bits in set$0 track them, while uploadFrequency
 * counts as set once it is non-null.
 */
package com.belrivia.atom.sdk.models.config;

public final class AutoValue_ArchiveLocalDB extends ArchiveLocalDB {

  public final boolean shouldArchive;

  public final ArchiveLocalDB.UploadFrequency uploadFrequency;

  public final double samplingRate;

  /**
   * No null check is made here; the Builder ensures uploadFrequency is non-null, and equals and
   * hashCode dereference it on that basis.
   */
  public AutoValue_ArchiveLocalDB(
      boolean shouldArchive,
      ArchiveLocalDB.UploadFrequency uploadFrequency,
      double samplingRate) {
    this.shouldArchive = shouldArchive;
    this.uploadFrequency = uploadFrequency;
    this.samplingRate = samplingRate;
  }

  @Override
  public boolean shouldArchive() {
    return shouldArchive;
  }

  @Override
  public ArchiveLocalDB.UploadFrequency uploadFrequency() {
    return uploadFrequency;
  }

  @Override
  public double samplingRate() {
    return samplingRate;
  }

  @Override
  public String toString() {
    return "ArchiveLocalDB{"
        + "shouldArchive=" + shouldArchive
        + ", uploadFrequency=" + uploadFrequency
        + ", samplingRate=" + samplingRate
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveLocalDB) {
      ArchiveLocalDB that = (ArchiveLocalDB) o;
      // samplingRate is compared by its bit pattern, so NaN equals NaN while 0.0 and -0.0 are
      // unequal, which keeps equals consistent with hashCode.
      return (this.shouldArchive == that.shouldArchive())
          && (this.uploadFrequency.equals(that.uploadFrequency()))
          && (Double.doubleToLongBits(this.samplingRate) == Double.doubleToLongBits(that.samplingRate()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each property is folded in by multiplying by 1000003 and then XORing its hash; the boolean
    // contributes 1231 for true and 1237 for false, as Boolean.hashCode does.
    h$ *= 1000003;
    h$ ^= shouldArchive ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= uploadFrequency.hashCode();
    h$ *= 1000003;
    h$ ^= (Double.doubleToLongBits(samplingRate) >>> 32) ^ Double.doubleToLongBits(samplingRate);
    return h$;
  }

  public static final class Builder extends ArchiveLocalDB.Builder {
    public boolean shouldArchive;
    public ArchiveLocalDB.UploadFrequency uploadFrequency;
    public double samplingRate;
    public byte set$0;
    @Override
    public ArchiveLocalDB.Builder setShouldArchive(boolean shouldArchive) {
      this.shouldArchive = shouldArchive;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ArchiveLocalDB.Builder setUploadFrequency(ArchiveLocalDB.UploadFrequency uploadFrequency) {
      if (uploadFrequency == null) {
        throw new NullPointerException("Null uploadFrequency");
      }
      this.uploadFrequency = uploadFrequency;
      return this;
    }
    @Override
    public ArchiveLocalDB.Builder setSamplingRate(double samplingRate) {
      this.samplingRate = samplingRate;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public ArchiveLocalDB build() {
      // set$0 must equal 3, meaning bit 1 (shouldArchive) and bit 2 (samplingRate) were both set;
      // calling only setShouldArchive leaves it at 1, and with no frequency either the message
      // reads "Missing required properties: uploadFrequency samplingRate".
      if (set$0 != 3
          || this.uploadFrequency == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" shouldArchive");
        }
        if (this.uploadFrequency == null) {
          missing.append(" uploadFrequency");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" samplingRate");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveLocalDB(
          this.shouldArchive,
          this.uploadFrequency,
          this.samplingRate);
    }
  }

}
