/*
 * Maps the single-character symbols "<", "=" and ">" to comparison operators. fromString matches
 * the whole string exactly and returns null for any other input.
 */
package com.belrivia.atom.sdk.rules.matchers;

public enum ComparisonOperator {

    SMALLER("<"),
    EQUALS("="),
    GREATER(">");

    public final String value;

    ComparisonOperator(String value) {
        this.value = value;
    }

    public static ComparisonOperator fromString(String op) {
        for (ComparisonOperator operator : values()) {
            if (operator.value.equals(op)) {
                return operator;
            }
        }
        return null;
    }
}
