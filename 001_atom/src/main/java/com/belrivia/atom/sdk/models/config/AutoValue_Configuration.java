/*
 * Holds one set of configuration values and lets callers build it step by step. The Builder
 * receives each value through a setter, rejects null for every object-typed value when it is set,
 * and records in the bit mask set$0 which primitive values were set. build() copies the Builder's
 * fields into a new instance only when all twelve primitive bits and all eight object fields are
 * present; otherwise it throws an IllegalStateException naming what is absent. The instance keeps
 * the values in final fields, returns them from accessors, and bases equals, hashCode and toString
 * on all twenty of them.
 */
package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;

import com.belrivia.atom.sdk.models.FlushTable;

import java.util.List;

/**
 * Concrete Configuration whose accessors each return the matching final field. The fields are also
 * public, so code can read them directly without going through the accessors.
 */
public final class AutoValue_Configuration extends Configuration {

  public final List<ConfigCohort> cohorts;
  public final List<FeatureVector> featureVectors;
  public final String jsTasks;
  public final boolean enableGestureCollection;
  public final boolean sendHistoryOnStart;
  public final boolean shouldArchiveLocalDbs;
  public final String date;
  public final String version;
  public final boolean shouldStart;
  public final int refreshRateInSeconds;
  public final ArchiveLocalDB archiveLocalDB;
  public final ArchiveSeparateTables archiveSeparateTables;
  public final List<FlushTable> flush;
  public final int mlCohortsCalculationDelayInMilliseconds;
  public final boolean enableGyroscopeDataCollection;
  public final boolean enableAccelerometerDataCollection;
  public final int accelerometerGyroscopeFrequency;
  public final int accelerometerGyroscopeMaxLimit;
  public final int accelerometerGyroscopeBatchSize;
  public final int accelerometerGyroscopeMaxBatchLimitMs;

  /**
   * Stores every argument exactly as passed and does no checks of its own. The null and
   * completeness checks live in Builder, so calling this constructor directly skips them. equals
   * and hashCode call methods on the object-typed fields, so they expect those fields to be
   * non-null.
   */
  public AutoValue_Configuration(
      List<ConfigCohort> cohorts,
      List<FeatureVector> featureVectors,
      String jsTasks,
      boolean enableGestureCollection,
      boolean sendHistoryOnStart,
      boolean shouldArchiveLocalDbs,
      String date,
      String version,
      boolean shouldStart,
      int refreshRateInSeconds,
      ArchiveLocalDB archiveLocalDB,
      ArchiveSeparateTables archiveSeparateTables,
      List<FlushTable> flush,
      int mlCohortsCalculationDelayInMilliseconds,
      boolean enableGyroscopeDataCollection,
      boolean enableAccelerometerDataCollection,
      int accelerometerGyroscopeFrequency,
      int accelerometerGyroscopeMaxLimit,
      int accelerometerGyroscopeBatchSize,
      int accelerometerGyroscopeMaxBatchLimitMs) {
    this.cohorts = cohorts;
    this.featureVectors = featureVectors;
    this.jsTasks = jsTasks;
    this.enableGestureCollection = enableGestureCollection;
    this.sendHistoryOnStart = sendHistoryOnStart;
    this.shouldArchiveLocalDbs = shouldArchiveLocalDbs;
    this.date = date;
    this.version = version;
    this.shouldStart = shouldStart;
    this.refreshRateInSeconds = refreshRateInSeconds;
    this.archiveLocalDB = archiveLocalDB;
    this.archiveSeparateTables = archiveSeparateTables;
    this.flush = flush;
    this.mlCohortsCalculationDelayInMilliseconds = mlCohortsCalculationDelayInMilliseconds;
    this.enableGyroscopeDataCollection = enableGyroscopeDataCollection;
    this.enableAccelerometerDataCollection = enableAccelerometerDataCollection;
    this.accelerometerGyroscopeFrequency = accelerometerGyroscopeFrequency;
    this.accelerometerGyroscopeMaxLimit = accelerometerGyroscopeMaxLimit;
    this.accelerometerGyroscopeBatchSize = accelerometerGyroscopeBatchSize;
    this.accelerometerGyroscopeMaxBatchLimitMs = accelerometerGyroscopeMaxBatchLimitMs;
  }

  /**
   * Returns the list reference this instance holds, not a copy. Any change that other holders make
   * to that list shows up here and also in equals and hashCode.
   */
  @NonNull
  @Override
  public List<ConfigCohort> cohorts() {
    return cohorts;
  }

  @NonNull
  @Override
  public List<FeatureVector> featureVectors() {
    return featureVectors;
  }

  @NonNull
  @Override
  public String jsTasks() {
    return jsTasks;
  }

  @Override
  public boolean enableGestureCollection() {
    return enableGestureCollection;
  }

  @Override
  public boolean sendHistoryOnStart() {
    return sendHistoryOnStart;
  }

  @Override
  public boolean shouldArchiveLocalDbs() {
    return shouldArchiveLocalDbs;
  }

  @NonNull
  @Override
  public String date() {
    return date;
  }

  @NonNull
  @Override
  public String version() {
    return version;
  }

  @Override
  public boolean shouldStart() {
    return shouldStart;
  }

  @Override
  public int refreshRateInSeconds() {
    return refreshRateInSeconds;
  }

  @Override
  public ArchiveLocalDB archiveLocalDB() {
    return archiveLocalDB;
  }

  @Override
  public ArchiveSeparateTables archiveSeparateTables() {
    return archiveSeparateTables;
  }

  @Override
  public List<FlushTable> flush() {
    return flush;
  }

  @Override
  public int mlCohortsCalculationDelayInMilliseconds() {
    return mlCohortsCalculationDelayInMilliseconds;
  }

  @Override
  public boolean enableGyroscopeDataCollection() {
    return enableGyroscopeDataCollection;
  }

  @Override
  public boolean enableAccelerometerDataCollection() {
    return enableAccelerometerDataCollection;
  }

  @Override
  public int accelerometerGyroscopeFrequency() {
    return accelerometerGyroscopeFrequency;
  }

  @Override
  public int accelerometerGyroscopeMaxLimit() {
    return accelerometerGyroscopeMaxLimit;
  }

  @Override
  public int accelerometerGyroscopeBatchSize() {
    return accelerometerGyroscopeBatchSize;
  }

  @Override
  public int accelerometerGyroscopeMaxBatchLimitMs() {
    return accelerometerGyroscopeMaxBatchLimitMs;
  }

  /**
   * Lists all twenty values in declaration order, such as "Configuration{cohorts=[],
   * featureVectors=[], ...", using each value's own toString. The text is labelled with the parent
   * type name rather than this class's name.
   */
  @Override
  public String toString() {
    return "Configuration{"
        + "cohorts=" + cohorts + ", "
        + "featureVectors=" + featureVectors + ", "
        + "jsTasks=" + jsTasks + ", "
        + "enableGestureCollection=" + enableGestureCollection + ", "
        + "sendHistoryOnStart=" + sendHistoryOnStart + ", "
        + "shouldArchiveLocalDbs=" + shouldArchiveLocalDbs + ", "
        + "date=" + date + ", "
        + "version=" + version + ", "
        + "shouldStart=" + shouldStart + ", "
        + "refreshRateInSeconds=" + refreshRateInSeconds + ", "
        + "archiveLocalDB=" + archiveLocalDB + ", "
        + "archiveSeparateTables=" + archiveSeparateTables + ", "
        + "flush=" + flush + ", "
        + "mlCohortsCalculationDelayInMilliseconds=" + mlCohortsCalculationDelayInMilliseconds + ", "
        + "enableGyroscopeDataCollection=" + enableGyroscopeDataCollection + ", "
        + "enableAccelerometerDataCollection=" + enableAccelerometerDataCollection + ", "
        + "accelerometerGyroscopeFrequency=" + accelerometerGyroscopeFrequency + ", "
        + "accelerometerGyroscopeMaxLimit=" + accelerometerGyroscopeMaxLimit + ", "
        + "accelerometerGyroscopeBatchSize=" + accelerometerGyroscopeBatchSize + ", "
        + "accelerometerGyroscopeMaxBatchLimitMs=" + accelerometerGyroscopeMaxBatchLimitMs
        + "}";
  }

  /**
   * Accepts any Configuration, not only this class, and reads the other side through its
   * accessors, so another implementation can compare equal. Object values are compared with
   * equals, which under the List contract means the lists have the same size and equal elements in
   * the same order. Primitives are compared with ==, and the chain stops at the first mismatch.
   * The field order matches hashCode, so equal objects keep equal hash codes.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Configuration) {
      Configuration that = (Configuration) o;
      return this.cohorts.equals(that.cohorts())
          && this.featureVectors.equals(that.featureVectors())
          && this.jsTasks.equals(that.jsTasks())
          && this.enableGestureCollection == that.enableGestureCollection()
          && this.sendHistoryOnStart == that.sendHistoryOnStart()
          && this.shouldArchiveLocalDbs == that.shouldArchiveLocalDbs()
          && this.date.equals(that.date())
          && this.version.equals(that.version())
          && this.shouldStart == that.shouldStart()
          && this.refreshRateInSeconds == that.refreshRateInSeconds()
          && this.archiveLocalDB.equals(that.archiveLocalDB())
          && this.archiveSeparateTables.equals(that.archiveSeparateTables())
          && this.flush.equals(that.flush())
          && this.mlCohortsCalculationDelayInMilliseconds == that.mlCohortsCalculationDelayInMilliseconds()
          && this.enableGyroscopeDataCollection == that.enableGyroscopeDataCollection()
          && this.enableAccelerometerDataCollection == that.enableAccelerometerDataCollection()
          && this.accelerometerGyroscopeFrequency == that.accelerometerGyroscopeFrequency()
          && this.accelerometerGyroscopeMaxLimit == that.accelerometerGyroscopeMaxLimit()
          && this.accelerometerGyroscopeBatchSize == that.accelerometerGyroscopeBatchSize()
          && this.accelerometerGyroscopeMaxBatchLimitMs == that.accelerometerGyroscopeMaxBatchLimitMs();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in the fields in the same order as equals. For each field, the running value is
    // multiplied by 1000003, wrapping on overflow, and then XORed with that field's hash. Booleans
    // add 1231 for true and 1237 for false, and ints add their raw value. Example: the first step
    // gives 1 * 1000003 = 1000003. An empty cohorts list has hash 1 under the List contract, so
    // after that field h$ is 1000003 ^ 1 = 1000002.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= cohorts.hashCode();
    h$ *= 1000003;
    h$ ^= featureVectors.hashCode();
    h$ *= 1000003;
    h$ ^= jsTasks.hashCode();
    h$ *= 1000003;
    h$ ^= enableGestureCollection ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= sendHistoryOnStart ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= shouldArchiveLocalDbs ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= date.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= shouldStart ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= refreshRateInSeconds;
    h$ *= 1000003;
    h$ ^= archiveLocalDB.hashCode();
    h$ *= 1000003;
    h$ ^= archiveSeparateTables.hashCode();
    h$ *= 1000003;
    h$ ^= flush.hashCode();
    h$ *= 1000003;
    h$ ^= mlCohortsCalculationDelayInMilliseconds;
    h$ *= 1000003;
    h$ ^= enableGyroscopeDataCollection ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableAccelerometerDataCollection ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= accelerometerGyroscopeFrequency;
    h$ *= 1000003;
    h$ ^= accelerometerGyroscopeMaxLimit;
    h$ *= 1000003;
    h$ ^= accelerometerGyroscopeBatchSize;
    h$ *= 1000003;
    h$ ^= accelerometerGyroscopeMaxBatchLimitMs;
    return h$;
  }

  /**
   * Mutable collector for Configuration values, with public fields that start as null, false or 0.
   * A null object field means its setter was never called. A false or 0 primitive could be a real
   * value, though, so primitives are tracked separately in set$0. Each setter returns this so
   * calls can be chained, and build() may be called more than once.
   */
  public static final class Builder extends Configuration.Builder {
    public List<ConfigCohort> cohorts;
    public List<FeatureVector> featureVectors;
    public String jsTasks;
    public boolean enableGestureCollection;
    public boolean sendHistoryOnStart;
    public boolean shouldArchiveLocalDbs;
    public String date;
    public String version;
    public boolean shouldStart;
    public int refreshRateInSeconds;
    public ArchiveLocalDB archiveLocalDB;
    public ArchiveSeparateTables archiveSeparateTables;
    public List<FlushTable> flush;
    public int mlCohortsCalculationDelayInMilliseconds;
    public boolean enableGyroscopeDataCollection;
    public boolean enableAccelerometerDataCollection;
    public int accelerometerGyroscopeFrequency;
    public int accelerometerGyroscopeMaxLimit;
    public int accelerometerGyroscopeBatchSize;
    public int accelerometerGyroscopeMaxBatchLimitMs;
    /**
     * Bit mask of the primitive setters that have run: bit 0 enableGestureCollection, 1
     * sendHistoryOnStart, 2 shouldArchiveLocalDbs, 3 shouldStart, 4 refreshRateInSeconds, 5
     * mlCohortsCalculationDelayInMilliseconds, 6 enableGyroscopeDataCollection, 7
     * enableAccelerometerDataCollection, 8 accelerometerGyroscopeFrequency, 9
     * accelerometerGyroscopeMaxLimit, 10 accelerometerGyroscopeBatchSize, 11
     * accelerometerGyroscopeMaxBatchLimitMs. Bits are only ever set and never cleared, so a second
     * call replaces the value but leaves the bit as it was.
     */
    public short set$0;

    @Override
    public Configuration.Builder setCohorts(List<ConfigCohort> cohorts) {
      // Refuses null here with a NullPointerException that names the property. build() therefore
      // sees a null object field only when this setter was never called or the public field was
      // assigned directly.
      if (cohorts == null) {
        throw new NullPointerException("Null cohorts");
      }
      this.cohorts = cohorts;
      return this;
    }

    @Override
    public Configuration.Builder setFeatureVectors(List<FeatureVector> featureVectors) {
      if (featureVectors == null) {
        throw new NullPointerException("Null featureVectors");
      }
      this.featureVectors = featureVectors;
      return this;
    }

    @Override
    public Configuration.Builder setJsTasks(String jsTasks) {
      if (jsTasks == null) {
        throw new NullPointerException("Null jsTasks");
      }
      this.jsTasks = jsTasks;
      return this;
    }

    @Override
    public Configuration.Builder setEnableGestureCollection(boolean enableGestureCollection) {
      this.enableGestureCollection = enableGestureCollection;
      // Raises bit 0 whether the stored value is true or false. build() looks only at this bit,
      // never at the value, to decide whether the property was given.
      set$0 |= (short) 1;
      return this;
    }

    @Override
    public Configuration.Builder setSendHistoryOnStart(boolean sendHistoryOnStart) {
      this.sendHistoryOnStart = sendHistoryOnStart;
      // The shifts follow the declaration order of the primitive setters, so this is bit 1. Each
      // setter's shift must stay unique and match the checks in build(); a reused shift would let
      // one setter count as another.
      set$0 |= (short) (1 << 1);
      return this;
    }

    @Override
    public Configuration.Builder setShouldArchiveLocalDbs(boolean shouldArchiveLocalDbs) {
      this.shouldArchiveLocalDbs = shouldArchiveLocalDbs;
      set$0 |= (short) (1 << 2);
      return this;
    }

    @Override
    public Configuration.Builder setDate(String date) {
      if (date == null) {
        throw new NullPointerException("Null date");
      }
      this.date = date;
      return this;
    }

    @Override
    public Configuration.Builder setVersion(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }

    @Override
    public Configuration.Builder setShouldStart(boolean shouldStart) {
      this.shouldStart = shouldStart;
      set$0 |= (short) (1 << 3);
      return this;
    }

    @Override
    public Configuration.Builder setRefreshRateInSeconds(int refreshRateInSeconds) {
      this.refreshRateInSeconds = refreshRateInSeconds;
      // Accepts any int, including 0 or a negative number, with no range check on this rate.
      set$0 |= (short) (1 << 4);
      return this;
    }

    @Override
    public Configuration.Builder setArchiveLocalDB(ArchiveLocalDB archiveLocalDB) {
      if (archiveLocalDB == null) {
        throw new NullPointerException("Null archiveLocalDB");
      }
      this.archiveLocalDB = archiveLocalDB;
      return this;
    }

    @Override
    public Configuration.Builder setArchiveSeparateTables(ArchiveSeparateTables archiveSeparateTables) {
      if (archiveSeparateTables == null) {
        throw new NullPointerException("Null archiveSeparateTables");
      }
      this.archiveSeparateTables = archiveSeparateTables;
      return this;
    }

    @Override
    public Configuration.Builder setFlush(List<FlushTable> flush) {
      if (flush == null) {
        throw new NullPointerException("Null flush");
      }
      this.flush = flush;
      return this;
    }

    @Override
    public Configuration.Builder setMlCohortsCalculationDelayInMilliseconds(int mlCohortsCalculationDelayInMilliseconds) {
      this.mlCohortsCalculationDelayInMilliseconds = mlCohortsCalculationDelayInMilliseconds;
      set$0 |= (short) (1 << 5);
      return this;
    }

    @Override
    public Configuration.Builder setEnableGyroscopeDataCollection(boolean enableGyroscopeDataCollection) {
      this.enableGyroscopeDataCollection = enableGyroscopeDataCollection;
      set$0 |= (short) (1 << 6);
      return this;
    }

    @Override
    public Configuration.Builder setEnableAccelerometerDataCollection(boolean enableAccelerometerDataCollection) {
      this.enableAccelerometerDataCollection = enableAccelerometerDataCollection;
      set$0 |= (short) (1 << 7);
      return this;
    }

    @Override
    public Configuration.Builder setAccelerometerGyroscopeFrequency(int accelerometerGyroscopeFrequency) {
      this.accelerometerGyroscopeFrequency = accelerometerGyroscopeFrequency;
      set$0 |= (short) (1 << 8);
      return this;
    }

    @Override
    public Configuration.Builder setAccelerometerGyroscopeMaxLimit(int accelerometerGyroscopeMaxLimit) {
      this.accelerometerGyroscopeMaxLimit = accelerometerGyroscopeMaxLimit;
      set$0 |= (short) (1 << 9);
      return this;
    }

    @Override
    public Configuration.Builder setAccelerometerGyroscopeBatchSize(int accelerometerGyroscopeBatchSize) {
      this.accelerometerGyroscopeBatchSize = accelerometerGyroscopeBatchSize;
      set$0 |= (short) (1 << 10);
      return this;
    }

    @Override
    public Configuration.Builder setAccelerometerGyroscopeMaxBatchLimitMs(int accelerometerGyroscopeMaxBatchLimitMs) {
      this.accelerometerGyroscopeMaxBatchLimitMs = accelerometerGyroscopeMaxBatchLimitMs;
      // Bit 11 is the highest bit in use, which is why a complete mask equals 4095. A thirteenth
      // primitive would need bit 12 and a new target value in build().
      set$0 |= (short) (1 << 11);
      return this;
    }

    @Override
    public Configuration build() {
      // 4095 is binary 1111 1111 1111, the mask with all twelve primitive bits set. Example: if
      // every setter ran except setShouldStart, bit 3 is clear and the mask is 4095 - 8 = 4087.
      // This test then fails and the method falls through to report what is absent.
      if (set$0 == 4095
          && this.cohorts != null
          && this.featureVectors != null
          && this.jsTasks != null
          && this.date != null
          && this.version != null
          && this.archiveLocalDB != null
          && this.archiveSeparateTables != null
          && this.flush != null) {
        // Passes on the Builder's current values. The list objects themselves are handed on, so
        // the built instance and the Builder share them.
        return new AutoValue_Configuration(
            this.cohorts,
            this.featureVectors,
            this.jsTasks,
            this.enableGestureCollection,
            this.sendHistoryOnStart,
            this.shouldArchiveLocalDbs,
            this.date,
            this.version,
            this.shouldStart,
            this.refreshRateInSeconds,
            this.archiveLocalDB,
            this.archiveSeparateTables,
            this.flush,
            this.mlCohortsCalculationDelayInMilliseconds,
            this.enableGyroscopeDataCollection,
            this.enableAccelerometerDataCollection,
            this.accelerometerGyroscopeFrequency,
            this.accelerometerGyroscopeMaxLimit,
            this.accelerometerGyroscopeBatchSize,
            this.accelerometerGyroscopeMaxBatchLimitMs);
      }
      // Collects the name of every absent property, each preceded by a space, in declaration
      // order. It mixes null checks for object fields with bit checks for primitives.
      StringBuilder missing = new StringBuilder();
      if (this.cohorts == null) {
        missing.append(" cohorts");
      }
      if (this.featureVectors == null) {
        missing.append(" featureVectors");
      }
      if (this.jsTasks == null) {
        missing.append(" jsTasks");
      }
      // A clear bit means setEnableGestureCollection was never called, so the stored false is only
      // the field default.
      if ((set$0 & 1) == 0) {
        missing.append(" enableGestureCollection");
      }
      if ((set$0 & (1 << 1)) == 0) {
        missing.append(" sendHistoryOnStart");
      }
      if ((set$0 & (1 << 2)) == 0) {
        missing.append(" shouldArchiveLocalDbs");
      }
      if (this.date == null) {
        missing.append(" date");
      }
      if (this.version == null) {
        missing.append(" version");
      }
      if ((set$0 & (1 << 3)) == 0) {
        missing.append(" shouldStart");
      }
      if ((set$0 & (1 << 4)) == 0) {
        missing.append(" refreshRateInSeconds");
      }
      if (this.archiveLocalDB == null) {
        missing.append(" archiveLocalDB");
      }
      if (this.archiveSeparateTables == null) {
        missing.append(" archiveSeparateTables");
      }
      if (this.flush == null) {
        missing.append(" flush");
      }
      if ((set$0 & (1 << 5)) == 0) {
        missing.append(" mlCohortsCalculationDelayInMilliseconds");
      }
      if ((set$0 & (1 << 6)) == 0) {
        missing.append(" enableGyroscopeDataCollection");
      }
      if ((set$0 & (1 << 7)) == 0) {
        missing.append(" enableAccelerometerDataCollection");
      }
      if ((set$0 & (1 << 8)) == 0) {
        missing.append(" accelerometerGyroscopeFrequency");
      }
      if ((set$0 & (1 << 9)) == 0) {
        missing.append(" accelerometerGyroscopeMaxLimit");
      }
      if ((set$0 & (1 << 10)) == 0) {
        missing.append(" accelerometerGyroscopeBatchSize");
      }
      if ((set$0 & (1 << 11)) == 0) {
        missing.append(" accelerometerGyroscopeMaxBatchLimitMs");
      }
      // Example: if only setDate and setShouldStart were skipped, the message reads "Missing
      // required properties: date shouldStart". The Builder keeps its values, so a caller can set
      // the missing ones and call build() again.
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
