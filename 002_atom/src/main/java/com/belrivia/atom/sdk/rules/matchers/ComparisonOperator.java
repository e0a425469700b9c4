/*
 * Maps the symbols <, = and > to comparison constants.
 */
package com.belrivia.atom.sdk.rules.matchers;

public enum ComparisonOperator {
    SMALLER("<"),
    EQUALS("="),
    GREATER(">");

    private final String value;

    ComparisonOperator(final String value) {
        this.value = value;
    }

    public static ComparisonOperator fromString(String value) {
        for(ComparisonOperator comparisonOperator : ComparisonOperator.values()) {
            if(comparisonOperator.value.equals(value))
                return comparisonOperator;
        }
        // Any other string, including null or >=, gives null, so callers must check.
        return null;
    }
}
