package ch.hin.hinac2;

import acme.standin.AcmeServer;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The stand-in vendor servers (stubs/acme), started once for all tests, with the client trusting
 * their CA.
 */
public final class StandIn {

    private static AcmeServer server;

    private StandIn() {
    }

    public static synchronized AcmeServer server() throws Exception {
        // One server per JVM; later calls return the same one.
        if (server == null) {
            Path dir = Files.createTempDirectory("acme");
            server = new AcmeServer(dir);
            server.start();
            // Set before the first TLS use so the default trust store includes the server's CA;
            // the password must match that store.
            System.setProperty("javax.net.ssl.trustStore", server.getTrustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        return server;
    }
}
