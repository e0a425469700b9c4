/*
 * Immutable holder for an ad's creative ID, its cohorts and its click and impression URL lists,
 * each list stored as passed without copying.
 */
package com.belrivia.atom.sdk.models;

import com.belrivia.atom.sdk.models.config.ConfigCohort;

import java.util.List;

public class AtomAdParameters {
    public final String creativeID;
    public final List<ConfigCohort> cohorts;
    public final List<String> clickUrls;
    public final List<String> impressionUrls;

    /**
     * Impression URLs come before click URLs here, the reverse of the field order, so swapped
     * arguments compile without error.
     */
    public AtomAdParameters(String adCreativeId,
                            List<ConfigCohort> cohorts, List<String> impressionUrls, List<String> clickUrls) {
        this.creativeID = adCreativeId;
        this.cohorts = cohorts;
        this.impressionUrls = impressionUrls;
        this.clickUrls = clickUrls;
    }

    public String getCreativeID() {
        return creativeID;
    }

    public List<ConfigCohort> getCohorts() {
        return cohorts;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }
}
