package com.belrivia.atom.sdk.rules.matchers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * One configured device signal: its weight in the cohort score, an optional IntRuleMatcher rule on
 * the current reading, and the value it scores when the rule holds.
 */
@AutoValue
@AutoValue.CopyAnnotations
public abstract class SignalMatcher {

    @NonNull
    public static Builder builder() {
        return new AutoValue_SignalMatcher.Builder();
    }

    /**
     * The weight counts toward the total whether or not the rule holds.
     */
    public abstract int weight();

    /**
     * Null means the rule always holds, and the signal scores its value.
     */
    @Nullable
    public abstract String rule();

    /**
     * Scored only when the rule holds, else 0. Signals reads an absent JSON key as 0.
     */
    public abstract int value();

    @AutoValue.Builder
    public abstract static class Builder {

        @NonNull
        public abstract Builder setWeight(int weight);

        @NonNull
        public abstract Builder setRule(@Nullable String rule);

        @NonNull
        public abstract Builder setValue(int value);

        @NonNull
        public abstract SignalMatcher build();
    }
}
