/*
 * Parses a JSON object of averages into a tree: the seconds and count keys become the two
 * averages, and each element of the sessions array becomes a nested HistoryAverages built the same
 * way, to any depth.
 */
package com.belrivia.atom.sdk.models;

import com.belrivia.atom.sdk.AtomLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryAverages {

    /**
     * The average number of seconds observed.
     */
    public double timeAverage;
    /**
     * the average number of events observed.
     */
    public double countAverage;

    /**
     * Nested session averages, each in the same format as this object.
     */
    public List<HistoryAverages> sessions;

    public HistoryAverages(JSONObject jsonObject) {
        try {
            // Missing or non-numeric keys give 0, so {} yields zero averages and no sessions.
            this.timeAverage = jsonObject.optDouble("seconds", 0);
            this.countAverage = jsonObject.optDouble("count", 0);
            JSONArray sessionJSONArray = jsonObject.optJSONArray("sessions");

            // An absent or empty array leaves sessions null; getSessions then returns a fresh
            // empty list each call, so adding to it changes nothing stored.
            if (sessionJSONArray != null && sessionJSONArray.length() > 0) {
                this.sessions = new ArrayList<>();
                for (int i = 0; i < sessionJSONArray.length(); ++i) {
                    // An element that is not an object passes null; the nested constructor then
                    // fails inside its own try, logs, and becomes an entry with zero averages and
                    // an empty sessions list.
                    this.sessions.add(new HistoryAverages(sessionJSONArray.optJSONObject(i)));
                }
            }
        } catch (Exception e) {
            this.sessions = new ArrayList<>();
            AtomLogger.errorLog(HistoryAverages.class.getSimpleName(), "Error parsing history average JSON data. Error: " + e.getMessage());
        }
    }

    public double getTimeAverage() {
        return timeAverage;
    }

    public double getCountAverage() {
        return countAverage;
    }

    public List<HistoryAverages> getSessions() {
        List<HistoryAverages> result = sessions;
        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }
}
