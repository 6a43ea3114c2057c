/*
 * Stand-in for the vendor's servers, for running and testing the client on this machine: the
 * sign-in service (auth and migration hosts), the download host, the gateway (Gateway), the mail
 * entry servers (MailEntries) and a web portal behind the gateway (www, plain HTTP on port 80). Each host name listens on
 * port 443 of the loopback address that stubs/acme/hosts gives it (-Djdk.net.hosts.file).
 * Requests are verified and answers signed with the client's own message classes. Known users
 * are kept in users.properties in the state folder; add one with --add-user.
 *
 * Usage: AcmeServer --dir <state folder> [--add-user <hinId> <init password> <email>]...
 *        [--publish-update <version> <installer file> <atLeisure|force>]
 */
package acme.standin;

import ch.hin.hinac2.signature.EdDSASigner;
import ch.hin.hinac2.signature.JSONCanonicalizer;
import ch.hin.hinac2.signature.MessageVerifier;
import ch.hin.hinac2.signature.beans.Message;
import ch.hin.hinac2.utils.EdDSAUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class AcmeServer {

    public static final String DOMAIN = "acme.example";
    public static final String AUTH_HOST = "auth." + DOMAIN;
    public static final String MIGRATION_HOST = "migration.auth." + DOMAIN;
    public static final String DOWNLOAD_HOST = "download." + DOMAIN;
    public static final String PORTAL_HOST = "www." + DOMAIN;
    static final List<String> HOSTS = List.of(AUTH_HOST, MIGRATION_HOST, DOWNLOAD_HOST,
            "gateway2." + DOMAIN, "securesmtp." + DOMAIN, "securepop." + DOMAIN, "secureimap." + DOMAIN,
            // The same servers under the names of the other environments (HINEnv: PREPROD, INT).
            "auth.acmetest.example", "migration.auth.acmetest.example", "download.acmetest.example", "gateway2.acmetest.example",
            "securesmtp.acmetest.example", "securepop.acmetest.example", "secureimap.acmetest.example",
            "auth.poc.apps.aws.iam4.acmetest.example");
    private static final String API = "/REST/v1/AC/";
    private static final long MAX_CLOCK_SKEW_SECONDS = 300;

    private final Path dir;
    private final StandInCA ca;
    private final EdDSASigner serverSigner = new EdDSASigner();
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<SSLServerSocket> tlsServers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "acme-standin");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> pendingChallenges = ConcurrentHashMap.newKeySet();
    /** Answered login challenges: session id to hinId. */
    public final Map<String, String> cramSessions = new ConcurrentHashMap<>();
    /** Logout handles of the sessions that were logged out. */
    public final Set<String> loggedOutHandles = ConcurrentHashMap.newKeySet();

    public AcmeServer(Path dir) throws Exception {
        this.dir = dir;
        Path requirements = Files.createDirectories(dir.resolve("download/hinclient")).resolve("client-requirements.json");
        if (!Files.exists(requirements)) {
            Files.writeString(requirements, "{\"enabled\": true, \"minimumOSVersion\": {\"macos\": 21, \"windows\": 17763},"
                    + " \"terminalServerSupported\": false, \"unsupportedMessage\": {\"de\": \"Dieses Betriebssystem wird nicht mehr"
                    + " unterstützt.\", \"fr\": \"Ce système d'exploitation n'est plus pris en charge.\", \"it\": \"Questo sistema"
                    + " operativo non è più supportato.\"}}");
        }
        this.ca = new StandInCA(dir, HOSTS);
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("acme-state");
        List<String[]> users = new ArrayList<>();
        List<String[]> updates = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) {
                dir = Paths.get(args[++i]);
            } else if (args[i].equals("--add-user")) {
                users.add(new String[] { args[++i], args[++i], args[++i] });
            } else if (args[i].equals("--publish-update")) {
                updates.add(new String[] { args[++i], args[++i], args[++i] });
            }
        }
        AcmeServer server = new AcmeServer(dir);
        for (String[] user : users) {
            server.addUser(user[0], user[1], user[2]);
            System.out.println("Added user " + user[0]);
        }
        for (String[] update : updates) {
            Path installer = Paths.get(update[1]);
            server.publishUpdate(update[0], installer.getFileName().toString(), Files.readAllBytes(installer), update[2]);
            System.out.println("Published update " + update[0] + " (" + update[2] + ")");
        }
        server.start();
        System.out.println("Acme stand-in listening; trust store: " + server.getTrustStore());
        Thread.currentThread().join();
    }

    public Path getTrustStore() {
        return dir.resolve("truststore.p12");
    }

    public StandInCA getCA() {
        return ca;
    }

    /** Files served by the download host. */
    public Path getDownloadDir() {
        return dir.resolve("download");
    }

    /** Mailboxes of the mail entry servers: a folder of .eml files a user. */
    public Path getMailDir() {
        return dir.resolve("mail");
    }

    public void start() throws Exception {
        servers.add(https(AUTH_HOST, false, this::handleAuth));
        servers.add(https(MIGRATION_HOST, true, this::handleAuth));
        servers.add(https(DOWNLOAD_HOST, false, this::handleDownload));
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getByName(PORTAL_HOST), 80), 50);
        portal.createContext("/", exchange -> {
            try (exchange) {
                reply(exchange, 200, ("Welcome " + exchange.getRequestHeaders().getFirst("X-Acme-User")).getBytes(StandardCharsets.UTF_8));
            }
        });
        portal.setExecutor(executor);
        portal.start();
        servers.add(portal);

        SSLContext context = sslContext();
        Gateway gateway = new Gateway(hinId -> {
            try {
                return loadUsers().getProperty(hinId + ".email", "");
            } catch (IOException e) {
                return "";
            }
        });
        gateway.serve(listen(context, "gateway2." + DOMAIN));
        MailEntries mail = new MailEntries(getMailDir());
        TlsServers.acceptLoop(listen(context, "securesmtp." + DOMAIN), mail::smtp);
        TlsServers.acceptLoop(listen(context, "securepop." + DOMAIN), mail::pop3);
        TlsServers.acceptLoop(listen(context, "secureimap." + DOMAIN), mail::imap);
    }

    private SSLServerSocket listen(SSLContext context, String host) throws IOException {
        SSLServerSocket serverSocket = TlsServers.listen(context, host);
        tlsServers.add(serverSocket);
        return serverSocket;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
        servers.clear();
        for (SSLServerSocket serverSocket : tlsServers) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        tlsServers.clear();
    }

    public synchronized void addUser(String hinId, String initPassword, String email) throws IOException {
        Properties users = loadUsers();
        users.setProperty(hinId + ".initPw", initPassword);
        users.setProperty(hinId + ".email", email);
        saveUsers(users);
    }

    /**
     * Puts an installer, signed by the vendor, on the download host and announces it as the newest
     * version.
     */
    public void publishUpdate(String version, String fileName, byte[] installer, String priority) throws Exception {
        Files.write(dir.resolve("download").resolve(fileName), ca.signInstaller(installer));
        mapper.writeValue(dir.resolve("update.json").toFile(), updateInformation(version, fileName, priority));
    }

    /** The GetUpdateInformation message for a version whose installer is fileName on the download host. */
    private ObjectNode updateInformation(String version, String fileName, String priority) {
        return mapper.createObjectNode().put("version", version)
                .put("downloadUrl", "https://" + DOWNLOAD_HOST + "/" + fileName).put("updatePriority", priority);
    }

    /** The Ed25519 public key registered for the user (Base64), or null. */
    public synchronized String publicKeyOf(String hinId) throws IOException {
        return loadUsers().getProperty(hinId + ".pubKey");
    }

    /**
     * A new login challenge, as a browser would hand it to the client.
     */
    public String newChallengeUri() throws IOException {
        String sessionId = randomId();
        pendingChallenges.add(sessionId);
        ObjectNode challenge = mapper.createObjectNode();
        challenge.put("authSessionUrl", "https://" + AUTH_HOST + API + "CramSession");
        challenge.put("sessionId", sessionId);
        challenge.put("logoutHandle", "logout-" + sessionId);
        sign(challenge);
        return "hinauth://login?challenge=" + Base64.getEncoder().encodeToString(mapper.writeValueAsBytes(challenge));
    }

    private SSLContext sslContext() throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(ca.getServerKeyStore(), StandInCA.PASSWORD);
        KeyStore caStore = KeyStore.getInstance("PKCS12");
        caStore.load(null, null);
        caStore.setCertificateEntry("ca", ca.getCaCertificate());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(caStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    HttpsServer https(String host, boolean needClientAuth, Handler handler) throws Exception {
        SSLContext context = sslContext();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext("/", exchange -> {
            try (exchange) {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, new byte[0]);
            }
        });
        server.setExecutor(executor);
        server.start();
        return server;
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        Path root = dir.resolve("download").toAbsolutePath().normalize();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, Files.readAllBytes(file));
        }
    }

    private void handleAuth(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(API)) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        switch (path.substring(API.length())) {
            case "GetTime" -> signedReply(exchange, 200, mapper.createObjectNode().put("time", now()));
            case "Challenge" -> reply(exchange, 200, newChallengeUri().getBytes(StandardCharsets.UTF_8));
            case "Logout" -> {
                JsonNode body = mapper.readTree(exchange.getRequestBody());
                loggedOutHandles.add(URLDecoder.decode(body.path("logoutHandle").asText(), StandardCharsets.UTF_8));
                reply(exchange, 200, new byte[0]);
            }
            case "GetUpdateInformation" -> {
                Path update = dir.resolve("update.json");
                if (Files.exists(update)) {
                    signedReply(exchange, 200, (ObjectNode) mapper.readTree(update.toFile()));
                } else {
                    // Nothing announced: the client's own version is the newest.
                    String current = mapper.readTree(exchange.getRequestBody()).path("hinClientVersion").asText();
                    signedReply(exchange, 200, updateInformation(current, "", "atLeisure"));
                }
            }
            default -> handleSigned(exchange, path.substring(API.length()));
        }
    }

    private synchronized void handleSigned(HttpExchange exchange, String call) throws Exception {
        Message message = mapper.readValue(exchange.getRequestBody(), Message.class);
        ObjectNode payload = new MessageVerifier().verify(message);
        if (payload == null || Math.abs(payload.path("__timestamp__").asLong() - now()) > MAX_CLOCK_SKEW_SECONDS) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        String hinId = payload.path("hinId").asText();
        Properties users = loadUsers();
        if (!users.containsKey(hinId + ".initPw")) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        String signerKey = message.getPubKey();
        boolean ownKey = signerKey.equals(users.getProperty(hinId + ".pubKey"));
        ObjectNode answer = mapper.createObjectNode();
        switch (call) {
            case "RegisterCredentials" -> {
                String initPassword = users.getProperty(hinId + ".initPw").replace("-", "");
                if (!initPassword.equalsIgnoreCase(payload.path("initPw").asText()) || !signerKey.equals(payload.path("cramPubKey").asText())) {
                    reply(exchange, 403, new byte[0]);
                    return;
                }
                issueCertificate(users, hinId, payload, answer);
            }
            case "MigrateCredentials" -> {
                X509Certificate oldCertificate = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
                if (!oldCertificate.getSubjectX500Principal().getName().equals("CN=" + hinId)
                        || !signerKey.equals(payload.path("cramPubKey").asText())) {
                    reply(exchange, 401, new byte[0]);
                    return;
                }
                issueCertificate(users, hinId, payload, answer);
            }
            case "RenewCredentials" -> {
                if (!ownKey) {
                    reply(exchange, 403, new byte[0]);
                    return;
                }
                issueCertificate(users, hinId, payload, answer);
            }
            case "RevokeCredentials" -> {
                if (!ownKey) {
                    signedReply(exchange, 410, answer);
                    return;
                }
                users.remove(hinId + ".pubKey");
                saveUsers(users);
            }
            case "GetIdInfo" -> {
                if (!ownKey) {
                    reply(exchange, 403, new byte[0]);
                    return;
                }
                answer.put("hinId", hinId).put("emailAddress", users.getProperty(hinId + ".email"));
            }
            case "CramSession" -> {
                String sessionId = payload.path("sessionId").asText();
                if (!ownKey || !pendingChallenges.remove(sessionId)) {
                    reply(exchange, 403, new byte[0]);
                    return;
                }
                cramSessions.put(sessionId, hinId);
            }
            default -> {
                reply(exchange, 404, new byte[0]);
                return;
            }
        }
        signedReply(exchange, 200, answer);
    }

    private void issueCertificate(Properties users, String hinId, ObjectNode payload, ObjectNode answer) throws Exception {
        answer.put("proxyCertificate", ca.issueFromCsr(payload.path("proxyCsr").asText(), hinId));
        // A malformed new key is refused (the call fails) before it is stored.
        EdDSAUtil.getPublicKeyFromBytes(Base64.getDecoder().decode(payload.path("cramPubKey").asText()));
        users.setProperty(hinId + ".pubKey", payload.path("cramPubKey").asText());
        saveUsers(users);
    }

    /** Adds the server's signature over the canonical form, as the client's MessageVerifier checks it. */
    private void sign(ObjectNode payload) throws IOException {
        byte[] signature = serverSigner.sign(new JSONCanonicalizer().canonicalize(payload).getBytes(StandardCharsets.UTF_8));
        payload.put("__signature__", Base64.getEncoder().encodeToString(signature));
    }

    private void signedReply(HttpExchange exchange, int status, ObjectNode payload) throws IOException {
        payload.put("__nonce__", randomId()).put("__timestamp__", now());
        sign(payload);
        ObjectNode message = mapper.createObjectNode();
        message.put("pubKey", EdDSAUtil.getBase64EncodedPublicKey(serverSigner.getPublicKey()));
        message.put("payload", Base64.getEncoder().encodeToString(mapper.writeValueAsBytes(payload)));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, status, mapper.writeValueAsBytes(message));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private Properties loadUsers() throws IOException {
        Properties users = new Properties();
        Path file = dir.resolve("users.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                users.load(in);
            }
        }
        return users;
    }

    private void saveUsers(Properties users) throws IOException {
        try (OutputStream out = Files.newOutputStream(dir.resolve("users.properties"))) {
            users.store(out, "Acme stand-in users: <hinId>.initPw, .email, .pubKey");
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String randomId() {
        byte[] id = new byte[12];
        new SecureRandom().nextBytes(id);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
    }
}
