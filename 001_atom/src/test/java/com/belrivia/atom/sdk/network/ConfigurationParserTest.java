package com.belrivia.atom.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrivia.atom.sdk.models.config.Configuration;
import com.belrivia.atom.sdk.models.config.ConfigurationParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parser's rules: defaults for absent keys, bad cohorts dropped, bad input null. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationParserTest {

    @Test
    public void absentKeysGetDefaults() {
        // An empty object is valid and yields defaults rather than null.
        Configuration config = ConfigurationParser.parse("{}");

        assertTrue(config.cohorts().isEmpty());
        assertTrue(config.featureVectors().isEmpty());
        assertTrue(config.flush().isEmpty());
        // Absent text fields become "", not null.
        assertEquals("", config.jsTasks());
        assertFalse(config.shouldStart());
        assertFalse(config.archiveLocalDB().shouldArchive());
        assertEquals(0.0, config.archiveLocalDB().samplingRate(), 0);
        assertEquals("", config.archiveLocalDB().uploadFrequency().days());
        assertEquals("", config.archiveSeparateTables().uploadFrequency().startupCount());
        assertTrue(config.archiveSeparateTables().tableNamesToExport().isEmpty());
    }

    @Test
    public void badCohortsAreDropped() {
        // Only ids 1 and 6 survive. The rest lack an id, are not objects, or carry incomplete
        // ml_model, custom or appsBasedClassification sections.
        Configuration config = ConfigurationParser.parse("{\"cohorts\":["
                + "{\"id\":1,\"history\":{}},"
                + "{\"name\":\"no id\"},"
                + "\"not an object\","
                + "{\"id\":3,\"ml_model\":{\"name\":\"m\",\"version\":\"1\"}},"
                + "{\"id\":4,\"custom\":{\"total_count\":1,\"events\":[]}},"
                + "{\"id\":5,\"appsBasedClassification\":{}},"
                + "{\"id\":6,\"timezone\":\"Europe/.*\",\"appClassification\":[2,3]}]}");

        assertEquals(2, config.cohorts().size());
        // Kept cohorts stay in input order.
        assertEquals(1, config.cohorts().get(0).id());
        assertEquals(6, config.cohorts().get(1).id());
        assertEquals(2, config.cohorts().get(1).appClassification().length);
    }

    @Test
    public void badInputGivesNull() {
        assertNull(ConfigurationParser.parse("not json"));
        // Valid JSON that is not an object is rejected too.
        assertNull(ConfigurationParser.parse("[]"));
        assertNull(ConfigurationParser.parse(""));
    }
}
