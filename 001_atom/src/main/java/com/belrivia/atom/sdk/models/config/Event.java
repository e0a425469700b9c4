package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A custom-cohort event: a name and an optional value. Equal by name and value, since matchers use
 * it as a map key.
 */
public class Event {

    private final String name;
    @Nullable
    private final Object value;

    /**
     * Package-private. Code outside this package goes through the builder.
     */
    Event(String name, @Nullable Object value) {
        this.name = name;
        this.value = value;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public String name() {
        return name;
    }

    @Nullable
    public Object value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;
        Event other = (Event) o;
        // Values compare with equals, so Integer 1 and Double 1.0 are unequal, and a value parsed
        // as 1 gives a different event from one parsed as 1.0.
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Matches equals, and a null name or value is allowed.
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return "Event{name=" + name + ", value=" + value + "}";
    }

    public static class Builder {
        private String name;
        @Nullable
        private Object value;

        @NonNull
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public Builder setValue(@Nullable Object value) {
            this.value = value;
            return this;
        }

        @NonNull
        public Event build() {
            // No check is made here, so a builder without setName yields an event with a null
            // name.
            return new Event(name, value);
        }
    }
}
