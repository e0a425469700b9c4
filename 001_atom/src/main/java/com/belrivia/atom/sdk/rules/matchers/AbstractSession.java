/*
 * Holds up to four rule strings read from JSON (total time, total count, average time and average
 * count) and checks session figures against them. Each rule is parsed into an IntRuleMatcher only
 * when matchSessionData runs, so a malformed rule shows up as a failed match rather than a
 * constructor error. A null rule places no limit on its figure.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.belrivia.atom.sdk.AtomException;
import com.belrivia.atom.sdk.AtomLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractSession {
    public static final String TOTAL_TIME = "totalTime";
    public static final String TOTAL_COUNT = "totalCount";
    public static final String AVG_TIME = "avgTime";
    public static final String AVG_COUNT = "avgCount";

    public String totalTime;

    public String totalCount;

    public String avgTime;

    public String avgCount;

    public AbstractSession() {}

    public AbstractSession(JSONObject json) throws JSONException {
        if (json.has(TOTAL_TIME)) {
            totalTime = json.getString(TOTAL_TIME);
        }

        if (json.has(TOTAL_COUNT)) {
            totalCount = json.getString(TOTAL_COUNT);
        }

        if (json.has(AVG_TIME)) {
            avgTime = json.getString(AVG_TIME);
        }

        if (json.has(AVG_COUNT)) {
            avgCount = json.getString(AVG_COUNT);
        }
    }

    /**
     * Parses avgCount afresh on each call and passes any AtomException on to the caller, unlike
     * matchSessionData, which swallows it.
     */
    public IntRuleMatcher getAvgCountMatcher() throws AtomException {
        return new IntRuleMatcher(avgCount);
    }

    /**
     * Returns true only when every non-null rule matches, checking totalCount, avgCount, avgTime
     * and then totalTime, and stopping at the first mismatch; e.g. with only totalCount set, the
     * result depends on totalCount alone, and with no rules at all it is true.
     */
    public boolean matchSessionData(int totalTimeValue, int totalCountValue, double avgTimeValue, double avgCountValue) {
        IntRuleMatcher totalTimeMatcher = null;
        IntRuleMatcher totalCountMatcher = null;
        IntRuleMatcher avgTimeMatcher = null;
        IntRuleMatcher avgCountMatcher = null;

        // Matchers are built in the order totalCount, totalTime, avgTime, avgCount. If one rule
        // fails to parse, the session data does not match.
        try {
            totalCountMatcher = totalCount != null ? new IntRuleMatcher(totalCount) : null;
            totalTimeMatcher = totalTime != null ? new IntRuleMatcher(totalTime) : null;
            avgTimeMatcher = avgTime != null ? new IntRuleMatcher(avgTime) : null;
            avgCountMatcher = avgCount != null ? new IntRuleMatcher(avgCount) : null;
        } catch (AtomException e) {
            AtomLogger.errorLog(AbstractSession.class.getSimpleName(), "Error during rule matcher for session data. Error: " + e.getMessage());
            return false;
        }

        if (totalCountMatcher != null && !totalCountMatcher.matches(totalCountValue)) {
            return false;
        }

        if (avgCountMatcher != null && !avgCountMatcher.matches(avgCountValue)) {
            return false;
        }

        if (avgTimeMatcher != null && !avgTimeMatcher.matches(avgTimeValue)) {
            return false;
        }

        return totalTimeMatcher == null || totalTimeMatcher.matches(totalTimeValue);
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public void setAvgTime(String avgTime) {
        this.avgTime = avgTime;
    }

    public void setAvgCount(String avgCount) {
        this.avgCount = avgCount;
    }

    /**
     * org.json's put removes a key whose value is null, so unset rules are left out and the
     * constructor reads them back as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TOTAL_TIME, totalTime);
        json.put(TOTAL_COUNT, totalCount);
        json.put(AVG_TIME, avgTime);
        json.put(AVG_COUNT, avgCount);

        return json;
    }
}
