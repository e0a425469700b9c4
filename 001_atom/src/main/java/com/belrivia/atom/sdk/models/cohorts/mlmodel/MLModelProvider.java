/*
 * Describes a query setup as a source, the ConfigKey columns to read and a select statement, all
 * three required. Instances are created only through the Builder that builder() returns, which
 * throws on null values and on unset properties. buildUpon() starts a new builder from an existing
 * instance.
 */
package com.belrivia.atom.sdk.models.cohorts.mlmodel;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
@AutoValue.CopyAnnotations
public abstract class MLModelProvider {


    public abstract String source();

    public abstract List<ConfigKey> configKeys();

    @NonNull
    public abstract String selectStatement();
    @NonNull
    public static Builder builder() {
        return new AutoValue_MLModelProvider.Builder();
    }

    @SuppressWarnings("Unused")
    public Builder buildUpon() {
        return builder()
                .setSource(source())
                .setSelectStatement(selectStatement())
                .setConfigKeys(configKeys());
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @NonNull
        public abstract Builder setSource(String source);

        @NonNull
        public abstract Builder setSelectStatement(@NonNull String selectStatement);

        @NonNull
        public abstract Builder setConfigKeys(List<ConfigKey> configKeys);

        @NonNull
        public abstract MLModelProvider build();
    }
}
