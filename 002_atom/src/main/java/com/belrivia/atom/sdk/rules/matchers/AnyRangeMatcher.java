/*
 * Tries each session by day, and by slot only when isSlot is set (slot -1 otherwise). It reports
 * true for every session whose totals, averages and optional parts rule match. After the loop it
 * reports false unconditionally, so a consumer may be called several times. Any true results can
 * arrive before or after the false, depending on when AtomDB calls back.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.models.UserSession;
import com.belrivia.atom.sdk.utils.Consumer;

import java.util.List;

public class AnyRangeMatcher extends AbstractRangeMatcher {

    /**
     * match reads neither continuous nor matches.
     */
    private int continuous;

    private int matches;

    public AnyRangeMatcher(String json) {
        super(json);
    }

    public int getMatches() {
        return this.matches;
    }

    /**
     * Passing null throws NullPointerException when the value is unboxed.
     */
    public void setMatches(Integer matches) {
        this.matches = matches;
    }

    public Integer getContinuous() {
        return this.continuous;
    }

    public void setContinuous(Integer continuous) {
        this.continuous = continuous;
    }

    @Override
    public void match(List<UserSession> userSessions, boolean isSlot, Consumer<Boolean> final_consumer) {
        // A null list throws NullPointerException here; an empty list only reports false.
        for(UserSession userSession : userSessions) {
            AtomDB.fetchSessionsCount(userSession.getDayIndex(), isSlot ? userSession.getSlotIndex() : -1, ((sessionCount) -> {

                AtomLogger.infoLog(AllRangeMatcher.class.getSimpleName(), "Found session count for day " + userSession.getDayIndex() + " slot " + userSession.getSlotIndex());
                if (matchSessionData(userSession.getSessionTime(), userSession.getSessionCount(), userSession.getTimeAvg() > 0 && sessionCount > 0 ? userSession.getTimeAvg() / sessionCount : 0, userSession.getCountAvg() > 0 && sessionCount > 0 ? userSession.getCountAvg() / sessionCount : 0)) {
                    RangeMatcher parts = getPartsMatcher();
                    if (parts != null) {
                        // A failing parts result sends nothing; only a pass is forwarded.
                        parts.match(userSession.getUserSessionDBS(), isSlot, ((r) -> {
                            if (r && final_consumer != null) {
                                final_consumer.accept(true);
                            }
                        }));
                    } else if (final_consumer != null) {
                        final_consumer.accept(true);
                    }
                }
            }));
        }

        if (final_consumer != null)
            final_consumer.accept(false);
    }

}
