package com.belrivia.atom.sdk.models;

import java.util.List;

/**
 * Pairs the parsed startup response with candidate app ids; both public fields may be null and can
 * be reassigned by any caller.
 */
public class StartupDataClassification {

    // Represents the API Startup Response object when data processed is successful
    public StartupData startupData;

    // Represents a list of potential app ids, used for apps data classification
    public List<Integer> appClassification;

    public StartupDataClassification(StartupData startupData, List<Integer> appClassification) {
        this.startupData = startupData;
        this.appClassification = appClassification;
    }
}
