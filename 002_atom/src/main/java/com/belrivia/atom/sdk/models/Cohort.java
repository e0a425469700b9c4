/*
 * Gathers one cohort's id, name, threshold and cohort_ttl together with five rule objects:
 * history, custom, app-based classification, ml_model and signals. The constructor takes all nine
 * values at once, and each field also has its own getter and setter, so a cohort can be changed
 * piece by piece after creation. Nothing here checks which rule objects are present, so callers
 * must handle null for any of the five.
 */
package com.belrivia.atom.sdk.models;

import com.belrivia.atom.sdk.models.cohorts.appbased.AppBasedClassificationCohort;
import com.belrivia.atom.sdk.models.cohorts.custom.CustomCohort;
import com.belrivia.atom.sdk.models.cohorts.history.HistoryCohort;
import com.belrivia.atom.sdk.models.cohorts.mlmodel.MLModelCohort;
import com.belrivia.atom.sdk.models.cohorts.signals.SignalsCohort;

/**
 * The cohort model that controls segmenting/classification of the user;
 */
public class Cohort {

    private long id;
    private String name;
    /**
     * threshold and cohort_ttl are longs with no range check here, so zero or negative values are
     * stored as given.
     */
    private long threshold;
    private HistoryCohort history;
    private long cohort_ttl;
    private CustomCohort custom;
    private AppBasedClassificationCohort appsBasedClassification;
    private MLModelCohort ml_model;
    private SignalsCohort signals;

    /**
     * Stores every argument as given; the rule objects are kept by reference, not copied, so later
     * changes to them show through the getters.
     */
    public Cohort(long id,
                  String name,
                  long threshold,
                  HistoryCohort history,
                  long cohort_ttl,
                  CustomCohort custom,
                  AppBasedClassificationCohort appsBasedClassification,
                  MLModelCohort ml_model,
                  SignalsCohort signals) {
        this.id = id;
        this.name = name;
        this.threshold = threshold;
        this.history = history;
        this.cohort_ttl = cohort_ttl;
        this.custom = custom;
        this.appsBasedClassification = appsBasedClassification;
        this.ml_model = ml_model;
        this.signals = signals;
    }

    public long getId() {
        return id;
    }

    /**
     * Setters do no validation, so several can be called in any order to change a cohort in place.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public HistoryCohort getHistory() {
        return history;
    }

    public void setHistory(HistoryCohort history) {
        this.history = history;
    }

    public long getCohort_ttl() {
        return cohort_ttl;
    }

    public void setCohort_ttl(long cohort_ttl) {
        this.cohort_ttl = cohort_ttl;
    }

    public CustomCohort getCustom() {
        return custom;
    }

    public void setCustom(CustomCohort custom) {
        this.custom = custom;
    }

    public AppBasedClassificationCohort getAppsBasedClassification() {
        return appsBasedClassification;
    }

    public void setAppsBasedClassification(AppBasedClassificationCohort appsBasedClassification) {
        this.appsBasedClassification = appsBasedClassification;
    }

    public MLModelCohort getMl_model() {
        return ml_model;
    }

    public void setMl_model(MLModelCohort ml_model) {
        this.ml_model = ml_model;
    }

    public SignalsCohort getSignals() {
        return signals;
    }

    public void setSignals(SignalsCohort signals) {
        this.signals = signals;
    }
}
