/*
 * Holds the five values of a CustomMatcher (totalCount, matchCount, ordered, lookupRangeMs and an
 * event list) as final fields with value equality. Its Builder refuses to build until every value
 * is set. Equality and hashing cover all five fields, so matchers with equal counts and equal
 * event lists behave as the same map key.
 */
package com.belrivia.atom.sdk.rules.matchers;

import androidx.annotation.NonNull;

import com.belrivia.atom.sdk.models.config.Event;

import java.util.List;

public final class AutoValue_CustomMatcher extends CustomMatcher {

  public final int totalCount;

  public final int matchCount;

  public final int ordered;

  public final int lookupRangeMs;

  /**
   * Never null when built through the Builder, since setEvents rejects null and build requires it.
   */
  public final List<Event> events;

  public AutoValue_CustomMatcher(
      int totalCount,
      int matchCount,
      int ordered,
      int lookupRangeMs,
      List<Event> events) {
    this.totalCount = totalCount;
    this.matchCount = matchCount;
    this.ordered = ordered;
    this.lookupRangeMs = lookupRangeMs;
    this.events = events;
  }

  @Override
  public int totalCount() {
    return totalCount;
  }

  @Override
  public int matchCount() {
    return matchCount;
  }

  @Override
  public int ordered() {
    return ordered;
  }

  @Override
  public int lookupRangeMs() {
    return lookupRangeMs;
  }

  @NonNull
  @Override
  public List<Event> events() {
    return events;
  }

  @Override
  public String toString() {
    return "CustomMatcher{"
        + "totalCount=" + totalCount + ", "
        + "matchCount=" + matchCount + ", "
        + "ordered=" + ordered + ", "
        + "lookupRangeMs=" + lookupRangeMs + ", "
        + "events=" + events
        + "}";
  }

  /**
   * Accepts any CustomMatcher and compares through its accessors, not only instances of this
   * class.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CustomMatcher) {
      CustomMatcher that = (CustomMatcher) o;
      return this.totalCount == that.totalCount()
          && this.matchCount == that.matchCount()
          && this.ordered == that.ordered()
          && this.lookupRangeMs == that.lookupRangeMs()
          && this.events.equals(that.events());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in its value; e.g.
    // totalCount 2 turns the first product 1000003 into 1000001.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= totalCount;
    h$ *= 1000003;
    h$ ^= matchCount;
    h$ *= 1000003;
    h$ ^= ordered;
    h$ *= 1000003;
    h$ ^= lookupRangeMs;
    h$ *= 1000003;
    h$ ^= events.hashCode();
    return h$;
  }

  public static final class Builder extends CustomMatcher.Builder {
    public int totalCount;
    public int matchCount;
    public int ordered;
    public int lookupRangeMs;
    public List<Event> events;
    /**
     * One bit per int property: totalCount 1, matchCount 2, ordered 4, lookupRangeMs 8, so all
     * four set gives 15; an int's default 0 can't show whether it was set, whereas events is
     * checked for null.
     */
    public byte set$0;
    @Override
    public CustomMatcher.Builder setTotalCount(int totalCount) {
      this.totalCount = totalCount;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public CustomMatcher.Builder setMatchCount(int matchCount) {
      this.matchCount = matchCount;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public CustomMatcher.Builder setOrdered(int ordered) {
      this.ordered = ordered;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public CustomMatcher.Builder setLookupRangeMs(int lookupRangeMs) {
      this.lookupRangeMs = lookupRangeMs;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public CustomMatcher.Builder setEvents(List<Event> events) {
      if (events == null) {
        throw new NullPointerException("Null events");
      }
      this.events = events;
      return this;
    }
    @Override
    public CustomMatcher build() {
      // E.g. setting only totalCount and ordered leaves set$0 at 5, so the message lists
      // matchCount and lookupRangeMs, plus events if it was never set.
      if (set$0 != 15
          || this.events == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" totalCount");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" matchCount");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" ordered");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" lookupRangeMs");
        }
        if (this.events == null) {
          missing.append(" events");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CustomMatcher(
          this.totalCount,
          this.matchCount,
          this.ordered,
          this.lookupRangeMs,
          this.events);
    }
  }

}
