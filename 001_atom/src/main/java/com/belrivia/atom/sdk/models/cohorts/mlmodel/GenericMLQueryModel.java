package com.belrivia.atom.sdk.models.cohorts.mlmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of ML query data, keyed by column name. Keeps insertion order, because MLInputMapper
 * feeds the values to the model in that order.
 */
public class GenericMLQueryModel {

    private final Map<String, Object> data = new LinkedHashMap<>();

    public GenericMLQueryModel() {
    }

    public void setData(String key, Object value) {
        // Setting an existing key replaces its value but keeps its first position in the order.
        data.put(key, value);
    }

    public Map<String, Object> getAllData() {
        // Returns the live map, so changes made through it alter this row and its order.
        return data;
    }
}
