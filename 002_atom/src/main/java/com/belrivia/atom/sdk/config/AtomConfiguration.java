/*
 * Holds the remote SDK configuration that Gson fills from the configuration endpoint's JSON, plus
 * the listener through which RemoteAPI.getConfiguration hands it over or reports a failure.
 */
package com.belrivia.atom.sdk.config;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.AtomException;
import com.belrivia.atom.sdk.rules.CohortConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AtomConfiguration {

    /**
     * Epoch milliseconds as text; the "0" default stays when the JSON omits the key, since Gson
     * keeps field initializers for classes with a no-arg constructor.
     */
    @SerializedName("date")
    private String date = "0";

    @SerializedName("cohorts")
    private List<CohortConfiguration> cohorts = new ArrayList<>();

    @SerializedName("appClassification")
    private List<Integer> appClassification;

    @SerializedName("enableGestureCollection")
    private boolean enableGestureCollection;

    @SerializedName("sendHistoryOnStart")
    private boolean sendHistoryOnStart;

    @SerializedName("shouldStart")
    private boolean shouldStart;

    @SerializedName("version")
    private String version;

    /**
     * Long.parseLong throws NumberFormatException if the stored value is null or not a whole
     * number, for example after setDate with such a value.
     */
    public Date getDate() {
        return new Date(Long.parseLong(date));
    }

    public List<CohortConfiguration> getCohorts() {
        return cohorts;
    }

    public boolean enableGestureCollection() {
        return enableGestureCollection;
    }

    public boolean sendHistoryOnStart() {
        return sendHistoryOnStart;
    }

    public boolean shouldStart() {
        return shouldStart;
    }

    public String getVersion() {
        return version;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCohorts(List<CohortConfiguration> cohorts) {
        this.cohorts = cohorts;
    }


    public interface AtomConfigurationListener {
        void onConfigurationFetched(AtomConfiguration configuration);

        void onConfigurationFetchFailed(AtomException exception);
    }
}
