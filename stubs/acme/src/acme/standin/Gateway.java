/*
 * Stand-in for the vendor's gateway: TLS that requires a client certificate from the stand-in CA,
 * then an HTTP forward proxy for absolute-form requests. It answers CheckAuthentication itself
 * with the certificate's hinId, tells the origin who is logged in (X-Acme-User) and sets an
 * ObSSOCookie on the first answer of a session.
 */
package acme.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

class Gateway {

    private static final Set<String> HOP_BY_HOP = Set.of("connection", "proxy-connection", "keep-alive", "transfer-encoding",
            "content-length", "host", "te", "upgrade");

    private final Function<String, String> emailOf;

    Gateway(Function<String, String> emailOf) {
        this.emailOf = emailOf;
    }

    void serve(SSLServerSocket serverSocket) {
        TlsServers.acceptLoop(serverSocket, this::handle);
    }

    private void handle(SSLSocket socket) throws IOException {
        String hinId = TlsServers.clientHinId(socket);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String requestLine;
        while ((requestLine = TlsServers.readLine(in)) != null && !requestLine.isEmpty()) {
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            String line;
            while ((line = TlsServers.readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            // Only a Content-Length body is read. A chunked request body, which HTTP/1.1 allows,
            // is left on the stream and taken as the next request line.
            byte[] body = in.readNBytes(Integer.parseInt(header(headers, "Content-Length", "0")));
            String cookie = header(headers, "Cookie", "");
            String setCookie = cookie.contains("ObSSOCookie=") ? null
                    : "ObSSOCookie=" + UUID.randomUUID() + "; Path=/; Domain=." + AcmeServer.DOMAIN;
            URL url = new URL(parts[1]);
            // The sign-in service of every environment (auth.<domain>, HINEnv).
            if (url.getHost().startsWith("auth.") && url.getPath().equals("/REST/v1/CheckAuthentication")) {
                String json = "{\"hinId\":\"" + hinId + "\",\"emailAddress\":\"" + emailOf.apply(hinId) + "\"}";
                respond(out, 200, "OK", Map.of("Content-Type", List.of("application/json")), setCookie, json.getBytes(StandardCharsets.UTF_8));
                continue;
            }
            HttpURLConnection origin = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            origin.setInstanceFollowRedirects(false);
            origin.setRequestMethod(parts[0]);
            headers.forEach((name, value) -> {
                if (!HOP_BY_HOP.contains(name.toLowerCase())) {
                    origin.setRequestProperty(name, value);
                }
            });
            origin.setRequestProperty("X-Acme-User", hinId);
            if (body.length > 0) {
                origin.setDoOutput(true);
                origin.getOutputStream().write(body);
            }
            int status = origin.getResponseCode();
            InputStream originBody = status >= 400 ? origin.getErrorStream() : origin.getInputStream();
            respond(out, status, origin.getResponseMessage(), origin.getHeaderFields(), setCookie,
                    originBody == null ? new byte[0] : originBody.readAllBytes());
        }
        socket.close();
    }

    private static String header(Map<String, String> headers, String name, String otherwise) {
        return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name)).map(Map.Entry::getValue)
                .findFirst().orElse(otherwise);
    }

    private static void respond(OutputStream out, int status, String reason, Map<String, List<String>> headers, String setCookie,
                                byte[] body) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.writeBytes(("HTTP/1.1 " + status + " " + reason + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        headers.forEach((name, values) -> {
            if (name != null && !HOP_BY_HOP.contains(name.toLowerCase())) {
                values.forEach(value -> head.writeBytes((name + ": " + value + "\r\n").getBytes(StandardCharsets.ISO_8859_1)));
            }
        });
        if (setCookie != null) {
            head.writeBytes(("Set-Cookie: " + setCookie + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        head.writeBytes(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(head.toByteArray());
        out.write(body);
        out.flush();
    }
}
