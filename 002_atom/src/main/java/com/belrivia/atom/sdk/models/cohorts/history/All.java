/*
 * Holds a total count plus an average and a total time, both times kept as strings.
 */
package com.belrivia.atom.sdk.models.cohorts.history;

public class All {
    private int totalCount;
    private String avgTime;
    private String totalTime;

    public int getTotalCount() {
        return totalCount;
    }

    public String getAvgTime() {
        return avgTime;
    }

    public String getTotalTime() {
        return totalTime;
    }
}
