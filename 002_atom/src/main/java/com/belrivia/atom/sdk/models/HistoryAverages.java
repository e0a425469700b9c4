/*
 * Holds a time average and a count average read from JSON keys "seconds" and "count", with a
 * nested "sessions" list of the same type forming a tree.
 */
package com.belrivia.atom.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HistoryAverages {

    @SerializedName("sessions")
    private List<HistoryAverages> sessions;

    // the time
    @SerializedName("seconds")
    private double timeAverage;

    // the count
    @SerializedName("count")
    private double countAverage;

    public double getTimeAverage() {
        return timeAverage;
    }

    public double getCountAverage() {
        return countAverage;
    }

    public List<HistoryAverages> getSessions(){
        // A missing list yields a fresh empty list on each call, so items added to it are not
        // kept.
        return sessions != null ? sessions : new ArrayList<>();
    }
}
