/*
 * Abstract value type holding a name, a query and two refresh rates in seconds, one initial and
 * one later.
 */
package com.belrivia.atom.sdk.models;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

@AutoValue
@AutoValue.CopyAnnotations
public abstract class FlushTable {
    /**
     * Returns the concrete builder, whose build() throws IllegalStateException unless all four
     * setters were called.
     */
    @NonNull
    public static Builder builder() {
        return new AutoValue_FlushTable.Builder();
    }

    public abstract String name();

    public abstract String query();

    public abstract int refreshRateLaterSeconds();

    public abstract int refreshRateInitialSeconds();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setName(String name);

        public abstract Builder setQuery(String query);

        @NonNull
        public abstract Builder setRefreshRateLaterSeconds(int refreshRateSeconds);

        @NonNull
        public abstract Builder setRefreshRateInitialSeconds(int refreshRateSeconds);

        public abstract FlushTable build();
    }
}
