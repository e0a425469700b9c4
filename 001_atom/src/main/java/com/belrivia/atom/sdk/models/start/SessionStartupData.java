package com.belrivia.atom.sdk.models.start;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the startup POST: the usage history and the matched cohort ids.
 */
public class SessionStartupData {

    private final SessionStartupModel history;
    private final List<Integer> cohorts;

    /**
     * Through the builder, cohorts is never null. The list is kept by reference, not copied.
     */
    SessionStartupData(SessionStartupModel history, List<Integer> cohorts) {
        this.history = history;
        this.cohorts = cohorts;
    }

    public static Builder builder() {
        return new Builder();
    }

    public SessionStartupModel history() {
        return history;
    }

    public List<Integer> cohorts() {
        return cohorts;
    }

    /**
     * Wire form: {"history":{..},"cohorts":[ids]}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // History is optional: when unset, its key is left out. Cohorts is always written, as []
        // when empty.
        if (history != null) {
            json.put("history", history.toJson());
        }
        return json.put("cohorts", new JSONArray(cohorts));
    }

    public static class Builder {
        private SessionStartupModel history;
        private List<Integer> cohorts = new ArrayList<>();

        public Builder setHistory(SessionStartupModel history) {
            this.history = history;
            return this;
        }

        public Builder setCohorts(List<Integer> cohorts) {
            // Null becomes an empty list so toJson can always write the array.
            this.cohorts = cohorts != null ? cohorts : new ArrayList<>();
            return this;
        }

        public SessionStartupData build() {
            return new SessionStartupData(history, cohorts);
        }
    }
}
