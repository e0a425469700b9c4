/*
 * Matches only when every session passes. Each session's count is fetched from AtomDB by day and
 * slot, its averages are divided by that count, and its totals and averages are checked against
 * the rules. Its inner sessions then go through the parts rule with slot matching on. A latch
 * sized to the list blocks the caller until every session has reported.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.models.UserSession;
import com.belrivia.atom.sdk.utils.Consumer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class AllRangeMatcher extends AbstractRangeMatcher {
    public AllRangeMatcher(String json) {
        super(json);
    }

    @Override
    public void match(List<UserSession> userSessions, boolean isSlot, Consumer<Boolean> final_consumer) {
        if (userSessions == null || userSessions.isEmpty()) {
            if(final_consumer != null)
                final_consumer.accept(false);
            return;
        }

        // Each session's callback must count down exactly once on every path, or await never
        // returns.
        CountDownLatch countDownLatch = new CountDownLatch(userSessions.size());
        AtomicBoolean matchResult = new AtomicBoolean(true);

        // Iterate over each UserSession
        for (UserSession userSession : userSessions) {

            // Always queries by the session's slot index; the isSlot argument is not read here.
            AtomDB.fetchSessionsCount(userSession.getDayIndex(), userSession.getSlotIndex(), ((sessionCount) -> {

                AtomLogger.infoLog(AllRangeMatcher.class.getSimpleName(), "Found session count for day " + userSession.getDayIndex() + " slot " + userSession.getSlotIndex());
                // Example: a time average of 120 over 4 sessions gives 30; when either the average
                // or the count is not positive, the value passed is 0.
                boolean res = matchSessionData(userSession.getSessionTime(), userSession.getSessionCount(), userSession.getTimeAvg() > 0 && sessionCount > 0 ? userSession.getTimeAvg() / sessionCount : 0, userSession.getCountAvg() > 0 && sessionCount > 0 ? userSession.getCountAvg() / sessionCount : 0);

                // If the session data doesn't match, mark the result false
                if (!res) {
                    matchResult.set(false);
                    countDownLatch.countDown();
                    return;
                }

                // Check if 'parts' is defined and match the parts
                RangeMatcher parts = getPartsMatcher();

                if (parts != null) {
                    parts.match(userSession.getUserSessionDBS(), true, ((r) -> {
                        if (!r) matchResult.set(false);
                        countDownLatch.countDown();
                    }));
                }else {
                    countDownLatch.countDown();
                }
            }));
        }

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            AtomLogger.exception(getClass().getSimpleName(), e.getMessage());
            // An interrupted wait reports false.
            matchResult.set(false);
        }


        if (final_consumer != null)
            final_consumer.accept(matchResult.get());
    }

    public UserSession getSession(int index, List<UserSession> sessions) {
        // Returns null for an out-of-range index; the list itself must not be null.
        if (index < 0 || index >= sessions.size()) {
            return null;
        }
        return sessions.get(index);
    }
}
