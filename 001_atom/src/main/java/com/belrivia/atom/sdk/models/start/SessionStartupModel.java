package com.belrivia.atom.sdk.models.start;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage history sent at start: totals and the per-slot sessions.
 */
public class SessionStartupModel {

    private final int count;
    private final int seconds;
    private final List<SessionModel> sessions;

    /**
     * The builder replaces a null sessions list with an empty one, and toJson iterates it without
     * a null check.
     */
    SessionStartupModel(int count, int seconds, List<SessionModel> sessions) {
        this.count = count;
        this.seconds = seconds;
        this.sessions = sessions;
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

    public List<SessionModel> sessions() {
        return sessions;
    }

    /**
     * Wire form: {"count","seconds","sessions":[{"count","seconds"},..]}.
     */
    public JSONObject toJson() throws JSONException {
        // count and seconds are written as given; nothing checks them against the sum of the
        // sessions.
        JSONArray sessionsJson = new JSONArray();
        // The array keeps the list's order.
        for (SessionModel session : sessions) {
            sessionsJson.put(session.toJson());
        }
        return new JSONObject().put("count", count).put("seconds", seconds).put("sessions", sessionsJson);
    }

    public static class Builder {
        private int count;
        private int seconds;
        private List<SessionModel> sessions = new ArrayList<>();

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setSeconds(int seconds) {
            this.seconds = seconds;
            return this;
        }

        public Builder setSessions(List<SessionModel> sessions) {
            this.sessions = sessions != null ? sessions : new ArrayList<>();
            return this;
        }

        public SessionStartupModel build() {
            return new SessionStartupModel(count, seconds, sessions);
        }
    }
}
