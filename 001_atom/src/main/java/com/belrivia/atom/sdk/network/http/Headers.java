package com.belrivia.atom.sdk.network.http;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Immutable request headers. Names compare without regard to case, and putting a name again
 * replaces its value.
 */
public final class Headers {

    final Map<String, String> values;

    Headers(Map<String, String> values) {
        // Wraps the given map without copying. build() hands in a fresh copy, so later puts on a
        // builder never reach a built Headers.
        this.values = Collections.unmodifiableMap(values);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder buildUpon() {
        Builder builder = new Builder();
        // Copies into a new case-insensitive builder, so its puts leave this instance unchanged.
        builder.values.putAll(values);
        return builder;
    }

    public static final class Builder {
        private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        @NonNull
        public Builder put(@NonNull String name, @NonNull String value) {
            // Putting a name again in another case replaces the value but keeps the first spelling
            // as the key.
            values.put(name, value);
            return this;
        }

        @NonNull
        public Headers build() {
            return new Headers(new TreeMap<>(values));
        }
    }
}
