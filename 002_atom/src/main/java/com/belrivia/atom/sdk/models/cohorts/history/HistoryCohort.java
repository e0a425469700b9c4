/*
 * Top of the history rule tree: a total count, a total time string, and lists of Dors and Dands.
 */
package com.belrivia.atom.sdk.models.cohorts.history;

import java.util.List;

public class HistoryCohort {

    private int totalCount;
    private String totalTime;
    private List<Dors> dors;
    private List<Dands> dands;

    public int getTotalCount() {
        return totalCount;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public List<Dors> getDors() {
        return dors;
    }

    public List<Dands> getDands() {
        return dands;
    }

}
