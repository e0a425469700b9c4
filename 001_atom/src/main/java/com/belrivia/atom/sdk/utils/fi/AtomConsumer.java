package com.belrivia.atom.sdk.utils.fi;

/** A callback that takes one value; the SDK's answers are handed on through it. */
@FunctionalInterface
public interface AtomConsumer<T> {
    /**
     * Called once for each value handed on.
     */
    void accept(T t);
}
