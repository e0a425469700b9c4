/*
 * Pairs startup history, read from JSON key "history" into a SessionStartup, with a list of cohort
 * integers read from "cohorts".
 */
package com.belrivia.atom.sdk.models;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.database.SessionStartup;

import java.util.ArrayList;
import java.util.List;

/**
 * This model is used to define the startup response data from querying cohorts and history data;
 */
public class StartupData {

    @SerializedName("history")
    private final SessionStartup sessionStartup;

    @SerializedName("cohorts")
    private final List<Integer> cohorts;

    public StartupData(SessionStartup sessionStartup, List<Integer> cohorts) {
        this.sessionStartup = sessionStartup;
        this.cohorts = cohorts;
    }

    public SessionStartup getSessionStartup() {
        // When the field is null, a new SessionStartup is built on every call, so changes made to
        // it are lost and two calls give different objects.
        return sessionStartup != null ? sessionStartup : new SessionStartup();
    }

    public List<Integer> getCohorts() {
        // Same rule as above: a null list gives a new empty list each time.
        return cohorts != null ? cohorts : new ArrayList<>();
    }
}
