package com.belrivia.atom.sdk.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belrivia.atom.sdk.AtomException;
import com.belrivia.atom.sdk.rules.matchers.IntRuleMatcher;
import com.belrivia.atom.sdk.rules.matchers.LogicalOperator;
import com.belrivia.atom.sdk.rules.matchers.StringRuleMatcher;

import org.junit.Test;

/** The rule texts of cohorts: int rules, string rules and their logical operators. */
public class RuleParsersTest {

    @Test
    public void intRulesCombineConditionsWithTheirOperator() throws Exception {
        assertEquals(LogicalOperator.AND, LogicalOperator.fromString("AND"));
        assertNull(LogicalOperator.fromString("XOR"));
        assertNull(LogicalOperator.fromString(null));

        IntRuleMatcher between = new IntRuleMatcher("AND,>5,<10");
        assertTrue(between.matches(7));
        assertFalse(between.matches(10));
        IntRuleMatcher outside = new IntRuleMatcher("OR,<3,>10");
        assertTrue(outside.matches(2.5));
        assertFalse(outside.matches(5));
        assertTrue(new IntRuleMatcher("=50%").matches(50));
        assertThrows(AtomException.class, () -> new IntRuleMatcher("XOR,>5,<10"));
        assertThrows(AtomException.class, () -> new IntRuleMatcher("5"));
    }

    @Test
    public void stringRulesMatchTheWholeValueIgnoringCase() {
        // a model holds a comma and DeviceInfo lower-cases locale and time zone
        assertTrue(new StringRuleMatcher("abc3,1").matches("ABC3,1"));
        assertFalse(new StringRuleMatcher("abc3,1").matches("abc3,10"));
        assertTrue(new StringRuleMatcher("Europe/.*").matches("europe/paris"));
        assertTrue(new StringRuleMatcher("en_us|en_gb").matches("en_gb"));
        assertFalse(new StringRuleMatcher("!en_us").matches("en_us"));
        assertTrue(new StringRuleMatcher("!en_us").matches("fr_fr"));
        // not a regular expression: compared as text
        assertTrue(new StringRuleMatcher("abc(3").matches("ABC(3"));
        assertFalse(new StringRuleMatcher("abc3,1").matches((String) null));
    }
}
