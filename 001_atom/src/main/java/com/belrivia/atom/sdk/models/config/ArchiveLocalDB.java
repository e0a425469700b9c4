package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

/**
 * Settings for archiving the whole local database file to the server.
 */
@AutoValue
public abstract class ArchiveLocalDB {
    /**
     * build() fails unless all three properties are set, and a null uploadFrequency is rejected.
     */
    @NonNull
    public static Builder builder() {
        return new AutoValue_ArchiveLocalDB.Builder();
    }

    public abstract boolean shouldArchive();

    public abstract UploadFrequency uploadFrequency();

    /**
     * The parser supplies 0 when the server gives no rate. No range is enforced here.
     */
    public abstract double samplingRate();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setShouldArchive(boolean shouldArchive);

        public abstract Builder setUploadFrequency(UploadFrequency uploadFrequency);

        public abstract Builder setSamplingRate(double samplingRate);

        public abstract ArchiveLocalDB build();
    }

    /**
     * Upload conditions as the server sends them, e.g. days ">-1" and startupCount ">-1".
     */
    @AutoValue
    public abstract static class UploadFrequency {
        @NonNull
        public static Builder builder() {
            return new AutoValue_ArchiveLocalDB_UploadFrequency.Builder();
        }

        /**
         * Kept as the raw condition text. The parser gives "" for both when the frequency object
         * is absent.
         */
        public abstract String days();

        public abstract String startupCount();

        @AutoValue.Builder
        public abstract static class Builder {
            public abstract Builder setDays(String days);

            public abstract Builder setStartupCount(String startupCount);

            public abstract UploadFrequency build();
        }
    }
}
