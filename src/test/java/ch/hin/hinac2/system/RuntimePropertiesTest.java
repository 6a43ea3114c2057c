/*
 * Tests that RuntimePropertiesImpl keeps its values in a folder, so that a new instance on the
 * same folder reads back what an earlier one wrote. It also checks that values it cannot parse
 * read as defaults instead of failing.
 */
package ch.hin.hinac2.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.utils.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimePropertiesTest {

    @TempDir
    Path dir;

    @Test
    void valuesAreKeptAcrossInstances() {
        RuntimePropertiesImpl first = new RuntimePropertiesImpl(dir.toFile(), false);
        first.setLastUpdateCheckDate(1234L);
        first.setBruteForceCheckerState(new Pair<>(new ArrayList<>(List.of(10L, 20L)), 99L));
        // A null right side must come back as null, not as zero or another default.
        first.setProtocolHandlerRateLimiterState(new Pair<>(new ArrayList<>(List.of(5L)), null));
        first.incrementNumberOfPostponedPasswordChanges("alice");
        // Two increments for the same user read back as 2 from a different instance, so each
        // increment is stored.
        first.incrementNumberOfPostponedPasswordChanges("alice");

        RuntimePropertiesImpl second = new RuntimePropertiesImpl(dir.toFile(), false);
        assertEquals(1234L, second.getLastUpdateCheckDate());
        assertEquals(List.of(10L, 20L), second.getBruteForceCheckerState().getLeft());
        assertEquals(99L, second.getBruteForceCheckerState().getRight());
        assertEquals(List.of(5L), second.getProtocolHandlerRateLimiterState().getLeft());
        assertNull(second.getProtocolHandlerRateLimiterState().getRight());
        assertEquals(2, second.getNumberOfPostponedPasswordChanges("alice"));
        second.resetPostponedPasswordChanges("alice");
        // The reset is stored at once: a third instance already reads 0 for the user.
        assertEquals(0, new RuntimePropertiesImpl(dir.toFile(), false).getNumberOfPostponedPasswordChanges("alice"));
    }

    @Test
    void malformedValuesReadAsDefaults() throws Exception {
        // With lastUpdateCheckDate=x the date reads as 0. The brute-force state's list reads as
        // empty, although the file's loginHistory starts with the valid number 1 before the bad
        // entry y.
        Files.writeString(dir.resolve("runtime.properties"), "lastUpdateCheckDate=x\nloginHistory=1,y\n");
        RuntimePropertiesImpl properties = new RuntimePropertiesImpl(dir.toFile(), false);
        assertEquals(0, properties.getLastUpdateCheckDate());
        assertTrue(properties.getBruteForceCheckerState().getLeft().isEmpty());
    }
}
