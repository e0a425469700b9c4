/*
 * Describes one column to read: key() is the column name and type() chooses the typed getter
 * GenericMLQueryManager uses. Instances come from builder(), and buildUpon() puts both current
 * values into a new builder so that one of them can be changed.
 */
package com.belrivia.atom.sdk.models.cohorts.mlmodel;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

@AutoValue
@AutoValue.CopyAnnotations
public abstract class ConfigKey {

    public abstract String key();

    public abstract String type();

    @NonNull
    public static  ConfigKey.Builder builder() {
        return new AutoValue_ConfigKey.Builder();
    }

    @SuppressWarnings("Unused")
    public  ConfigKey.Builder buildUpon() {
        return  ConfigKey.builder()
                .setKey(key())
                .setType(type());
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @NonNull
        public abstract  ConfigKey.Builder setKey(String key);

        @NonNull
        public abstract  ConfigKey.Builder setType(String type);

        @NonNull
        public abstract  ConfigKey build();
    }
}
