/*
 * Holds four optional rule strings from JSON for total time, total count, average time and average
 * count; each is parsed into an IntRuleMatcher when it is used.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.AtomException;

public class AbstractSession {
    @SerializedName("totalTime")
    private String totalTime;
    @SerializedName("totalCount")
    private String totalCount;
    @SerializedName("avgTime")
    private String avgTime;
    @SerializedName("avgCount")
    private String avgCount;

    public AbstractSession() {
    }

    public IntRuleMatcher getAvgCountMatcher() throws AtomException {
        return new IntRuleMatcher(this.avgCount);
    }

    public boolean matchSessionData(int totalTime, int totalCount, double avgTime, double avgCount) {
        IntRuleMatcher totalCountMatcher = null;
        IntRuleMatcher totalTimeMatcher = null;
        IntRuleMatcher avgTimeMatcher = null;
        IntRuleMatcher avgCountMatcher = null;
        try {
            // Rules are parsed again on every call; a rule string that IntRuleMatcher rejects
            // surfaces as a RuntimeException wrapping the AtomException.
            totalCountMatcher = this.totalCount != null ? new IntRuleMatcher(this.totalCount) : totalCountMatcher;
            totalTimeMatcher = this.totalTime != null ? new IntRuleMatcher(this.totalTime) : totalTimeMatcher;
            avgTimeMatcher = this.avgTime != null ? new IntRuleMatcher(this.avgTime) : avgTimeMatcher;
            avgCountMatcher = this.avgCount != null ? new IntRuleMatcher(this.avgCount) : avgCountMatcher;
        } catch (AtomException e) {
            throw new RuntimeException(e);
        }
        // Every rule that is present must accept. They are checked as total count, average count,
        // average time, then total time, returning at the first failure; absent rules pass, so
        // with none set the result is true.
        if (totalCountMatcher != null && !totalCountMatcher.matches(totalCount)) {
            return false;
        }
        if (avgCountMatcher != null && !avgCountMatcher.matches(avgCount)) {
            return false;
        }
        if (avgTimeMatcher != null && !avgTimeMatcher.matches(avgTime)) {
            return false;
        }
        return totalTimeMatcher == null || totalTimeMatcher.matches(totalTime);
    }

}
