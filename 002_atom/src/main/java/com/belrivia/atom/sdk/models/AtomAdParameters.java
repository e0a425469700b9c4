package com.belrivia.atom.sdk.models;

import java.util.List;

/**
 * Holds the ad request inputs unchanged; nothing here is validated, so any list or the creative id
 * may be null or empty.
 */
public class AtomAdParameters {

    // The market creative to load
    private final String creativeID;

    // Custom Cohorts to send over;
    private final List<Cohort> cohorts;

    // Add an impression URL to the array, all will be fired
    private final List<String> impressionUrls;

    // Add a click url to the array, all will be fired
    private final List<String> clickUrls;

    /**
     * Lists are kept by reference, so changes the caller makes to them later show through the
     * getters.
     */
    public AtomAdParameters(String creativeID, List<Cohort> cohorts, List<String> impressionUrls, List<String> clickUrls) {
        this.creativeID = creativeID;
        this.cohorts = cohorts;
        this.impressionUrls = impressionUrls;
        this.clickUrls = clickUrls;
    }

    public String getCreativeID() {
        return creativeID;
    }

    public List<Cohort> getCohorts() {
        return cohorts;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }
}
