/*
 * Matches when every given session satisfies the inherited session rules and, where a parts
 * matcher exists, its nested session data matches as well. The list overload divides stored
 * averages by the session count and stops at the first session that breaks the rules. The
 * single-session overload uses the stored averages undivided. Results from the parts matcher are
 * folded into a shared flag that is reported once through the consumer.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.UserSessionData;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AllRangeMatcher extends AbstractRangeMatcher {

    public AllRangeMatcher(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Sets the inherited flag that makes the list match answer FALSE before looking at any
     * session.
     */
    public void setSlotMissing(boolean slotMissing) {
        isSlotMissing = slotMissing;
    }

    @Override
    public void match(List<UserSessionData> userSession, boolean isResultRequired, AtomConsumer<Boolean> atomConsumer) {
        // The early FALSE happens only when a consumer exists; otherwise matching runs on with
        // nothing to report to.
        if (isSlotMissing && atomConsumer != null) {
            atomConsumer.accept(Boolean.FALSE);
            return;
        }

        // Starts TRUE, so an empty session list matches; a failing session or parts result turns
        // it FALSE.
        AtomicBoolean matchResult = new AtomicBoolean(Boolean.TRUE);
        for (UserSessionData userSessionData : userSession) {
            //Extracting session data
            AtomLogger.infoLog(AllRangeMatcher.class.getSimpleName(), "Found session count for day " + userSessionData.getDayIndex() + " slot " + userSessionData.getSlotIndex());
            //Total seconds per session
            int totalTime = userSessionData.getSessionTime();
            //Total Sessions per period
            int totalCount = userSessionData.getUsageCount();

            //Avg usage per session
            double avgTime = userSessionData.getTimeAvg() > 0 && userSessionData.getSessionCount() > 0 ?
                    userSessionData.getTimeAvg() / userSessionData.getSessionCount() :
                    0;
            //Avg Usage per period
            double avgCount = userSessionData.getCountAvg() > 0 && userSessionData.getSessionCount() > 0 ?
                    userSessionData.getCountAvg() / userSessionData.getSessionCount() :
                    0;

            // Averages here are per session: e.g. timeAvg 120 with sessionCount 4 gives avgTime
            // 30, while a zero count or non-positive average gives 0 without dividing.
            boolean matchSessionDataResult = matchSessionData(totalTime, totalCount, avgTime, avgCount);

            // A failing session ends matching at once with FALSE, so later sessions and their
            // parts are not checked.
            if (!matchSessionDataResult) {
                matchResult.set(Boolean.FALSE);
                if (atomConsumer != null) {
                    atomConsumer.accept(matchResult.get());
                }

                return;
            }

            RangeMatcher partsMatcher = getPartsMatcher();
            if (partsMatcher != null) {
                // Nested data is always matched with isResultRequired true, and only a FALSE
                // result changes the flag.
                partsMatcher.match(userSessionData.getUserSessionDBS(), true, result -> {
                    if (!result) {
                        matchResult.set(Boolean.FALSE);
                    }
                });
            }
        }

        if (atomConsumer != null) {
            atomConsumer.accept(matchResult.get());
        }
    }

    /**
     * A rule mismatch does not stop this overload: the parts matcher still runs and the single
     * result is reported at the end, with total time taken from usage seconds.
     */
    @Override
    public void match(UserSessionData userSession, boolean isResultRequired, AtomConsumer<Boolean> atomConsumer) {
        AtomicBoolean matchResult = new AtomicBoolean(Boolean.TRUE);
        //Total seconds per session
        int totalTime = userSession.getUsageSeconds();
        //Total Sessions per period
        int totalCount = userSession.getUsageCount();

        //Avg usage per session
        double avgTime = userSession.getTimeAvg() > 0 ? userSession.getTimeAvg() : 0;
        //Avg Usage per period
        double avgCount = userSession.getCountAvg() > 0 ? userSession.getCountAvg() : 0;

        boolean matchSessionDataResult = matchSessionData(totalTime, totalCount, avgTime, avgCount);

        if (!matchSessionDataResult) {
            matchResult.set(Boolean.FALSE);
        }

        RangeMatcher partsMatcher = getPartsMatcher();
        if (partsMatcher != null) {
            partsMatcher.match(userSession.getUserSessionDBS(), true, result -> {
                if (!result) {
                    matchResult.set(Boolean.FALSE);
                }
            });
        }

        if (atomConsumer != null) {
            atomConsumer.accept(matchResult.get());
        }
    }

    /**
     * Returns null for a negative or out-of-range index instead of throwing.
     */
    public UserSessionData getSession(int index, List<UserSessionData> userSession) {
        return index >= 0 && index < userSession.size() ? userSession.get(index) : null;
    }
}
