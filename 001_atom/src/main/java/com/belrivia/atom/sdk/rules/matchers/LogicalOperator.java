package com.belrivia.atom.sdk.rules.matchers;

/**
 * Joins the conditions of a rule ("AND,>5,<10") or the range matchers of a history rule.
 */
public enum LogicalOperator {
    AND,
    OR;

    /**
     * Matches the exact name only; anything else, including null, returns null, so callers must
     * check.
     */
    public static LogicalOperator fromString(String op) {
        for (LogicalOperator operator : values()) {
            // The match is case-sensitive and exact: "and" or " AND" give null.
            if (operator.name().equals(op)) {
                return operator;
            }
        }
        return null;
    }
}
