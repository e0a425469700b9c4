/*
 * Parses a comma-separated numeric rule, an optional logical operator followed by
 * operator-prefixed numbers, and tests Integer or Double values against it. The constructor turns
 * each number token into an IntContainer whose comparison operator comes from the token's first
 * character. matches then compares the value with every entry and combines the results under the
 * logical operator.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.belrivia.atom.sdk.AtomException;

import java.util.ArrayList;
import java.util.List;

public class IntRuleMatcher implements RuleMatcher {

    private final String raw;
    /**
     * Null when the rule has a single token; otherwise set from the first token.
     */
    private LogicalOperator operator;
    private final List<IntContainer> values = new ArrayList<>();

    public IntRuleMatcher(String raw) throws AtomException {
        // raw must be non-null; the whole string is trimmed before the split, and each token is
        // trimmed again.
        this.raw = raw.trim();
        String[] arr = this.raw.split(",");

        // A lone token is one comparison with no logical operator. With two or more tokens the
        // first must be a logical operator, so two tokens give one comparison under that operator.
        if (arr.length == 1) {
            values.add(constructContainer(arr[0]));
            return;
        }

        for (int i = 0; i < arr.length; i++) {
            String value = arr[i].trim();
            //possible operator?
            if (i == 0) {
                operator = LogicalOperator.fromString(value);
                if (operator == null) {
                    throw new AtomException("invalid operator '" + value + "' for int rule");
                }
            } else { // not operator, that is a value
                values.add(constructContainer(value));
            }
        }
    }

    public String raw() {
        return raw;
    }

    @Override
    public boolean matches(Object value) {
        // With no logical operator, returnVal stays null and the single entry's result is
        // returned. Under AND any failing entry fixes the answer at false, and under OR the first
        // passing entry fixes it at true. Otherwise the last entry's result stands, which is true
        // for an all-pass AND and false for an all-fail OR. E.g. 7 against GREATER 5 and SMALLER 3
        // gives false under AND and true under OR.
        boolean result = true;
        double doubleValue = getDoubleValue(value);
        Boolean returnVal = null;

        for (IntContainer container : values) {
            result = false;
            switch (container.op) {
                case SMALLER:
                    result = doubleValue < container.value;
                    break;
                case EQUALS:
                    result = doubleValue == container.value;

                    break;
                case GREATER:
                    result = doubleValue > container.value;
                    break;
            }
            if (!result && LogicalOperator.AND == operator) {
                returnVal = false;
            }
            if (result && LogicalOperator.OR == operator && returnVal == null) {
                returnVal = true;
            }
        }

        return returnVal != null ? returnVal : result;
    }

    /**
     * Only Integer and Double are accepted; any other type, null included, throws
     * IllegalArgumentException rather than AtomException.
     */
    private double getDoubleValue(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        } else if (value instanceof Double) {
            return ((Double) value).doubleValue();
        } else {
            throw new IllegalArgumentException("Unsupported value type");
        }
    }

    private IntContainer constructContainer(String value) throws AtomException {
        value = value.trim();
        // A token needs at least a sign character and one more character; shorter tokens are
        // rejected.
        if (value.length() < 2) {
            throw new AtomException("the given raw string '" + value + "' is not valid for int rule");
        }

        String operatorSign = String.valueOf(value.charAt(0));
        // fetch the comparison operator
        ComparisonOperator comparisonOperator = ComparisonOperator.fromString(operatorSign);
        if (comparisonOperator == null) {
            throw new AtomException("the given raw string '" + value + "' does not contain valid comparison operator");
        }

        // fetch the integer number and instantiate the container
        value = value.substring(1).trim();

        // Remove any trailing "%" if present
        if (value.endsWith("%")) {
            // A trailing percent sign is dropped, so a token ending in % compares as its plain
            // number.
            value = value.substring(0, value.length() - 1).trim();
        }

        try {
            double number = Double.parseDouble(value);
            return new IntContainer(number, comparisonOperator);
        } catch (NumberFormatException e) {
            throw new AtomException("the given raw string '" + value + "' does not contain valid integer");
        }
    }


    /**
     * Inside this class the name IntContainer resolves to this nested type, not to the
     * package-level class of the same name.
     */
    private static class IntContainer {
        final double value;
        final ComparisonOperator op;

        IntContainer(double value, ComparisonOperator op) {
            this.value = value;
            this.op = op;
        }
    }
}
