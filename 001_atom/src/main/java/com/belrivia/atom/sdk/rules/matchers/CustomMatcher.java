package com.belrivia.atom.sdk.rules.matchers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;
import com.belrivia.atom.sdk.models.config.Event;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoValue
@AutoValue.CopyAnnotations
public abstract class CustomMatcher {

  @NonNull
  public static Builder builder() {
    return new AutoValue_CustomMatcher.Builder();
  }

  /**
   * Set once matchesWithEventHistory has reported; reset at the start of each call.
   */
  public boolean consumerHasBeenCalled = false;

  public abstract int totalCount();

  public abstract int matchCount();

  public abstract int ordered();

  public abstract int lookupRangeMs();

  @NonNull
  public abstract List<Event> events();

  /**
   * Copies the four counts but not the events, so setEvents must be called before build on the
   * result.
   */
  public Builder buildUpon() {
    return builder()
        .setTotalCount(totalCount())
        .setMatchCount(matchCount())
        .setOrdered(ordered())
        .setLookupRangeMs(lookupRangeMs());
  }

  /**
   * Checks the configured events against the event history. Reports false when no events are
   * configured, or when totalCountField is false and no result has been reported yet.
   *
   * @param totalCountField whether the total count check applies.
   * @param atomConsumer    The consumer to be called with the result. Can be null.
   * @param context         The calling context.
   */

  public void matchesWithEventHistory(boolean totalCountField, final AtomConsumer<Boolean> atomConsumer, final Context context) {
    // Reset on every call so each evaluation reports to the consumer once.
    consumerHasBeenCalled = false;
    if (events() == null || events().isEmpty()) {
      if (atomConsumer != null) {
        atomConsumer.accept(false);
      }
      return;
    }

    // Rebuilds each event from its name and value only.
    List<Event> matchCriteria = convertToATOMEvents(events());

    // check the total count of all events - totalCountField
    checkForTotalEventsCount(matchCriteria, new AtomConsumer<Integer>() {
      public boolean consumerHasBeenCalled=false;
      @Override
      public void accept(Integer eventsCount) {
      }
    });


    // With totalCountField true nothing is reported here, so the consumer may not be called at
    // all.
    if (!totalCountField && atomConsumer != null && !consumerHasBeenCalled) {
      atomConsumer.accept(false);
      consumerHasBeenCalled = true;
    }
  }

  /**
   * Converts a list of User Table Events to a list of Table Events.
   *
   * @param events The list of User Table Events to be converted.
   * @return List of ATOM Events.
   */
  public final List<Event> convertToATOMEvents(final List<Event> events) {


    List<Event> matchCriteria = new ArrayList<>();
    if (events != null && !events.isEmpty()) {
      for (Event event : events) {
        Event.Builder builder = Event.builder();
        builder.setValue(event.value());
        builder.setName(event.name());
        matchCriteria.add(builder.build());
      }
    }
    return matchCriteria;
  }


  /**
   * this method will return the match count by computing the minimum count of event from configEvents
   * present in user event list
   */
  public final int getMatchCount(List<Event> userEvents, List<Event> configEvents) {
    // counting frequency of events from user's local list
    Map<Event, Integer> userFrequency = new HashMap<>();
    for (Event event : userEvents) {
      // Frequencies are keyed by Event's equals and hashCode.
      int count = userFrequency.get(event) == null ? 1 : userFrequency.get(event) + 1;
      userFrequency.put(event, count);
    }
    // getting count of event from config list that is present in
    // user's local list
    int minCount = Integer.MAX_VALUE;
    for (Event event : configEvents) {
      int count = userFrequency.get(event) == null ? 0 : userFrequency.get(event);
      minCount = Math.min(count, minCount);
    }
    // An empty config list leaves MAX_VALUE, reported as 0. Example: user [A,A,B], config [A,B]
    // gives 1.
    minCount = minCount == Integer.MAX_VALUE ? 0 : minCount;
    return minCount;
  }

  /**
   * this method returns the list of events matching/same as sequence of config list
   */
  public final List<Event> getOrderedEvents(List<Event> userEventOfApp, List<Event> configEvents) {
    // pointer is the index of the config event expected next; configEvents must not be empty or
    // get(0) throws.
    int pointer = 0;
    List<Event> orderedEvent = new ArrayList<>();
    List<Event> tempOrdered = new ArrayList<>();
    for (Event event : userEventOfApp) {
      if (event.equals(configEvents.get(pointer))) {
        tempOrdered.add(event);
        // A full sequence was matched: keep it and start looking for the next one.
        if (++pointer == configEvents.size()) {
          orderedEvent.addAll(tempOrdered);
          tempOrdered.clear();
          pointer = 0;
        }
      } else if (event.equals(configEvents.get(0))) {
        // An interrupted run is dropped and a new one starts with this event.
        tempOrdered.clear();
        tempOrdered.add(event);
        pointer = 1;
      } else {
        tempOrdered.clear();
        pointer = 0;
      }
    }
    return orderedEvent;
  }

  /**
   * Always reports 0, whatever the list holds.
   */
  public final void checkForTotalEventsCount(List<Event> eventsFromDB, AtomConsumer<Integer> atomConsumer) {
    if (atomConsumer != null) {
      atomConsumer.accept(0);

    }


  }

  public final List<String> extractEventNames(List<Event> events) {
    List<String> eventNames = new ArrayList<>();
    for (Event event : events) {
      eventNames.add(event.name());
    }
    return eventNames;
  }

  public final List<String> extractEventValues(List<Event> events) {
    List<String> eventValues = new ArrayList<>();
    for (Event event : events) {
      // Null values are skipped, so the result can be shorter than the input.
      if (event.value() != null) {
        eventValues.add(String.valueOf(event.value()));
      }
    }
    return eventValues;
  }


  @AutoValue.Builder
  public abstract static class Builder {

    @NonNull
    public abstract Builder setTotalCount(int totalCount);

    @NonNull
    public abstract Builder setMatchCount(int matchCount);

    @NonNull
    public abstract Builder setOrdered(int ordered);

    @NonNull
    public abstract Builder setLookupRangeMs(int lookupRangeMs);

    @NonNull
    public abstract Builder setEvents(@NonNull List<Event> ruleEvents);

    @NonNull
    public abstract CustomMatcher build();

  }

}
