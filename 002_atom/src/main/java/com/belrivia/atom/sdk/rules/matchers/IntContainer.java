/*
 * Immutable pair of a numeric threshold and the comparison operator applied against it.
 */
package com.belrivia.atom.sdk.rules.matchers;

public class IntContainer {
    public final double value;
    public final ComparisonOperator op;

    public IntContainer(double value, ComparisonOperator op) {
        this.value = value;
        this.op = op;
    }
}
