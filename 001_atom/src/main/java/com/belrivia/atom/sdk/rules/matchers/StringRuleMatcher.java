package com.belrivia.atom.sdk.rules.matchers;

import androidx.annotation.Nullable;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Rule on a device string: the cohort's timezone, model or locale.
 * <p>
 * Format (the rule text is not split on commas, since a model reads like "abc3,1"): an optional
 * leading "!" negates the rule; the rest is a regular expression that must match the whole value,
 * ignoring case, e.g. "europe/.*", "abc3,1", "en_us|en_gb", "!fr_fr". Text that is not a valid
 * regular expression is compared literally. A null rule accepts any value; a null value never
 * matches.
 */
public class StringRuleMatcher implements RuleMatcher {

    public final String raw;

    public final boolean negated;

    @Nullable
    public final Pattern pattern;

    public StringRuleMatcher(@Nullable String rule) {
        // Trimmed before the '!' check, so " !x" also negates; the text after '!' is trimmed
        // again.
        this.raw = rule == null ? null : rule.trim();
        this.negated = raw != null && raw.startsWith("!");
        // A lone "!" leaves an empty pattern, which matches only the empty value, so that rule
        // accepts every non-empty value.
        String expression = negated ? raw.substring(1).trim() : raw;
        Pattern compiled = null;
        if (expression != null) {
            try {
                compiled = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                // Quoting keeps the text literal but still ignores case, e.g. "abc(" matches
                // "ABC(".
                compiled = Pattern.compile(Pattern.quote(expression), Pattern.CASE_INSENSITIVE);
            }
        }
        this.pattern = compiled;
    }

    public boolean matches(@Nullable String value) {
        if (value == null) {
            return false;
        }
        // Comparing with negated flips the result. A null rule skips negation, and a null value
        // fails even a negated rule.
        return pattern == null || pattern.matcher(value).matches() != negated;
    }

    @Override
    public boolean matches(Object value) {
        // Non-strings, including null, never match.
        return value instanceof String && matches((String) value);
    }

    @Override
    public String toString() {
        return "StringRuleMatcher{" + raw + "}";
    }
}
