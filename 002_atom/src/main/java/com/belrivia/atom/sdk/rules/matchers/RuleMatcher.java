package com.belrivia.atom.sdk.rules.matchers;

/**
 * Helper interface for our matching rules
 */
public interface RuleMatcher {
    /**
     * Returns whether value satisfies the rule.
     */
    public boolean matches(Object value);
}
