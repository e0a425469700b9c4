/*
 * Holds a signal matcher's weight, an optional rule string and a value. The rule may be null:
 * equals treats two null rules as equal, and hashCode mixes a null rule in as 0. The nested
 * Builder tracks the two required ints with bits 1 and 2 of set$0. build() succeeds only when both
 * bits are set, and it never requires the rule.
 */
package com.belrivia.atom.sdk.rules.matchers;

import androidx.annotation.Nullable;

public final class AutoValue_SignalMatcher extends SignalMatcher {

  public final int weight;

  @Nullable
  public final String rule;

  public final int value;

  public AutoValue_SignalMatcher(
      int weight,
      @Nullable String rule,
      int value) {
    this.weight = weight;
    this.rule = rule;
    this.value = value;
  }

  @Override
  public int weight() {
    return weight;
  }

  @Nullable
  @Override
  public String rule() {
    return rule;
  }

  @Override
  public int value() {
    return value;
  }

  @Override
  public String toString() {
    return "SignalMatcher{"
        + "weight=" + weight + ", "
        + "rule=" + rule + ", "
        + "value=" + value
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SignalMatcher) {
      SignalMatcher that = (SignalMatcher) o;
      // Compares the rule null-safely, so a null rule equals only another null rule.
      return this.weight == that.weight()
          && (this.rule == null ? that.rule() == null : this.rule.equals(that.rule()))
          && this.value == that.value();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= weight;
    h$ *= 1000003;
    h$ ^= (rule == null) ? 0 : rule.hashCode();
    h$ *= 1000003;
    h$ ^= value;
    return h$;
  }

  public static final class Builder extends SignalMatcher.Builder {
    public int weight;
    public String rule;
    public int value;
    /**
     * Bit 1 marks weight and bit 2 marks value, because an unset int is indistinguishable from 0.
     */
    public byte set$0;
    @Override
    public SignalMatcher.Builder setWeight(int weight) {
      this.weight = weight;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public SignalMatcher.Builder setRule(@Nullable String rule) {
      this.rule = rule;
      return this;
    }
    @Override
    public SignalMatcher.Builder setValue(int value) {
      this.value = value;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public SignalMatcher build() {
      // 3 means both bits are set. If only setWeight was called, set$0 is 1 and the exception
      // reads "Missing required properties: value".
      if (set$0 != 3) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" weight");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" value");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SignalMatcher(
          this.weight,
          this.rule,
          this.value);
    }
  }

}
