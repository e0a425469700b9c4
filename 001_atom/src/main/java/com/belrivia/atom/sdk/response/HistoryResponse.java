/*
 * Parses a server JSON response into optional averages and an int array of app categories, leaving
 * each field null when its key is absent.
 */
package com.belrivia.atom.sdk.response;

import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.models.HistoryAverages;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryResponse {

    @Nullable
    public HistoryAverages averages;

    @Nullable
    public int[] appCategories;

    public HistoryResponse(JSONObject response) {
        JSONArray categoryJson = response.optJSONArray("appCategories");
        JSONObject historyJson = response.optJSONObject("averages");

        if (categoryJson != null) {
            // The array length always equals the JSON array length, because optInt yields 0 for
            // any entry it cannot read as an int instead of skipping it.
            appCategories = new int[categoryJson.length()];
            for (int i = 0; i < categoryJson.length(); i++) {
                appCategories[i] = categoryJson.optInt(i);
            }
        }

        if (historyJson != null) {
            averages = new HistoryAverages(historyJson);
        }
    }

    @Nullable
    public HistoryAverages getAverages() {
        return averages;
    }
}
