package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * Settings for exporting the named tables as CSV and archiving them to the server.
 */
@AutoValue
public abstract class ArchiveSeparateTables {
    /**
     * build() fails unless all four properties are set. Null for uploadFrequency or
     * tableNamesToExport is rejected.
     */
    @NonNull
    public static Builder builder() {
        return new AutoValue_ArchiveSeparateTables.Builder();
    }

    public abstract boolean shouldArchive();

    public abstract UploadFrequency uploadFrequency();

    public abstract double samplingRate();

    /**
     * The parser always supplies a list, which is empty when no table names are given.
     */
    public abstract List<String> tableNamesToExport();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setShouldArchive(boolean shouldArchive);

        public abstract Builder setUploadFrequency(UploadFrequency uploadFrequency);

        public abstract Builder setSamplingRate(double samplingRate);

        public abstract Builder setTableNamesToExport(List<String> tableNamesToExport);

        public abstract ArchiveSeparateTables build();
    }

    /**
     * Upload conditions as the server sends them, e.g. days ">-1" and startupCount ">-1".
     */
    @AutoValue
    public abstract static class UploadFrequency {
        @NonNull
        public static Builder builder() {
            return new AutoValue_ArchiveSeparateTables_UploadFrequency.Builder();
        }

        /**
         * Raw condition text, "" when absent, just as in ArchiveLocalDB.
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
