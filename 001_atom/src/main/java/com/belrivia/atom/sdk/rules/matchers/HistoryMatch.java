/*
 * Builds a history rule from JSON and tests it against a History record. The rule holds optional
 * lists of range matchers, "dors" combined with OR and "dands" combined with AND, plus session
 * thresholds handed to the superclass setters. match first checks session data through
 * matchSessionData and reports false if that fails. It then picks dors over dands and hands them
 * to evaluateMatchers. evaluateMatchers runs one matcher at a time, each callback starting the
 * next, and stops at the first true under OR or the first false under AND. The hasConsumerCalled
 * flag guards the reporting paths so one evaluation delivers a single result.
 */
package com.belrivia.atom.sdk.rules.matchers;

import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.History;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMatch extends AbstractSession {
    @Nullable
    public List<RangeMatcher> dors;
    @Nullable
    public List<RangeMatcher> dands;
    /**
     * Shared by match and every nested evaluateMatchers callback; it must be reset before each
     * evaluation.
     */
    public boolean hasConsumerCalled = false;


    public HistoryMatch(final JSONObject json) {
        try {

            // If the key is present but not an array, optJSONArray yields null and the list
            // becomes empty rather than null. An empty dors list still takes precedence, and
            // evaluateMatchers on it immediately reports false.
            if (json.has("dors")) {
                JSONArray items = json.optJSONArray("dors");

                if (items == null) {
                    // in case items is null, set it as empty JSONArray
                    items = new JSONArray();
                }
                setDors(parseDors(items));
            }

            if (json.has("dands")) {
                JSONArray items = json.optJSONArray("dands");

                if (items == null) {
                    // in case items is null, set it as empty JSONArray
                    items = new JSONArray();
                }
                setDands(parseDands(items));
            }

            // Thresholds are read as strings and stored only when their keys exist.
            if (json.has("totalCount")) {
                setTotalCount(json.optString("totalCount"));
            }

            if (json.has("totalTime")) {
                setTotalTime(json.optString("totalTime"));
            }

            if (json.has("avgCount")) {
                setAvgCount(json.optString("avgCount"));
            }

            if (json.has("avgTime")) {
                setAvgTime(json.optString("avgTime"));
            }

        } catch (JSONException e) {
            // A JSONException from a RangeMatcher constructor ends parsing here. Lists and
            // thresholds read before the failure stay set, and keys after it are never read.
            AtomLogger.errorLog(HistoryMatch.class.getSimpleName(), "Error parsing history matcher data");
        }

    }

    public void setDors(@Nullable List<RangeMatcher> dors) {
        this.dors = dors;
    }

    public void setDands(@Nullable List<RangeMatcher> dands) {
        this.dands = dands;
    }


    public void match(final History matchableData, final AtomConsumer<Boolean> atomConsumer) {

        // Cleared so the result of a previous match call does not suppress this one.
        hasConsumerCalled = false;

        double timeAvg = 0.0;
        // Zero or negative averages are replaced with 0.0 before the session check.
        if (matchableData.getTimeAvg() > 0) {
            timeAvg = matchableData.getTimeAvg();
        }

        double countAvg = 0.0;
        if (matchableData.getCountAvg() > 0) {
            countAvg = matchableData.getCountAvg();
        }

        boolean matchesSession = matchSessionData(matchableData.getSessionTime(), matchableData.getSessionCount(), timeAvg, countAvg);
        if (!matchesSession) {
            if (atomConsumer != null && !hasConsumerCalled) {
                atomConsumer.accept(false);
                hasConsumerCalled = true;
            }
            return;
        }

        LogicalOperator logicalOperator;
        List<RangeMatcher> matchers;
        // Only nullness is tested, so when both keys were present the dands list is ignored.
        if (dors != null) {
            // we set the logical operator = OR since we have DORs
            logicalOperator = LogicalOperator.OR;
            matchers = dors;

        } else if (dands != null) {
            // we set the logical operator = AND since we have DANDs
            logicalOperator = LogicalOperator.AND;
            matchers = dands;

        } else {
            // This rule HistoryMatch does not contain any DORs or DANDs so we just assume it's true.
            if (atomConsumer != null) {
                AtomLogger.infoLog(HistoryMatch.class.getSimpleName(), "No matcher, return true");
                atomConsumer.accept(true);
            }
            return;
        }

        evaluateMatchers(matchableData, matchers, logicalOperator, 0, atomConsumer);

    }

    public final List<RangeMatcher> parseDors(JSONArray items) throws JSONException {
        List<RangeMatcher> dors = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Matchers keep their array order, which is the order evaluateMatchers tries them.
            RangeMatcher dor = parseDor(items.optJSONObject(i));
            dors.add(dor);
        }

        return dors;
    }

    public final RangeMatcher parseDor(JSONObject item) throws JSONException {

        return new RangeMatcher(item);
    }

    public final List<RangeMatcher> parseDands(JSONArray items) throws JSONException {
        List<RangeMatcher> dands = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            RangeMatcher dand = parseDand(items.optJSONObject(i));
            dands.add(dand);
        }

        return dands;
    }

    public final RangeMatcher parseDand(JSONObject item) throws JSONException {

        return new RangeMatcher(item);
    }

    public final void evaluateMatchers(final History history, final List<RangeMatcher> matchers, final LogicalOperator operator, int currentMatcherIndex, final AtomConsumer<Boolean> atomConsumer) {
        // Reaching the end means no matcher short-circuited. Under AND every matcher matched, so
        // the result is true; under OR none did, so it is false. For example, OR with results
        // [false, false] reaches index 2 and reports false.
        if (currentMatcherIndex >= matchers.size()) {
            // No more matchers to evaluate
            //handle final result here
            if (atomConsumer != null && !hasConsumerCalled) {
                final boolean result = LogicalOperator.AND.equals(operator);
                atomConsumer.accept(result);
                hasConsumerCalled = true;
            }
            return;
        }


        // evaluate current matcher
        RangeMatcher rangeMatcher = matchers.get(currentMatcherIndex);

        // A fresh flag per matcher, so a RangeMatcher that calls back more than once cannot start
        // the next step twice.
        final AtomicBoolean reported = new AtomicBoolean(false);
        rangeMatcher.match(history.getUserSessionDBS(), false, matchingSequence -> {
            // Only the matcher's first report moves the evaluation on.
            if (reported.getAndSet(true)) return;
            AtomLogger.infoLog(HistoryMatch.class.getSimpleName(), "Range matcher match: "+matchingSequence+" OP = "+operator+" has atomConsumer called: "+hasConsumerCalled);


            // A single true settles an OR and a single false settles an AND, so the remaining
            // matchers are skipped.
            if (matchingSequence && (operator == LogicalOperator.OR)) {
                if (atomConsumer != null && !hasConsumerCalled) {
                    AtomLogger.infoLog(HistoryMatch.class.getSimpleName(), "Range matcher match in OR: "+matchingSequence);
                    atomConsumer.accept(true);
                    hasConsumerCalled = true;
                }
                return;

            } else if (!matchingSequence && (operator == LogicalOperator.AND)) {
                if (atomConsumer != null && !hasConsumerCalled) {
                    AtomLogger.infoLog(HistoryMatch.class.getSimpleName(), "Range matcher AND Logic failed");
                    atomConsumer.accept(false);
                    hasConsumerCalled = true;
                }
             return;
            }

            // Logical operator is AND and range matcher match == true or Logical operator is OR and range matcher match == false
            AtomLogger.infoLog(HistoryMatch.class.getSimpleName(), "Range matcher evaluateMatchers");
            // Continues only from inside the callback, so each matcher runs after the previous one
            // has reported.
            evaluateMatchers(history, matchers, operator, currentMatcherIndex + 1, atomConsumer);
        });

    }

}
