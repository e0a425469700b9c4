/*
 * Holds an immutable ArchiveSeparateTables configuration: an archive flag, an upload frequency, a
 * sampling rate and a list of table names to export. Values flow through the nested Builder, whose
 * setters store each property and whose build checks that all four are present before calling the
 * constructor. Bits 1 and 2 of set$0 track whether the boolean and the double were set. The
 * frequency and the list count as present when non-null, since their setters reject null.
 */
package com.belrivia.atom.sdk.models.config;

import java.util.List;

public final class AutoValue_ArchiveSeparateTables extends ArchiveSeparateTables {

  public final boolean shouldArchive;

  public final ArchiveSeparateTables.UploadFrequency uploadFrequency;

  public final double samplingRate;

  public final List<String> tableNamesToExport;

  public AutoValue_ArchiveSeparateTables(
      boolean shouldArchive,
      ArchiveSeparateTables.UploadFrequency uploadFrequency,
      double samplingRate,
      List<String> tableNamesToExport) {
    this.shouldArchive = shouldArchive;
    this.uploadFrequency = uploadFrequency;
    this.samplingRate = samplingRate;
    // The list is kept by reference, so later changes by whoever passed it show through
    // tableNamesToExport and alter equals and hashCode.
    this.tableNamesToExport = tableNamesToExport;
  }

  @Override
  public boolean shouldArchive() {
    return shouldArchive;
  }

  @Override
  public ArchiveSeparateTables.UploadFrequency uploadFrequency() {
    return uploadFrequency;
  }

  @Override
  public double samplingRate() {
    return samplingRate;
  }

  @Override
  public List<String> tableNamesToExport() {
    return tableNamesToExport;
  }

  @Override
  public String toString() {
    return "ArchiveSeparateTables{"
        + "shouldArchive=" + shouldArchive
        + ", uploadFrequency=" + uploadFrequency
        + ", samplingRate=" + samplingRate
        + ", tableNamesToExport=" + tableNamesToExport
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveSeparateTables) {
      ArchiveSeparateTables that = (ArchiveSeparateTables) o;
      return (this.shouldArchive == that.shouldArchive())
          && (this.uploadFrequency.equals(that.uploadFrequency()))
          && (Double.doubleToLongBits(this.samplingRate) == Double.doubleToLongBits(that.samplingRate()))
          && (this.tableNamesToExport.equals(that.tableNamesToExport()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= shouldArchive ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= uploadFrequency.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit pattern of samplingRate into an int by XORing its high half into its low
    // half, matching Double.hashCode.
    h$ ^= (Double.doubleToLongBits(samplingRate) >>> 32) ^ Double.doubleToLongBits(samplingRate);
    h$ *= 1000003;
    h$ ^= tableNamesToExport.hashCode();
    return h$;
  }

  public static final class Builder extends ArchiveSeparateTables.Builder {
    public boolean shouldArchive;
    public ArchiveSeparateTables.UploadFrequency uploadFrequency;
    public double samplingRate;
    public List<String> tableNamesToExport;
    public byte set$0;
    @Override
    public ArchiveSeparateTables.Builder setShouldArchive(boolean shouldArchive) {
      this.shouldArchive = shouldArchive;
      // ORing keeps the bit set across repeated calls, and nothing clears it, so a value once set
      // always counts as present.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ArchiveSeparateTables.Builder setUploadFrequency(ArchiveSeparateTables.UploadFrequency uploadFrequency) {
      if (uploadFrequency == null) {
        throw new NullPointerException("Null uploadFrequency");
      }
      this.uploadFrequency = uploadFrequency;
      return this;
    }
    @Override
    public ArchiveSeparateTables.Builder setSamplingRate(double samplingRate) {
      this.samplingRate = samplingRate;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public ArchiveSeparateTables.Builder setTableNamesToExport(List<String> tableNamesToExport) {
      if (tableNamesToExport == null) {
        throw new NullPointerException("Null tableNamesToExport");
      }
      this.tableNamesToExport = tableNamesToExport;
      return this;
    }
    @Override
    public ArchiveSeparateTables build() {
      // Bit 1 of set$0 records shouldArchive and bit 2 samplingRate, so 3 means both were set.
      // With everything set except the list, set$0 is 3, but the null list still fails with
      // "Missing required properties: tableNamesToExport".
      if (set$0 != 3
          || this.uploadFrequency == null
          || this.tableNamesToExport == null) {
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
        if (this.tableNamesToExport == null) {
          missing.append(" tableNamesToExport");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveSeparateTables(
          this.shouldArchive,
          this.uploadFrequency,
          this.samplingRate,
          this.tableNamesToExport);
    }
  }

}
