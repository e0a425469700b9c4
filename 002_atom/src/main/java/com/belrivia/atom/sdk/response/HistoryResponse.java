/*
 * Gson-mapped history response carrying app category ids and averages.
 */
package com.belrivia.atom.sdk.response;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.models.HistoryAverages;

import java.util.ArrayList;
import java.util.List;

public class HistoryResponse {

    @SerializedName("appCategories")
    private List<Integer> appCategories;

    @SerializedName("averages")
    private HistoryAverages averages;

    public List<Integer> getAppCategories() {
        // Never returns null; a missing list yields a new empty list on each call, so changes made
        // to it are lost.
        return appCategories != null ? appCategories : new ArrayList<>();
    }

    public HistoryAverages getAverages() {
        return averages;
    }

}
