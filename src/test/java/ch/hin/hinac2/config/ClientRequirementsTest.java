/*
 * Tests ClientRequirements built from a JSON document in a stream plus a language code. The
 * template is formatted with the enabled flag, and an inline OSVersionProvider stub supplies the
 * OS version and the terminal-server flag that checkRequiredOSVersion reads.
 */
package ch.hin.hinac2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.system.OSVersionProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ClientRequirementsTest {

    /**
     * The one %s slot takes the enabled flag. Both platforms require at least 21, terminal servers
     * are not supported, and only German and French messages exist.
     */
    private static final String REQUIREMENTS = "{\"enabled\": %s, \"minimumOSVersion\": {\"macos\": 21, \"windows\": 21},"
            + " \"terminalServerSupported\": false,"
            + " \"unsupportedMessage\": {\"de\": \"Nicht unterstützt\", \"fr\": \"Non supporté\"}}";

    private static ClientRequirements requirements(boolean enabled, String language) throws IOException {
        String json = String.format(REQUIREMENTS, enabled);
        return new ClientRequirements(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), language);
    }

    /**
     * Stub that reports a fixed version and a fixed terminal-server answer; an empty Optional
     * gives no version at all.
     */
    private static OSVersionProvider os(Optional<Long> version, boolean terminalServer) {
        return new OSVersionProvider() {
            @Override
            public Optional<Long> getOSVersion() {
                return version;
            }

            @Override
            public boolean isWindowsTerminalServer() {
                return terminalServer;
            }
        };
    }

    @Test
    void checksTheMinimumVersionAndTheTerminalServerRule() throws IOException {
        ClientRequirements requirements = requirements(true, "fr");
        assertTrue(requirements.isEnabled());
        assertTrue(requirements.checkRequiredOSVersion(os(Optional.of(23L), false)));
        // 21 equals the minimum and passes, and 20 is below it and fails. 23 fails once the
        // terminal-server flag is set, because the JSON has terminalServerSupported false.
        assertTrue(requirements.checkRequiredOSVersion(os(Optional.of(21L), false)));
        assertFalse(requirements.checkRequiredOSVersion(os(Optional.of(20L), false)));
        assertFalse(requirements.checkRequiredOSVersion(os(Optional.of(23L), true)));
        // With no version to compare, the check passes.
        assertTrue(requirements.checkRequiredOSVersion(os(Optional.empty(), false)));
        assertEquals("Non supporté", requirements.getUnsupportedMessage());
    }

    @Test
    void disabledRequirementsAndMessageFallBackToGerman() throws IOException {
        // The JSON has no message for "it", so getUnsupportedMessage falls back to the German
        // text. A top-level array instead of an object is refused with IllegalArgumentException.
        ClientRequirements requirements = requirements(false, "it");
        assertFalse(requirements.isEnabled());
        assertEquals("Nicht unterstützt", requirements.getUnsupportedMessage());
        assertThrows(IllegalArgumentException.class,
                () -> new ClientRequirements(new ByteArrayInputStream("[1]".getBytes(StandardCharsets.UTF_8)), "de"));
    }
}
