package com.belrivia.atom.sdk.rules.matchers;

import com.belrivia.atom.sdk.models.UserSessionData;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RangeMatcher represents a range rule within rule params
 */
public class RangeMatcher extends AbstractSession {

    /**
     * A first slot of -1 selects all sessions in filterSessionsBySlots.
     */
    private List<Integer> slots;

    private AnyRangeMatcher any;

    private AllRangeMatcher all;

    /**
     * Set on all by filterSessionsBySlots when a listed slot has no session; all then fails.
     */
    public boolean isSlotMissing;

    /**
     * A null json (a dors/dands entry that is not an object) gives a matcher without rules.
     */
    public RangeMatcher(JSONObject json) throws JSONException {
        super(json != null ? json : new JSONObject());
        if (json == null) {
            return;
        }

        JSONArray items = json.optJSONArray("slots");
        if (items != null) {
            slots = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                slots.add(items.getInt(i));
            }
        }

        if (json.has("any")) {
            any = new AnyRangeMatcher(json.getJSONObject("any"));
        }

        if (json.has("all")) {
            all = new AllRangeMatcher(json.getJSONObject("all"));
        }
    }

    public List<Integer> getSlots() {
        return slots;
    }

    public void setSlots(List<Integer> slots) {
        this.slots = slots;
    }

    public AnyRangeMatcher getAny() {
        return any;
    }

    public void setAny(AnyRangeMatcher any) {
        this.any = any;
    }

    public AllRangeMatcher getAll() {
        return all;
    }

    public void setAll(AllRangeMatcher all) {
        this.all = all;
    }

    /**
     * Reports exactly once: false when the totals of the sessions fail the session rules,
     * otherwise the result of any (preferred) or all, or true when neither is set.
     */
    public void match(List<UserSessionData> sessions, boolean dayPart, final AtomConsumer<Boolean> consumer) {

        // A null session list never matches.
        if (sessions == null) {
            if (consumer != null) consumer.accept(false);
            return;
        }

        if (!matchesSessionRules(sessions)) {
            if (consumer != null) consumer.accept(false);
            return;
        }

        // any is preferred over all when both are set.
        AbstractRangeMatcher rangeMatcher = any != null ? any : all;

        if (rangeMatcher == null) {
            if (consumer != null) consumer.accept(true);
        } else {

            rangeMatcher.match(filterSessionsBySlots(sessions), dayPart, consumer);
        }

    }

    /**
     * The same as the list form for one session, handing the session itself to any or all.
     */
    public void match(UserSessionData session, boolean dayPart, final AtomConsumer<Boolean> consumer) {
        if (session == null) {
            if (consumer != null) consumer.accept(false);
            return;
        }

        if (!matchesSessionRules(Collections.singletonList(session))) {
            if (consumer != null) consumer.accept(false);
            return;
        }

        AbstractRangeMatcher rangeMatcher = any != null ? any : all;

        if (rangeMatcher == null) {
            if (consumer != null) consumer.accept(true);
        } else {
            rangeMatcher.match(session, dayPart, consumer);
        }
    }

    // Whether the totals of the sessions pass the session rules of AbstractSession.
    private boolean matchesSessionRules(List<UserSessionData> sessions) {
        SessionData sessionData = sessionsTotal(sessions);
        return matchSessionData(sessionData.getTotalTime(),
                sessionData.getTotalCount(),
                sessionData.getAvgTime(),
                sessionData.getAvgCount());
    }

    private SessionData sessionsTotal(List<UserSessionData> sessions) {
        int totalTime = 0;
        int totalCount = 0;
        double avgTimes = 0.0;
        double avgCounts = 0.0;

        for (UserSessionData session : sessions) {
            totalTime += session.getSessionTime();
            totalCount += session.getSessionCount();

            if (session.getTimeAvg() > 0 && session.getSessionCount() > 0) {
                // Each average is divided by that row's session count before summing.
                avgTimes += session.getTimeAvg() / session.getSessionCount();
            }
            if (session.getCountAvg() > 0 && session.getSessionCount() > 0) {
                avgCounts += session.getCountAvg() / session.getSessionCount();
            }
        }

        // Sums are averaged over the sessions; an empty list gives 0.
        int size = Math.max(1, sessions.size());
        return new SessionData(totalTime, totalCount, avgTimes / size, avgCounts / size);
    }

    /**
     * Keeps the sessions whose slot index is listed in slots; no slots, or a first slot of -1,
     * keeps them all. A listed slot without a session marks all as slot-missing.
     */
    private List<UserSessionData> filterSessionsBySlots(List<UserSessionData> sessions) {
        if (slots == null || slots.isEmpty() || slots.get(0).intValue() == -1) {
            if (all != null) all.setSlotMissing(false);
            return sessions;
        }
        List<UserSessionData> target = new ArrayList<>();
        boolean slotMissing = false;

        for (int slot : slots) {
            boolean found = false;
            for (UserSessionData session : sessions) {
                if (session.getSlotIndex() == slot) {
                    target.add(session);
                    found = true;
                }
            }
            slotMissing |= !found;
        }
        if (all != null) all.setSlotMissing(slotMissing);
        return target;
    }

    /**
     * SessionData is a helper class which just contains session data
     */
    private static class SessionData {
        private final int totalTime;
        private final int totalCount;
        private final double avgTime;
        private final double avgCount;

        public SessionData(int totalTime, int totalCount, double avgTime, double avgCount) {
            this.totalTime = totalTime;
            this.totalCount = totalCount;
            this.avgTime = avgTime;
            this.avgCount = avgCount;
        }

        public int getTotalTime() {
            return totalTime;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public double getAvgTime() {
            return avgTime;
        }

        public double getAvgCount() {
            return avgCount;
        }
    }
}
