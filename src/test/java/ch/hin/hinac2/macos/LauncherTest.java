/*
 * Launches the client in child JVMs with a temporary home folder and checks its single-instance
 * behaviour and control paths. launch builds the java command line and sends the merged output to
 * a log file of its own in that home. run waits for a launch to exit with 0 and joins every out-
 * log. The single test prepares configuration with free ports and a registered identity, then
 * reads the port through a flag. It then starts a long-running instance and drives it through a
 * second launch, the CLI Unix socket and the open script until it quits.
 */
package ch.hin.hinac2.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.Client;
import ch.hin.hinac2.Fx;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.StandIn;
import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.cli.messages.Messages.CLIRequest;
import ch.hin.hinac2.cli.messages.Messages.CLIResponse;
import ch.hin.hinac2.cli.messages.Messages.RequestType;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.macos.identity.KeychainCredentialStorage;
import ch.hin.hinac2.macos.system.MacClientIdentityProvider;
import ch.hin.hinac2.macos.system.MacPrivilegedExecutionDetector;
import ch.hin.hinac2.session.InMemorySessionStore;
import ch.hin.hinac2.identity.IdentityManagerImpl;
import ch.hin.hinac2.registration.RegistrationManagerImpl;
import ch.hin.hinac2.system.RuntimePropertiesImpl;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * Starts the client as the start command does: through the macOS host stand-in in a JVM of its
 * own, with a home folder of its own.
 */
class LauncherTest {

    @TempDir
    Path home;

    private Process launch(String... args) throws Exception {
        // This folder is patched into java.desktop through its desktop subfolder and is also
        // passed to MacHost as its first argument.
        String frameworks = System.getProperty("mac.frameworks");
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--patch-module", "java.desktop=" + frameworks + "/desktop",
                "-Duser.home=" + home, "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + StandIn.server().getTrustStore(), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Dproxysettingscommand=" + System.getProperty("proxysettingscommand"),
                "-cp", System.getProperty("java.class.path"), "mac.standin.MacHost", frameworks));
        // Extra arguments follow the frameworks folder, so MacHost receives them after it.
        command.addAll(List.of(args));
        // nanoTime in the name gives every launch its own log file, and error output is merged
        // into it.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(home.resolve("out-" + System.nanoTime() + ".log").toFile());
        // HOME is set as well as user.home, so code reading the environment sees the same folder
        // as the JVM.
        builder.environment().put("HOME", home.toString());
        builder.environment().put("PROXYSETTINGS_STATE", home.resolve("proxysettings-state").toString());
        return builder.start();
    }

    /**
     * Binds port 0 to get a port chosen by the system, then closes it. The port is only likely to
     * still be free when the client binds it later.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The joined text includes the logs of every earlier launch in this home, in the order
     * Files.list gives. That is why later checks use contains rather than startsWith.
     */
    private String run(String... args) throws Exception {
        Process process = launch(args);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        try (var logs = Files.list(home)) {
            return logs.filter(f -> f.getFileName().toString().startsWith("out-")).map(f -> {
                try {
                    return Files.readString(f);
                } catch (IOException e) {
                    return "";
                }
            }).reduce("", String::concat);
        }
    }

    @Test
    void startsOnceAnswersOnItsPortsAndQuits() throws Exception {
        // The configuration and an identity in the stand-in keychain, as an earlier run left them.
        File configDir = home.resolve("Library/Application Support/HIN/Client").toFile();
        // The configuration is written into the folder the launched client is expected to read.
        JSONConfiguration configuration = new JSONConfiguration(configDir);
        var legacy = configuration.getConfig().getLegacy();
        // Each of the five ports gets a free port and is saved before any launch, so the child
        // picks them up.
        legacy.setClientApiPort(freePort());
        legacy.setHttpProxyPort(freePort());
        legacy.setImapProxyPort(freePort());
        legacy.setPop3ProxyPort(freePort());
        legacy.setSmtpProxyPort(freePort());
        configuration.save();
        StandIn.server().addUser("launched", "ABCD-1234", "launched@acme.example");
        CredMapperServiceImpl credMapperService = new CredMapperServiceImpl(new MacClientIdentityProvider(), false);
        IdentityManagerImpl identityManager = new IdentityManagerImpl(configuration, new RuntimePropertiesImpl(home.toFile(), false),
                context -> { }, credMapperService, new InMemorySessionStore(), new KeychainCredentialStorage());
        new RegistrationManagerImpl(identityManager, credMapperService).registerIdentity(HINEnv.PROD, "launched", "ABCD1234", Client.PASSPHRASE);

        // At this point only one log exists, so its first line must be the configured client API
        // port.
        assertTrue(run("-clientapiport").startsWith(legacy.getClientApiPort() + "\n"));

        // This instance keeps running; the finally block kills it if any check fails.
        Process client = launch("--autostart=true");
        try {
            // Refused connections count as not ready yet, so polling continues until the client
            // API answers 200.
            Fx.until(() -> {
                try {
                    return ((HttpURLConnection) new URL("http://localhost:" + legacy.getClientApiPort() + "/clientapi/identities")
                            .openConnection()).getResponseCode() == 200;
                } catch (IOException e) {
                    return false;
                }
            });
            // A second plain launch must still exit 0 and report the instance already running.
            assertTrue(run().contains("Another instance is already running"));

            File socketFile = home.resolve(".HIN/Client/hin-client-cli.sock").toFile();
            // The request and the response are both length-delimited protobuf messages. The
            // payload carries the identities as XML.
            try (AFUNIXSocket socket = AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(socketFile))) {
                CLIRequest.newBuilder().setType(RequestType.REQUEST_TYPE_LEGACY_GET_IDENTITIES).build().writeDelimitedTo(socket.getOutputStream());
                assertTrue(CLIResponse.parseDelimitedFrom(socket.getInputStream()).getPayload().contains("<name>launched</name>"));
            }

            Path log = home.resolve(".Acme/Client/client.log");
            Fx.until(() -> {
                try {
                    return Files.readString(log).contains("OS requirements check satisfied");
                } catch (IOException e) {
                    return false;
                }
            });
            // The privileged-execution log line must appear exactly when the detector reports
            // privileged execution for this process. The test therefore holds both with and
            // without privileges.
            assertEquals(new MacPrivilegedExecutionDetector().isPrivileged(), Files.readString(log).contains("Privileged execution detected"));
            // The logout address is handed over through the open script, and the log shows that
            // the running client acted on it.
            openCommand("hinauth://logout");
            Fx.until(() -> {
                try {
                    return Files.readString(log).contains("Logging out active identity");
                } catch (IOException e) {
                    return false;
                }
            });

            // Quitting through the open script must end the instance with exit code 0 within 60
            // seconds.
            openCommand("--quit");
            assertTrue(client.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, client.exitValue());
        } finally {
            client.destroyForcibly();
        }
    }

    /**
     * Runs the bash script stubs/mac/open with HOME pointed at this test's home, and fails unless
     * it exits 0 within 60 seconds. Its output is inherited into the test output.
     */
    private void openCommand(String argument) throws Exception {
        ProcessBuilder open = new ProcessBuilder("bash", "stubs/mac/open", argument).inheritIO();
        open.environment().put("HOME", home.toString());
        Process process = open.start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }
}
