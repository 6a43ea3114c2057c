/*
 * Drives the client's web, IMAP, POP3 and SMTP proxies through real sockets. setUp builds a Client
 * on a fresh temporary folder and starts all four proxies, and tearDown stops them. Web requests
 * go through the JDK's HTTP proxy support, pointed at the configured proxy port. Mail sessions use
 * talk, a line dialogue helper; its stop rule isLastLine decides when a multi-line reply is
 * complete. A further test checks that the periodic web proxy configuration update copies the
 * served file into the runtime directory.
 */
package ch.hin.hinac2.legacy.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.Client;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.statuschecks.StatusChecks;
import ch.hin.hinac2.utils.OSHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxiesTest {

    @TempDir
    Path dir;

    private Client client;

    @BeforeEach
    void setUp() throws Exception {
        client = new Client(dir.toFile());
        client.services.getWebProxy().start();
        client.services.getImapProxy().start();
        client.services.getPop3Proxy().start();
        client.services.getSmtpProxy().start();
    }

    @AfterEach
    void tearDown() {
        client.services.getWebProxy().stop();
        client.services.getImapProxy().stop();
        client.services.getPop3Proxy().stop();
        client.services.getSmtpProxy().stop();
    }

    /**
     * Redirects are not followed, so a test sees the proxy's own 302 and Location header. A null
     * cookie sends no Cookie header at all.
     */
    private HttpURLConnection viaProxy(String url, String cookie) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", client.configuration.getConfig().getLegacy().getHttpProxyPort()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    @Test
    void vendorHostsGoThroughTheGatewayAndOthersDirect() throws Exception {
        // Without an active identity, a request for the acme host is refused with 403.
        assertEquals(403, viaProxy("http://www.acme.example/", null).getResponseCode());

        // Port 0 lets the system pick a free port. The body echoes the X-Acme-User request header,
        // so "direct null" shows the request arrived without that header.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // A cookie value with a blank, which the strict cookie decoder refuses.
            exchange.getResponseHeaders().add("Set-Cookie", "theme=dark blue");
            byte[] body = ("direct " + exchange.getRequestHeaders().getFirst("X-Acme-User")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            HttpURLConnection direct = viaProxy("http://localhost:" + other.getAddress().getPort() + "/", null);
            // The malformed Set-Cookie from the server must not stop the proxy from passing the
            // body through.
            assertEquals("direct null", new String(direct.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // A request whose only cookie is a stale session cookie, which the proxy strips.
            HttpURLConnection stale = viaProxy("http://localhost:" + other.getAddress().getPort() + "/", "ObSSOCookie=stale");
            // With the stale session cookie stripped, this request reaches the server the same way
            // as the cookieless one.
            assertEquals("direct null", new String(stale.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            other.stop(0);
        }

        // Once an identity is active, the same host answers with a welcome naming that user. No
        // Set-Cookie header reaches the caller.
        Identity active = client.identityManager.activateIdentity(client.register("surfer"), Client.PASSPHRASE);
        HttpURLConnection portal = viaProxy("http://www.acme.example/", null);
        assertEquals("Welcome surfer", new String(portal.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertNull(portal.getHeaderField("Set-Cookie"), "the session cookie stays in the proxy");
        assertEquals(StatusChecks.Result.PASS, client.services.getStatusChecks().checkProxyAuthentication(active));
        // Saved network settings restart the proxy while the identity stays logged in.
        client.services.getWebProxy().stop();
        client.services.getWebProxy().start();
        assertEquals("Welcome surfer", new String(viaProxy("http://www.acme.example/", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        HttpURLConnection cram = viaProxy("http://www.acme.example/page?x=1", "HINAuthType=ac2");
        assertEquals(302, cram.getResponseCode());
        assertEquals("https://auth.acme.example/cram?targetURL=https%3A%2F%2Fwww.acme.example%2Fpage%3Fx%3D1", cram.getHeaderField("Location"));
    }

    @Test
    void newerProxyConfigIsFetchedFromTheDownloadHost() throws Exception {
        // Both the served name and the stored name carry the display version, so the update
        // fetches the file that matches this build.
        Path served = Files.createDirectories(client.server.getDownloadDir().resolve("hinclient"))
                .resolve("hinclient_proxy_" + Version.getDisplayVersion() + ".config");
        Files.writeString(served, "{\"proxyWhitelist\":[\"(.+\\\\.)?acme\\\\.example\",\"intranet\\\\.example\"]}");
        // The stored copy lives in the runtime directory, not in the temporary folder, so it is
        // deleted before and after the test.
        Path stored = OSHelper.getRuntimeDirectory().toPath().resolve("webproxy_" + Version.getDisplayVersion() + ".config");
        // Removing any earlier copy makes the wait below depend on a fresh download.
        Files.deleteIfExists(stored);
        client.webProxyConfigManager.startPeriodicConfigurationUpdate();
        try {
            // Polls at most 40 times, 500 ms apart, about 20 seconds in all. If the file never
            // appears, readString throws and the test fails.
            for (int i = 0; i < 40 && !Files.exists(stored); i++) {
                Thread.sleep(500);
            }
            assertEquals(Files.readString(served), Files.readString(stored));
            assertTrue(client.webProxyConfigManager.loadStoredConfig(ch.hin.hinac2.HINEnv.PROD).getProxyWhitelist().contains("intranet\\.example"));
        } finally {
            client.webProxyConfigManager.stopPeriodicConfigurationUpdate();
            Files.deleteIfExists(stored);
        }
    }

    /**
     * Reads the greeting first. Each line is then sent and replies are read until isLastLine
     * reports the end or the stream closes. Every line read, greeting included, is returned; a
     * closed stream shows up as "null".
     */
    private static String[] talk(int port, String... lines) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            // A 10 second read timeout makes a stalled server fail the test instead of hanging it.
            socket.setSoTimeout(10_000);
            // ISO-8859-1 maps every byte to exactly one char, so no byte sequence can fail to
            // decode.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            StringBuilder answer = new StringBuilder(in.readLine()).append('\n');
            for (String line : lines) {
                // The mail protocols need CRLF line ends whatever the platform separator is. The
                // DATA body holds its own CRLFs and is sent as one write that ends with the "."
                // line.
                out.print(line + "\r\n");
                out.flush();
                String reply;
                do {
                    reply = in.readLine();
                    answer.append(reply).append('\n');
                } while (reply != null && !isLastLine(line, reply));
            }
            return answer.toString().split("\n");
        }
    }

    /**
     * Reply ends are detected in three ways. A tagged IMAP command ends at the reply with the same
     * "a " tag. LIST and RETR end at a lone ".". Otherwise a fourth character of '-' marks a
     * continuation, so "250-SIZE" reads on while "250 OK" or "+OK 1" stops.
     */
    private static boolean isLastLine(String command, String reply) {
        if (command.startsWith("a ")) {
            return reply.startsWith("a ");
        }
        if (command.equals("LIST") || command.startsWith("RETR")) {
            return reply.equals(".");
        }
        return !(reply.length() > 3 && reply.charAt(3) == '-');
    }

    @Test
    void mailSessionsReachTheMailEntriesAndEndWithLogout() throws Exception {
        client.identityManager.activateIdentity(client.register("mailer"), Client.PASSPHRASE);
        var legacy = client.configuration.getConfig().getLegacy();

        // EHLO may answer several "250-" lines before its last "250 " line. DATA is answered by
        // one line, and the body by the queued confirmation.
        String[] smtp = talk(legacy.getSmtpProxyPort(), "EHLO me", "MAIL FROM:<mailer@acme.example>", "RCPT TO:<mailer@acme.example>",
                "DATA", "Subject: hello\r\n\r\nHi there\r\n.", "QUIT");
        assertTrue(smtp[0].startsWith("220 securesmtp.acme.example"), smtp[0]);
        assertTrue(String.join("\n", smtp).contains("250 OK queued"));

        String pop3 = String.join("\n", talk(legacy.getPop3ProxyPort(), "USER mailer", "PASS secret", "LIST", "RETR 1", "QUIT"));
        assertTrue(pop3.contains("+OK 1 messages") && pop3.contains("Hi there"), pop3);

        String imap = String.join("\n", talk(legacy.getImapProxyPort(), "a LOGIN mailer secret", "a SELECT INBOX", "a FETCH 1 BODY[]"));
        assertTrue(imap.contains("* 1 EXISTS") && imap.contains("Subject: hello"), imap);

        // An IMAP connection left open should be closed by the proxy when the identity logs out.
        // readLine returning null after logout(true) shows the closed stream, whereas a hang would
        // end in a timeout exception.
        try (Socket open = new Socket("localhost", legacy.getImapProxyPort())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.ISO_8859_1));
            assertTrue(in.readLine().startsWith("* OK"));
            client.identityManager.logout(true);
            open.setSoTimeout(10_000);
            assertNull(in.readLine());
        }
    }
}
