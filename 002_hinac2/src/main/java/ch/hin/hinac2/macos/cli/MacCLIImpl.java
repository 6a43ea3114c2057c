/*
 * Serves CLI requests over a UNIX domain socket file named hin-client-cli.sock in the runtime
 * directory. Each connection carries one length-delimited protobuf CLIRequest, which goes to the
 * inherited handleRequest, and the CLIResponse is written back in the same framing. start creates
 * the server and either waits up to five seconds for it to come up or returns immediately. stop
 * shuts down the server made by start, so it needs a prior start.
 */
package ch.hin.hinac2.macos.cli;

import ch.hin.hinac2.cli.CLIException;
import ch.hin.hinac2.cli.CLIImpl;
import ch.hin.hinac2.cli.messages.Messages;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.utils.OSHelper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.server.AFUNIXSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacCLIImpl extends CLIImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacCLIImpl.class);

    /**
     * This cap is passed to the server so that at most five connections are served at the same
     * time.
     */
    private static final int MAX_CONCURRENT_CONNECTIONS = 5;
    /**
     * Only applies when start is called with blocking set to true.
     */
    private static final int STARTUP_TIMEOUT_MILLIS     = 5000;
    private static final String SOCKET_NAME             = "hin-client-cli.sock";

    private UNIXSocketServer server;

    public MacCLIImpl(Configuration configuration, IdentityManager identityManager) {
        super(configuration, identityManager);
    }

    @Override
    public void start(boolean blocking) throws CLIException {
        LOGGER.info("Starting CLI Socket server");
        final File socketDir = OSHelper.getRuntimeDirectory();
        if (!socketDir.exists()) {
            // mkdirs also creates any missing parent directories. Its result is not checked here.
            socketDir.mkdirs();
        }

        final File socketFilename = new File(socketDir, SOCKET_NAME);
        try {
            server = new UNIXSocketServer(socketFilename);

            if (blocking) {
                // startAndWait returns false if the server is not up within the five seconds, and
                // that case is turned into a CLIException.
                if (!server.startAndWait(STARTUP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                    throw new CLIException("CLI server failed to start (HINT: timeout?)");
                }
            } else {
                // Returns without waiting, so the socket may not accept connections yet when start
                // returns and the line below is logged.
                server.start();
            }

            LOGGER.info("CLI socket server listening on socket {}", socketFilename);
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Failed to start CLI socket server", e);
            throw new CLIException("Failed to start UNIX socket server", e);
        }
    }

    @Override
    public void stop() throws CLIException {
        LOGGER.info("Stopping CLI Socket server");
        try {
            server.stop();
        } catch (IOException e) {
            LOGGER.warn("Failed to stop CLI socket server", e);
            throw new CLIException("Failed to stop CLI socket server", e);
        }
    }

    private class UNIXSocketServer extends AFUNIXSocketServer {

        UNIXSocketServer(File socketFile) throws IOException {
            // Binds the server to the socket file path, and the concurrency cap is applied before
            // the server is started.
            super(AFUNIXSocketAddress.of(socketFile));
            setMaxConcurrentConnections(MAX_CONCURRENT_CONNECTIONS);
        }

        @Override
        protected void doServeSocket(Socket socket) throws IOException {
            // parseDelimitedFrom reads a varint length prefix and then that many bytes. It returns
            // null when the stream ends before any byte arrives.
            final Messages.CLIRequest request = Messages.CLIRequest.parseDelimitedFrom(socket.getInputStream());
            if (request == null) {
                // no data
                throw new IOException("Failed to read message from the UNIX socket (no data, EOF)");
            }

            final Messages.CLIResponse response = handleRequest(request);
            // writeDelimitedTo adds the same length prefix, so the client can read the reply with
            // parseDelimitedFrom.
            response.writeDelimitedTo(socket.getOutputStream());

            socket.getOutputStream().flush();
        }

        @Override
        protected void onServingException(Socket socket, Exception e) {
            // Only logs the error. The client receives no error response on this connection.
            LOGGER.error("Error while serving request", e);
        }

        @Override
        protected void onServerShuttingDown() {
            LOGGER.info("UNIX socket server shutting down");
        }
    }
}
