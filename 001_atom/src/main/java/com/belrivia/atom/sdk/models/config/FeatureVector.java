package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * Server SQL (';'-separated statements) that DatabaseManager runs after the initial delay and then
 * every cyclic interval.
 */
@AutoValue
@AutoValue.CopyAnnotations
public abstract class FeatureVector {
    @NonNull
    public static Builder builder() {
        // AutoValue's generated builder requires every property but name: build() throws
        // IllegalStateException when statement or any int is unset, and setStatement(null) throws
        // NullPointerException.
        return new AutoValue_FeatureVector.Builder();
    }

    public abstract int id();

    /**
     * Only the name may be null.
     */
    @Nullable
    public abstract String name();

    public abstract String statement();

    public abstract int cyclicCalculationRateInSeconds();

    public abstract int initialCalculationRateInSeconds();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setId(int id);

        public abstract Builder setName(@Nullable String name);

        public abstract Builder setStatement(String statement);

        public abstract Builder setCyclicCalculationRateInSeconds(int cyclicCalculationRateInSeconds);

        public abstract Builder setInitialCalculationRateInSeconds(int initialCalculationRateInSeconds);

        public abstract FeatureVector build();
    }
}
