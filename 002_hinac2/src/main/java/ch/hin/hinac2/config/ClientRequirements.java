package ch.hin.hinac2.config;

import ch.hin.hinac2.system.OSVersionProvider;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.OSHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * The operating system requirements published for the client, for example:
 * <pre>
 * {"enabled": true,
 *  "minimumOSVersion": {"macos": 21, "windows": 17763},
 *  "terminalServerSupported": false,
 *  "unsupportedMessage": {"de": "...", "fr": "...", "it": "..."}}
 * </pre>
 * The macOS version is the Darwin major version, the Windows version the build number.
 */
public class ClientRequirements {

    private final JsonNode requirements;
    private final String language;

    public ClientRequirements(InputStream json, String language) throws IOException {
        // Empty input or a top-level array or scalar is rejected here, so the getters can use
        // path() without null checks.
        this.requirements = new ObjectMapper().readTree(json);
        if (requirements == null || !requirements.isObject()) {
            throw new IllegalArgumentException("Client requirements are not a JSON object");
        }
        this.language = language;
    }

    public boolean isEnabled() {
        // A missing "enabled" field counts as false.
        return requirements.path("enabled").asBoolean(false);
    }

    /**
     * An OS whose version cannot be read, or that has no published minimum, is accepted.
     */
    public boolean checkRequiredOSVersion(OSVersionProvider osVersionProvider) {
        // Terminal servers are refused only when "terminalServerSupported" is present and false; a
        // missing field allows them.
        if (osVersionProvider.isWindowsTerminalServer() && !requirements.path("terminalServerSupported").asBoolean(true)) {
            return false;
        }
        // Any OS other than macOS reads the "windows" minimum.
        final JsonNode minimum = requirements.path("minimumOSVersion").path(OSHelper.isMac() ? "macos" : "windows");
        final Optional<Long> osVersion = osVersionProvider.getOSVersion();
        // Only a numeric minimum is enforced. A missing one accepts the OS.
        if (!minimum.canConvertToLong() || osVersion.isEmpty()) {
            return true;
        }
        // For example, build 19045 against a minimum of 17763 passes. An equal version passes too.
        return osVersion.get() >= minimum.asLong();
    }

    public String getUnsupportedMessage() {
        final JsonNode messages = requirements.path("unsupportedMessage");
        // Falls back to the Constants.LANG_DE text, then to an empty string, when the language has
        // no message.
        return messages.path(language).asText(messages.path(Constants.LANG_DE).asText(""));
    }
}
