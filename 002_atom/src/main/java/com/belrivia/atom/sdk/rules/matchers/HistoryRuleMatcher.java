/*
 * Decides asynchronously whether a user's stored history satisfies a rule that Gson reads from the
 * dors or dands lists. match first fetches the overall history count from AtomDB, derives averages
 * from it and checks them with the inherited session rules. If they pass, evaluateMatchers walks
 * the chosen RangeMatcher list one entry at a time, each step started from the previous matcher's
 * callback. The hasConsumerCalled field, shared by both methods, keeps the caller from being
 * answered twice.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.database.History;
import com.belrivia.atom.sdk.utils.Consumer;

import java.util.List;

public class HistoryRuleMatcher extends AbstractSession {
    @SerializedName("dors")
    private List<RangeMatcher> dors;
    @SerializedName("dands")
    private List<RangeMatcher> dands;
    /**
     * Reset at the start of each match call and set whenever the consumer is answered; every
     * answer except the no-matcher one checks it first.
     */
    private boolean hasConsumerCalled = false;

    public void match(History history, final Consumer<Boolean> consumer) {
        hasConsumerCalled = false;
        AtomDB.getHistoryCount(allHistoryCount -> {
            if (allHistoryCount == null) {
                if (consumer != null && !hasConsumerCalled) {
                    consumer.accept(false);
                    hasConsumerCalled = true;
                }
                return;
            }

            // Each average is the history's total divided by the overall count, or 0 when either
            // is not positive; e.g. a time average of 120 over a count of 4 gives 30.
            final double timeAvg = history.getTimeAvg() > 0 && allHistoryCount > 0 ? history.getTimeAvg() / allHistoryCount : 0;
            final double countAvg = history.getCountAvg() > 0 && allHistoryCount > 0 ? history.getCountAvg() / allHistoryCount : 0;

            final boolean sessionMatched = matchSessionData(history.getSessionTime(),
                    history.getSessionCount(),
                    timeAvg,
                    countAvg);

            if (!sessionMatched) {
                if (consumer != null && !hasConsumerCalled) {
                    consumer.accept(false);
                    hasConsumerCalled = true;
                }
                return;
            }

            // dors wins when both lists are set; dands is used only when dors is absent.
            LogicalOperator op = LogicalOperator.OR;
            List<RangeMatcher> matchers = dors;
            if (matchers == null) {
                op = LogicalOperator.AND;
                matchers = dands;
            }

            // With neither list set, the rule counts as met; this answer neither checks nor sets
            // hasConsumerCalled.
            if (matchers == null) {
                if (consumer != null) {
                    AtomLogger.infoLog(HistoryRuleMatcher.class.getSimpleName(), "No matcher, return true");
                    consumer.accept(true);
                }
                return;
            }

            evaluateMatchers(history, matchers, op, 0, consumer);
        });
    }

    private void evaluateMatchers(History history, List<RangeMatcher> matchers, LogicalOperator op, int index, final Consumer<Boolean> consumer) {
        // Reaching the end means nothing decided early: AND has seen only matches, so it answers
        // true, and OR has seen none, so it answers false. An empty list gives the same two
        // results.
        if (index >= matchers.size()) {
            if (consumer != null && !hasConsumerCalled) {
                boolean finalStatus = op == LogicalOperator.AND;
                consumer.accept(finalStatus);
                hasConsumerCalled = true;
            }
            return;
        }

        RangeMatcher matcher = matchers.get(index);
        // Each matcher gets all of the user's session rows with dayPart true. The next index is
        // evaluated only inside this callback, so matchers run strictly in sequence and stop at
        // the first deciding result: a match under OR or a miss under AND.
        matcher.match(history.getUserSessionDBS(), true, matched -> {
            if (matched && op == LogicalOperator.OR) {
                if (consumer != null && !hasConsumerCalled) {
                    consumer.accept(true);
                    hasConsumerCalled = true;
                }
            }else if (!matched && op == LogicalOperator.AND) {
                    if (consumer != null && !hasConsumerCalled) {
                        consumer.accept(false);
                        hasConsumerCalled = true;
                    }
                }else {
                    evaluateMatchers(history, matchers, op, index + 1, consumer);
                }

        });
    }
}
