/*
 * Holds the full configuration as an immutable value: the cohort list, feature vectors, collection
 * switches, archive and flush settings, timing and sensor numbers, and a jsTasks string. It is
 * built only through its Builder, which sets no defaults. None of the properties is marked
 * nullable, so build rejects a null reference property as well as any property left unset.
 */
package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;
import com.belrivia.atom.sdk.models.FlushTable;

import java.util.List;

@AutoValue
@AutoValue.CopyAnnotations
public abstract class Configuration {

    @NonNull
    public static Builder builder() {
        // Starts empty, unlike the ConfigCohort and ConfigRequest builders, which pre-fill values;
        // every setter below must be called, or build throws IllegalStateException naming what is
        // missing.
        return new AutoValue_Configuration.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @NonNull
        public abstract Builder setCohorts(@NonNull List<ConfigCohort> cohorts);

        @NonNull
        public abstract Builder setFeatureVectors(@NonNull List<FeatureVector> featureVectors);

        @NonNull
        public abstract Builder setEnableGestureCollection(boolean enableGestureCollection);

        @NonNull
        public abstract Builder setSendHistoryOnStart(boolean sendHistoryOnStart);

        @NonNull
        public abstract Builder setDate(@NonNull String date);

        @NonNull
        public abstract Builder setVersion(@NonNull String version);

        @NonNull
        public abstract Builder setShouldStart(boolean shouldStart);

        @NonNull
        public abstract Builder setArchiveLocalDB(ArchiveLocalDB archiveLocalDB);

        @NonNull
        public abstract Builder setArchiveSeparateTables(ArchiveSeparateTables archiveSeparateTables);

        @NonNull
        public abstract Builder setShouldArchiveLocalDbs(boolean shouldArchiveLocalDbs);

        public abstract Builder setRefreshRateInSeconds(int refreshRateInSeconds);

        /**
         * Has no annotation, but build still requires a non-null list because the flush accessor
         * is not marked nullable.
         */
        public abstract Builder setFlush(List<FlushTable> flush);

        public abstract Builder setMlCohortsCalculationDelayInMilliseconds(int mlCohortsCalculationDelayInMilliseconds);

        public abstract Builder setEnableGyroscopeDataCollection(boolean enableGyroscopeDataCollection);

        public abstract Builder setEnableAccelerometerDataCollection(boolean enableAccelerometerDataCollection);

        public abstract Builder setAccelerometerGyroscopeFrequency(int accelerometerGyroscopeFrequency);

        public abstract Builder setAccelerometerGyroscopeMaxLimit(int accelerometerGyroscopeMaxLimit);

        public abstract Builder setAccelerometerGyroscopeBatchSize(int accelerometerGyroscopeBatchSize);

        public abstract Builder setAccelerometerGyroscopeMaxBatchLimitMs(int accelerometerGyroscopeMaxBatchLimitMs);

        /**
         * Likewise required: leaving jsTasks unset or null makes build fail.
         */
        public abstract Builder setJsTasks(String jsTasks);

        @NonNull
        public abstract Configuration build();
    }

    @NonNull
    public abstract List<ConfigCohort> cohorts();

    @NonNull
    public abstract List<FeatureVector> featureVectors();

    /**
     * Readers can rely on a non-null string here; an empty string is still accepted.
     */
    @NonNull
    public abstract String jsTasks();

    public abstract boolean enableGestureCollection();

    public abstract boolean sendHistoryOnStart();

    public abstract boolean shouldArchiveLocalDbs();

    @NonNull
    public abstract String date();

    @NonNull
    public abstract String version();

    public abstract boolean shouldStart();

    /**
     * Stored as given, with no range check, so 0 or a negative value is accepted.
     */
    public abstract int refreshRateInSeconds();

    public abstract ArchiveLocalDB archiveLocalDB();

    public abstract ArchiveSeparateTables archiveSeparateTables();

    public abstract List<FlushTable> flush();

    public abstract int mlCohortsCalculationDelayInMilliseconds();

    public abstract boolean enableGyroscopeDataCollection();

    public abstract boolean enableAccelerometerDataCollection();

    /**
     * The four sensor numbers below are plain ints with no range checks in this class, so any
     * value, including 0 or a negative one, is accepted.
     */
    public abstract int accelerometerGyroscopeFrequency();

    public abstract int accelerometerGyroscopeMaxLimit();

    public abstract int accelerometerGyroscopeBatchSize();

    public abstract int accelerometerGyroscopeMaxBatchLimitMs();
}
