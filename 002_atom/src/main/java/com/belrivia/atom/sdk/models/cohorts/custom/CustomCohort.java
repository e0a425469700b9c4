/*
 * Holds a custom cohort rule: total and match counts, an int named ordered, a lookup range in
 * milliseconds and a list of events, read from snake_case JSON keys.
 */
package com.belrivia.atom.sdk.models.cohorts.custom;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.events.Event;

import java.util.List;

public class CustomCohort {
    @SerializedName("total_count")
    private int totalCount;

    @SerializedName("match_count")
    private int matchCount;
    /**
     * ordered and events carry no annotation, so their JSON keys are the field names themselves.
     */
    private int ordered;

    @SerializedName("lookup_range_ms")
    private int lookupRangeMs;
    private List<Event> events;

    public int getTotalCount() {
        return totalCount;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public int getOrdered() {
        return ordered;
    }

    public int getLookupRangeMs() {
        return lookupRangeMs;
    }

    public List<Event> getEvents() {
        return events;
    }
}
