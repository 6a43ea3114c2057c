/*
 * Tests JSONConfiguration reading and writing client.config in a temporary directory,
 * ConfigMigrator importing settings from an old properties file into that configuration, and
 * CorporateProxySelector deriving proxies from it. Each test builds its own JSONConfiguration, and
 * reading the saved file back through a second instance shows what save wrote. Loading and setters
 * both clamp timeouts into ranges, and unknown or unreadable values fall back to defaults.
 */
package ch.hin.hinac2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.config.migration.ConfigMigrator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    @TempDir
    Path dir;

    @Test
    void firstLaunchWritesDefaultsAndSavedValuesAreReadBack() throws Exception {
        // With no client.config yet, construction reports a first launch and writes the defaults
        // to disk at once, with client API port 5017 and PROD.
        JSONConfiguration first = new JSONConfiguration(dir.toFile());
        assertTrue(first.isFirstLaunch());
        assertTrue(new File(dir.toFile(), "client.config").isFile());
        assertEquals(5017, first.getConfig().getLegacy().getClientApiPort());
        assertEquals(HINEnv.PROD, first.getConfig().getHINEnv());

        first.getConfig().setSessionTimeout(3_600_000);
        first.getConfig().getLegacy().setHttpProxyPort(6016);
        first.getConfig().setCorporateProxyHost("proxy.example");
        first.save();

        Config read = new JSONConfiguration(dir.toFile()).getConfig();
        assertEquals(3_600_000, read.getSessionTimeout());
        assertEquals(6016, read.getLegacy().getHttpProxyPort());
        assertEquals("proxy.example", read.getCorporateProxyHost());
    }

    @Test
    void unknownEnvironmentFallsBackToProdAndOutOfRangeValuesAreClamped() throws Exception {
        // The loaded values are clamped: sessionTimeout 1000 is raised to the 900_000 floor, and
        // the renewal interval is lowered to the 2_592_000_000 ceiling. The unknown environment
        // name becomes PROD.
        Files.writeString(dir.resolve("client.config"),
                "{\"environment\":\"NOWHERE\",\"sessionTimeout\":1000,\"credentialRenewalInterval\":99999999999999,\"legacy\":{}}");
        Config config = new JSONConfiguration(dir.toFile()).getConfig();
        assertEquals(HINEnv.PROD, config.getHINEnv());
        assertEquals(900_000, config.getSessionTimeout());
        assertEquals(2_592_000_000L, config.getCredentialRenewalInterval());

        // Setters clamp as well: 100_000_000 becomes the 43_200_000 ceiling, and 1 becomes the
        // 300_000 floor.
        config.setSessionTimeout(100_000_000);
        assertEquals(43_200_000, config.getSessionTimeout());
        config.setCredentialRenewalInterval(1);
        assertEquals(300_000, config.getCredentialRenewalInterval());
    }

    @Test
    void aFileThatFailsToParseIsKeptWhenTheDefaultsAreSaved() throws Exception {
        // With truncated JSON, loading falls back to the default session timeout of 7_200_000.
        // Save keeps the unparsable text, unchanged, in client.config.unreadable.
        Files.writeString(dir.resolve("client.config"), "{\"sessionTimeout\":");
        JSONConfiguration configuration = new JSONConfiguration(dir.toFile());
        assertEquals(7_200_000, configuration.getConfig().getSessionTimeout());
        configuration.save();
        assertEquals("{\"sessionTimeout\":", Files.readString(dir.resolve("client.config.unreadable")));
    }

    @Test
    void firstLaunchImportsTheOldClientsSettings() throws Exception {
        JSONConfiguration configuration = new JSONConfiguration(dir.resolve("new").toFile());
        Path properties = dir.resolve("hinclient.properties");
        // Two lines are invalid on purpose: port 70000 is beyond the port range and abc is not a
        // number. Those two ports keep their defaults 5018 and 5019, while every valid value is
        // taken.
        Files.writeString(properties, String.join("\n",
                "session.timeout=1800000",
                "hinclient.httpproxy.port=6016",
                "hinclient.clientapi.port=6017",
                "hinclient.smtpproxy.port=70000",
                "hinclient.pop3proxy.port=abc",
                "hinclient.imapproxy.port=6020",
                "corporate.https.proxy.use=true",
                "corporate.https.proxy.host=corp.example",
                "corporate.https.proxy.port=3128"));

        new ConfigMigrator(configuration, properties.toFile()).runMigration();

        Config config = configuration.getConfig();
        assertEquals(1_800_000, config.getSessionTimeout());
        assertEquals(6016, config.getLegacy().getHttpProxyPort());
        assertEquals(6017, config.getLegacy().getClientApiPort());
        assertEquals(5018, config.getLegacy().getSmtpProxyPort());
        assertEquals(5019, config.getLegacy().getPop3ProxyPort());
        assertEquals(6020, config.getLegacy().getImapProxyPort());
        assertEquals("corp.example", config.getCorporateProxyHost());
        assertEquals(3128, config.getCorporateProxyPort());
    }

    @Test
    void corporateProxyIsTakenOnlyWhenTurnedOnAndAMissingFileFails() throws Exception {
        JSONConfiguration configuration = new JSONConfiguration(dir.toFile());
        Path properties = dir.resolve("hinclient.properties");
        // The corporate proxy host and port are ignored while corporate.https.proxy.use is false.
        Files.writeString(properties, "corporate.https.proxy.use=false\ncorporate.https.proxy.host=corp.example\ncorporate.https.proxy.port=3128\n");
        new ConfigMigrator(configuration, properties.toFile()).runMigration();
        assertNull(configuration.getConfig().getCorporateProxyHost());

        // A properties file that does not exist makes runMigration throw ConfigurationException.
        assertThrows(ConfigurationException.class,
                () -> new ConfigMigrator(configuration, dir.resolve("missing.properties").toFile()).runMigration());
    }

    @Test
    void proxySelectorUsesTheConfiguredCorporateProxyOnlyWhenComplete() throws IOException, ConfigurationException {
        JSONConfiguration configuration = new JSONConfiguration(dir.toFile());
        // The selector is built before the proxy is configured and still picks up later changes,
        // so it reads the configuration on each select call.
        CorporateProxySelector selector = new CorporateProxySelector(configuration);
        java.net.URI uri = java.net.URI.create("https://auth.example/");
        // With no corporate host set, the first entry is NO_PROXY.
        assertEquals(java.net.Proxy.NO_PROXY, selector.select(uri).get(0));

        configuration.getConfig().setCorporateProxyHost("127.0.0.1");
        configuration.getConfig().setCorporateProxyPort(3128);
        java.net.Proxy proxy = selector.select(uri).get(0);
        assertEquals(java.net.Proxy.Type.HTTP, proxy.type());
        assertEquals(new java.net.InetSocketAddress("127.0.0.1", 3128), proxy.address());

        // A port beyond 65535 or an empty host leaves the setting incomplete, and the selector
        // returns NO_PROXY again.
        configuration.getConfig().setCorporateProxyPort(70000);
        assertEquals(java.net.Proxy.NO_PROXY, selector.select(uri).get(0));
        configuration.getConfig().setCorporateProxyPort(3128);
        configuration.getConfig().setCorporateProxyHost("");
        assertEquals(java.net.Proxy.NO_PROXY, selector.select(uri).get(0));
    }
}
