package com.belrivia.atom.sdk.rules.matchers;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.models.UserSession;
import com.belrivia.atom.sdk.utils.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * RangeMatcher represents a range rule within rule params
 */
public class RangeMatcher extends AbstractSession {

    /**
     * A first slot of -1 selects all sessions in filterSessionsBySlots.
     */
    @SerializedName("slots")
    private List<Integer> slots;

    @SerializedName("any")
    private AnyRangeMatcher any;

    @SerializedName("all")
    private AllRangeMatcher all;

    /**
     * These fields are rewritten by every sessionsTotal call, so an instance must not run matches
     * at the same time.
     */
    private double avgTimes = 0.0;
    private double avgCounts = 0.0;
    private int dbSessionsCount;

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

    public void match(List<UserSession> sessions, boolean dayPart, final Consumer<Boolean> consumer) {

        // A null session list never matches.
        if (sessions == null) {
            if (consumer != null) consumer.accept(false);
            return;
        }

        SessionData sessionData = sessionsTotal(sessions, dayPart);

        // The consumer is answered here and may be answered again below by the range matcher or
        // the true fallback; a true session-data match gives false here.
        if (matchSessionData(sessionData.getTotalTime(),
                sessionData.getTotalCount(),
                sessionData.getAvgTime(),
                sessionData.getAvgCount())) {
            if (consumer != null) consumer.accept(false);
        } else {
            if (consumer != null)
                consumer.accept(true);
        }

        // any is preferred over all when both are set.
        AbstractRangeMatcher rangeMatcher = any != null ? any : all;

        if (rangeMatcher == null) {
            if (consumer != null) consumer.accept(true);
            return;
        } else {

            rangeMatcher.match(sessions, dayPart, consumer);
        }

    }

    private SessionData sessionsTotal(List<UserSession> sessions, boolean dayPart) {
        int totalTime = 0;
        int totalCount = 0;
        avgTimes = 0;
        avgCounts = 0;

        // Waits until every session count has been fetched from the database
        CountDownLatch latch = new CountDownLatch(sessions.size());

        for (UserSession session : sessions) {
            totalTime += session.getSessionTime();
            totalCount += session.getSessionCount();
            // -1 asks for the day without a slot when dayPart is false.
            int slot = dayPart ? session.getSlotIndex() : -1;

            AtomDB.fetchSessionsCount(session.getDayIndex(), slot, (dbSessionsCountCmg -> {
                AtomLogger.infoLog(AllRangeMatcher.class.getSimpleName(), "Found session count for day " + session.getDayIndex() + " slot " + session.getSlotIndex());

                dbSessionsCount = dbSessionsCountCmg;

                if (session.getTimeAvg() > 0 && dbSessionsCount > 0) {
                    // Each average is divided by that day's stored session count before summing.
                    avgTimes += session.getTimeAvg() / dbSessionsCount;
                }
                if (session.getCountAvg() > 0 && dbSessionsCount > 0) {
                    avgCounts += session.getCountAvg() / dbSessionsCount;
                }

                latch.countDown();
            }));
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore the interrupted status
        }

        // Sums are averaged over the sessions. An empty list gives 0.0/0, which is NaN.
        return new SessionData(totalTime, totalCount, avgTimes / sessions.size(), avgCounts / sessions.size());
    }

    /**
     * Use slice to retrieve a subset of the elements from userSessions array
     */
    private List<UserSession> filterSessionsBySlots(UserSession session) {
        // slots must be non-empty, or this get throws.
        if (slots.get(0).intValue() == -1) {
            return session.getUserSessionDBS();
        }
        List<UserSession> sessions = session.getUserSessionDBS();
        List<UserSession> target = new ArrayList<>();

        if (sessions == null) {
            return target;
        }

        for (int slot : slots) {
            // Out-of-range slot indexes are skipped.
            if (slot >= 0 && slot < sessions.size()) {
                target.add(sessions.get(slot));
            }
        }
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
