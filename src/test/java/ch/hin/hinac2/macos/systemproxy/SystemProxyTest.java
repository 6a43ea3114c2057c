/*
 * Tests MacProxySettingsManager against a state file named by the PROXYSETTINGS_STATE environment
 * variable, which each test writes before calling the manager and reads afterwards to see what the
 * manager set. Enabling must point HTTP proxying at the given host and port and turn off the
 * auto-config flag. Disabling with the returned map must put back the earlier values, unless they
 * were changed in between. Enabling is refused while auto discovery is on.
 */
package ch.hin.hinac2.macos.systemproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.systemproxy.SystemProxyException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Through the stand-in proxysettings tool (stubs/mac), whose state file the tests set.
 */
class SystemProxyTest {

    /**
     * If PROXYSETTINGS_STATE is unset, Paths.get(null) throws, and no test in this class can run.
     */
    private final Path state = Paths.get(System.getenv("PROXYSETTINGS_STATE"));
    private final MacProxySettingsManager manager = new MacProxySettingsManager("unused");

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(state.getParent());
        // The parent folder is created first so that the later writes succeed, and deleting the
        // file gives each test an empty starting state.
        Files.deleteIfExists(state);
    }

    @Test
    void enablingPointsTheSystemAtTheLocalProxyAndDisablingRestoresIt() throws Exception {
        Files.writeString(state, "HTTPEnable=1\nHTTPProxy=corp.example\nHTTPPort=3128\nProxyAutoConfigEnable=1\n");

        Map<String, String> saved = manager.enableSystemProxy("localhost", 5016);
        String enabled = Files.readString(state);
        assertTrue(enabled.contains("HTTPEnable=1") && enabled.contains("HTTPProxy=localhost")
                && enabled.contains("HTTPPort=5016") && enabled.contains("ProxyAutoConfigEnable=0"), enabled);
        // The saved map also names the network service that was changed, here Wi-Fi.
        assertEquals("Wi-Fi", saved.get("serviceName"));

        manager.disableSystemProxy(saved);
        String restored = Files.readString(state);
        assertTrue(restored.contains("HTTPProxy=corp.example") && restored.contains("HTTPPort=3128")
                && restored.contains("ProxyAutoConfigEnable=1"), restored);
    }

    @Test
    void autoDiscoveryIsNotOverriddenAndChangedSettingsAreKept() throws Exception {
        Files.writeString(state, "ProxyAutoDiscoveryEnable=1\n");
        // With auto discovery on, enabling fails with SystemProxyException instead of overriding
        // it.
        assertThrows(SystemProxyException.class, () -> manager.enableSystemProxy("localhost", 5016));

        Files.writeString(state, "HTTPEnable=0\n");
        Map<String, String> saved = manager.enableSystemProxy("localhost", 5016);
        // This changes the proxy while the local one is active, so disabling must leave
        // other.example in place instead of restoring the saved values.
        Files.writeString(state, "HTTPEnable=1\nHTTPProxy=other.example\nHTTPPort=8080\n");
        manager.disableSystemProxy(saved);
        assertTrue(Files.readString(state).contains("HTTPProxy=other.example"));
    }
}
