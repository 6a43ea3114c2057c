/*
 * Part of the stand-in vendor servers: TLS listeners that require a client certificate, and the
 * line reading that the gateway and the mail entries share.
 */
package acme.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

final class TlsServers {

    interface ConnectionHandler {
        void handle(SSLSocket socket) throws IOException;
    }

    private TlsServers() {
    }

    static SSLServerSocket listen(SSLContext context, String host) throws IOException {
        SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), 443));
        serverSocket.setNeedClientAuth(true);
        return serverSocket;
    }

    static void acceptLoop(SSLServerSocket serverSocket, ConnectionHandler handler) {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    SSLSocket socket = (SSLSocket) serverSocket.accept();
                    Thread connection = new Thread(() -> {
                        try (socket) {
                            handler.handle(socket);
                        } catch (IOException e) {
                            // the peer went away
                        }
                    }, "acme-standin-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "acme-standin-" + serverSocket.getInetAddress().getHostAddress());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The hinId of the client certificate (its common name). */
    static String clientHinId(SSLSocket socket) throws IOException {
        X509Certificate certificate = (X509Certificate) socket.getSession().getPeerCertificates()[0];
        return certificate.getSubjectX500Principal().getName().replaceFirst("^CN=", "");
    }

    /** A CRLF- or LF-terminated line, or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }
}
