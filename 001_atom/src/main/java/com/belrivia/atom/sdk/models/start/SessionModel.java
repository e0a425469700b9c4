package com.belrivia.atom.sdk.models.start;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage of one stored session slot: how many sessions and how many seconds.
 */
public class SessionModel {

    private final int count;
    private final int seconds;

    /**
     * Built through builder(), where unset fields stay 0.
     */
    SessionModel(int count, int seconds) {
        this.count = count;
        this.seconds = seconds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int count() {
        return count;
    }

    public int seconds() {
        return seconds;
    }

    /**
     * Wire form: {"count","seconds"}.
     */
    public JSONObject toJson() throws JSONException {
        // JSONObject.put declares JSONException; with these fixed keys and int values it is not
        // thrown.
        return new JSONObject().put("count", count).put("seconds", seconds);
    }

    public static class Builder {
        private int count;
        private int seconds;

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setSeconds(int seconds) {
            this.seconds = seconds;
            return this;
        }

        public SessionModel build() {
            return new SessionModel(count, seconds);
        }
    }
}
