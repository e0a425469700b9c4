/*
 * Carries the fields of a configuration request as an immutable value built through a Builder.
 * builder pre-fills apiKey, gaid, date and ssid with empty strings, so a request can be built
 * without setting any of them. tcString and ccpaString are nullable and stay null until set.
 */
package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

import java.util.Objects;

@AutoValue
@AutoValue.CopyAnnotations
public abstract class ConfigRequest {

    @NonNull
    public static Builder builder() {
        // requireNonNull guards the chained result, so builder fails at once rather than handing
        // back null.
        return Objects.requireNonNull(new AutoValue_ConfigRequest.Builder()
                .setApiKey("")
                .setGaid("")
                .setDate("")
                .setSsid(""));
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @NonNull
        public abstract Builder setApiKey(@NonNull String apiKey);

        @NonNull
        public abstract Builder setDate(@NonNull String date);

        @NonNull
        public abstract Builder setSsid(@NonNull String ssid);

        @NonNull
        public abstract Builder setGaid(@Nullable String gaid);

        public abstract Builder setTcString(@Nullable String tcString);

        public abstract Builder setCcpaString(@Nullable String ccpaString);

        public abstract ConfigRequest autoBuild();

        /**
         * Wraps autoBuild so every caller goes through one build point; it adds no checks of its
         * own.
         */
        public ConfigRequest build() {
            return autoBuild();
        }
    }

    @NonNull
    public abstract String apiKey();

    @NonNull
    public abstract String date();

    @NonNull
    public abstract String ssid();

    @Nullable
    public abstract String gaid();

    @Nullable
    public abstract String tcString();

    @Nullable
    public abstract String ccpaString();
}
