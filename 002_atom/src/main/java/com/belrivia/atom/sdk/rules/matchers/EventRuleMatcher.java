package com.belrivia.atom.sdk.rules.matchers;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.events.Event;
import com.belrivia.atom.sdk.events.EventAPI;
import com.belrivia.atom.sdk.response.EventResponse;
import com.belrivia.atom.sdk.utils.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rule that matches when stored events reach a total count and a per-event match count inside a
 * lookup window; fields are filled from JSON by Gson.
 */
public class EventRuleMatcher {

    @SerializedName("events")
    private List<EventResponse> events;

    @SerializedName("ordered")
    private int ordered;

    /**
     * The JSON key "battery" is read into id.
     */
    @SerializedName("battery")
    private int id;

    @SerializedName("total_count")
    private int totalCount;

    @SerializedName("match_count")
    private int matchCounts;

    @SerializedName("lookup_range_ms")
    private int lookupRangeMs;

    private boolean consumerHasBeenCalled = false;

    /**
     * Verifies if the event history matches based on the given events
     */
    public void matchesWithEventHistory(boolean eventFired, final Consumer<Boolean> consumer, final Context context) {

        // With no events to look for, the result is false and nothing is fetched.
        if (events == null || events.isEmpty()) {
            if (consumer != null)
                consumer.accept(false);
            return;
        }

        final List<Event> atomEvents = convertToATOMEvents(events);

        // One flag per call, shared by the consumer below and the check at the end of this method,
        // so the caller is answered once.
        consumerHasBeenCalled = false;
        checkForTotalEventsCount(atomEvents, new Consumer<Integer>() {
            @Override
            public void accept(Integer totalDbEventsCount) {

                // The consumer may be run more than once, since checkForTotalEventsCount also
                // passes 0 after the fetch; the flag makes only the first database result reach
                // the caller.
                try {
                    AtomDB.fetchEvents(atomEvents, lookupRangeMs, dbEvents -> {
                        if (consumerHasBeenCalled) {
                            return;
                        }

                        if (dbEvents == null) {
                            if (consumer != null)
                                consumer.accept(false);
                            consumerHasBeenCalled = true;
                        } else {

                            // With ordered set to 1, only events that occur in full rule order are
                            // counted; any other value counts all fetched events.
                            if (ordered == 1) {
                                dbEvents = getOrderedEvents(dbEvents, atomEvents);
                            }
                            // A matchCounts of 0 skips counting, so 0 >= 0 always holds and only
                            // the total count decides.
                            int matchCount = matchCounts != 0 ? getMatchCount(dbEvents, atomEvents) : 0;
                            // Example: totalCount 5, matchCounts 2, a database total of 6 and a
                            // match count of 2 give true; a total of 4 gives false.
                            boolean isMatched = totalDbEventsCount >= totalCount && matchCount >= matchCounts;

                            // The delegate is told and cohorts are recalculated only on a match,
                            // before the caller hears the result.
                            if (isMatched && EventAPI.getDelegate() != null) {
                                String eventNames = String.join(", ", extractEventNames(atomEvents));
                                String eventValues = String.join(", ", extractEventValues(atomEvents));
                                EventAPI.getDelegate().matchedEvent(eventNames, eventValues);
                                Atom.updateCalculatedCohorts(true, context);
                            }

                            if (consumer != null)
                                consumer.accept(isMatched);
                            consumerHasBeenCalled = true;
                        }

                    });
                } catch (Exception e) {

                    // If the caller was already answered, a later failure is dropped rather than
                    // answering twice.
                    if (consumer == null || consumerHasBeenCalled)
                        return;

                    AtomLogger.errorLog(getClass().getSimpleName(),
                            "matchesWithEventHistory - Could not fetch events from database. Error: " + e.getMessage());
                    consumer.accept(false);
                    consumerHasBeenCalled = true;
                }
            }

        });

        // When no event fired, the caller gets false at once unless already answered.
        if (!eventFired && consumer != null && !consumerHasBeenCalled) {
            consumer.accept(false);
            consumerHasBeenCalled = true;
        }
    }


    /**
     * Converts a list of EventResponse objects into a list of Event objects
     */
    private List<Event> convertToATOMEvents(List<EventResponse> eventResponses) {
        // Order of the rules is kept, which getOrderedEvents depends on.
        List<Event> atomEvents = new ArrayList<>();

        if (eventResponses == null || eventResponses.isEmpty()) {
            return atomEvents;
        }

        for (EventResponse eventResponse : eventResponses) {
            // Create a new Event object using the data from EventResponse
            Event atomEvent = new Event(eventResponse.getName(), eventResponse.getValue());

            // Add the newly created Event to the list
            atomEvents.add(atomEvent);
        }

        return atomEvents;
    }

    /**
     * Determines the number of times events from a list of rules were matched in the events history
     */
    private int getMatchCount(List<Event> events, List<Event> eventRules) {

        // Create a map to store the count of each event in the events list
        Map<Event, Integer> eventCountMap = new HashMap<>();
        // Returns how many full sets of the rule events appear: the smallest count among the rule
        // events.
        int value;

        // Count the occurrences of each event in the events list
        for (Event event : events) {
            // Counting relies on Event equality and hash code, so equal name and value collapse
            // into one key.
            Integer count = eventCountMap.get(event);
            if (count == null) {
                eventCountMap.put(event, 1);
            } else {
                eventCountMap.put(event, count + 1);
            }
        }

        // Initialize a variable to store the maximum possible match count
        int matchCount = Integer.MAX_VALUE;

        // Iterate over the eventRules list
        for (Event eventRule : eventRules) {

            // Get the count of the current event from the map
            Integer count = eventCountMap.get(eventRule);
            // A rule event that never occurs makes the whole result 0.
            if (count == null) {
                value = 0;
            } else {
                value = count;
            }

            // Update the match count to the minimum of its current value and the count of the current event
            matchCount = Math.min(value, matchCount);
        }

        // If the matched events count is equal to Integer.MAX_VALUE then set the matched events count to 0
        if (matchCount == Integer.MAX_VALUE) {
            // Only reached when eventRules is empty, so no rules means 0 matches.
            matchCount = 0;
        }
        return matchCount;
    }

    /**
     * Gets all places in a list of events where a group of events that match a list of rules happen in the specified order
     */
    private List<Event> getOrderedEvents(List<Event> events, List<Event> eventRules) {
        // Keeps only events from runs that hit every rule in sequence; partial runs are dropped.
        // Example: rules A,B and events A,B,C,A,B give A,B,A,B.
        List<Event> matchingEvents = new ArrayList<>();
        int currentRuleIndex = 0;
        int currentMatchCount = 0;
        List<Event> temp = new ArrayList<>();

        for (Event event : events) {
            // eventRules must not be empty, or this get throws.
            if (event.equals(eventRules.get(currentRuleIndex))) {
                currentRuleIndex++;
                currentMatchCount++;
                temp.add(event);

                if (currentRuleIndex == eventRules.size()) {
                    matchingEvents.addAll(temp);
                    currentRuleIndex = 0;
                    currentMatchCount = 0;
                    temp.clear();
                }
            } else {
                // On a mismatch the partial run is dropped; an event equal to the first rule starts
                // a new run at index 1.
                temp.clear();
                if (event.equals(eventRules.get(0))) {
                    currentRuleIndex = 1;
                    currentMatchCount = 1;
                    temp.add(event);
                } else {
                    currentRuleIndex = 0;
                    currentMatchCount = 0;
                }
            }
        }
        return matchingEvents;
    }


    /**
     * Fetches the total events count from the database based on the given event rules and returns the result
     * through the provided consumer
     */
    private void checkForTotalEventsCount(List<Event> events, Consumer<Integer> consumer) {
        try {
            // The consumer can run here and again below with 0.
            AtomDB.fetchTotalEventsCount(events, consumer);
        } catch (Exception e) {
            AtomLogger.errorLog(getClass().getSimpleName(),
                    "checkForTotalEventsCount Error during events total count fetch. Error: " + e.getMessage());
        }
        // Runs whether the fetch succeeded or failed, so the caller always gets at least a count
        // of 0.
        if (consumer != null)
            consumer.accept(0);
    }

    private List<String> extractEventNames(List<Event> events) {
        List<String> eventNames = new ArrayList<>();
        for (Event event : events) {
            eventNames.add(event.getName());
        }
        return eventNames;
    }

    private List<String> extractEventValues(List<Event> events) {
        List<String> eventValues = new ArrayList<>();
        for (Event event : events) {
            // Events with no value are left out, so names and values may differ in length.
            if (event.getValue() != null) {
                eventValues.add(String.valueOf(event.getValue()));
            }
        }
        return eventValues;
    }
}
