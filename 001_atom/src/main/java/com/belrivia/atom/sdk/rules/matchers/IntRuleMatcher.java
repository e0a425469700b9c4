/*
 * Parses a comma-separated rule such as "<op>,>5,<10" into an optional logical operator and a list
 * of comparison containers, then tests a number against them. A single item produces one container
 * and no operator. With several items the first must name a logical operator, and the rest become
 * containers. Containers whose number fails to parse are logged and dropped; a bad operator or an
 * item shorter than two characters throws AtomException.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.belrivia.atom.sdk.AtomException;
import com.belrivia.atom.sdk.AtomLogger;

import java.util.ArrayList;
import java.util.List;

public class IntRuleMatcher implements RuleMatcher {

    public final String raw;

    public LogicalOperator operator;

    public final List<IntContainer> values = new ArrayList<>();

    public IntRuleMatcher(final String raw) throws AtomException {
        this.raw = raw.trim();
        final String[] items = this.raw.split(",");
        // With one item, operator stays null and matches returns that container's result.
        if (items.length == 1) {
            if (constructContainer(items[0]) != null) {
                values.add(constructContainer(items[0]));
            }
        } else {

            for (int i = 0; i < items.length; i++) {
                final String item = items[i].trim();
                if (i == 0) {
                    LogicalOperator op = LogicalOperator.fromString(item);
                    if (op != null) {
                        operator = op;
                    } else {
                        // An unrecognised first item aborts construction, so no partially built
                        // matcher is returned.
                        throw new AtomException("invalid operator '" + item + "' for int rule");
                    }
                } else {
                    final IntContainer container = constructContainer(item);
                    if (container != null) {
                        values.add(container);
                    }
                }
            }
        }
    }

    public String raw() {
        return raw;
    }

    @Override
    public boolean matches(final Object object) {
        // With no containers, the result is true. Under AND, any failing container forces false;
        // otherwise the last comparison decides. Under OR, the first success forces true;
        // otherwise the last comparison, which is false, is returned. For example, OR with ">5"
        // and "<3" on 4 gives false, and AND with ">5" and "<10" on 7 gives true.
        boolean match = true;
        Boolean totalMatch = null;

        // Only Integer and Double are accepted; a Long or a String makes getDoubleValue throw
        // IllegalArgumentException.
        final double value = getDoubleValue(object);

        for (IntContainer container : values) {
            switch (container.op) {
                case SMALLER:
                    match = value < container.value;
                    break;

                case EQUALS:
                    match = value == container.value;
                    break;

                case GREATER:
                    match = value > container.value;
                    break;

                default:
                    throw new IllegalStateException("Unexpected value: " + container.op);
            }
            if (!match && LogicalOperator.AND == operator) {
                totalMatch = false;
            }
            if (match && LogicalOperator.OR == operator && totalMatch == null) {
                totalMatch = true;
            }
        }

        return totalMatch != null ? totalMatch : match;
    }

    public final double getDoubleValue(Object object) {
        if (object instanceof Integer) {
            return ((Integer) object).doubleValue();
        } else if (object instanceof Double) {
            return (Double) object;
        }
        throw new IllegalArgumentException("Unsupported value type");
    }

    public final IntContainer constructContainer(final String r) throws AtomException {
        String raw = r.trim();
        // Needs at least an operator character and one more character.
        if (raw.length() < 2) {
            throw new AtomException("the given raw string '" + raw + "' is not valid for int rule");
        }
        // Only the first character is read as the operator. ">=5" becomes GREATER with the rest
        // "=5", which fails to parse and yields null.
        ComparisonOperator operator = ComparisonOperator.fromString(String.valueOf(raw.charAt(0)));

        if (operator == null) {
            throw new AtomException("the given raw string '" + raw + "' does not contain valid comparison operator");
        }

        raw = raw.substring(1).trim();
        // A trailing percent sign is removed, so ">50%" compares against 50.
        if (raw.endsWith("%")) {
            raw = raw.substring(0, raw.length() - 1).trim();
        }
        try{
            double value = Double.parseDouble(raw);
            return new IntContainer(value, operator);
        } catch (NumberFormatException e) {
            AtomLogger.errorLog(IntRuleMatcher.class.getSimpleName(), "The given raw string '" + raw + "' does not contain valid integer");
            // Returns null instead of throwing, and the constructor skips null containers.
            return null;
        }
    }

    public static class IntContainer {

        public final double value;

        public final ComparisonOperator op;

        public IntContainer(double value, ComparisonOperator op) {
            this.value = value;
            this.op = op;
        }
    }
}
