/*
 * Immutable holder of an optional URL, name and list of doubles, any of which may be null.
 */
package com.belrivia.atom.sdk.models;

import androidx.annotation.Nullable;

import java.util.List;

public class AppDetails {
    @Nullable
    public final List<Double> values;
    @Nullable
    public final String url;
    @Nullable
    public final String name;

    /**
     * The list is stored as passed, so later changes by the caller show through getValues.
     */
    public AppDetails(@Nullable String url, @Nullable String name, @Nullable List<Double> values) {
        this.url = url;
        this.name = name;
        this.values = values;
    }

    @Nullable
    public List<Double> getValues() {
        return values;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getName() {
        return name;
    }
}
