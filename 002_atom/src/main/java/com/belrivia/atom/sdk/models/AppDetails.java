/*
 * Holds an app's url, name and list of double values, each fixed at construction and each possibly
 * null.
 */
package com.belrivia.atom.sdk.models;

import androidx.annotation.Nullable;

import java.util.List;

public class AppDetails {

    @Nullable
    private final List<Double> values;

    @Nullable
    private final String url;

    @Nullable
    private final String name;

    public AppDetails(@Nullable String url, @Nullable String name, @Nullable List<Double> value){
        this.url = url;
        this.name = name;
        // The list reference is stored as passed, so later changes the caller makes to it show
        // through getValues.
        values = value;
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
