/*
 * Runs a local HTTP server bound to localhost that exposes the legacy client API under the
 * /clientapi context path. The constructor builds the server and registers four handlers, all
 * sharing the same configuration and identity manager, plus a catch-all that answers 400 for
 * anything else. start checks the enabled flag and the configured port before starting, and
 * rebuilds the server when the port no longer matches any listener. stop shuts the server down
 * only if it is running. The httpServer field is the state these methods share, so start may
 * replace the instance that stop later shuts down.
 */
package ch.hin.hinac2.legacy.clientapi;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.clientapi.handlers.ActiveIdentityHandler;
import ch.hin.hinac2.legacy.clientapi.handlers.IdentitiesHandler;
import ch.hin.hinac2.legacy.clientapi.handlers.InvalidateSessionHandler;
import ch.hin.hinac2.legacy.clientapi.handlers.StatusHandler;

import java.io.IOException;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpHandlerRegistration;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ClientApiImpl implements ClientApi {
  private final static Logger LOGGER = LoggerFactory.getLogger(ClientApiImpl.class);

  private final Configuration configuration;
  private final IdentityManager identityManager;

  /**
   * Not final because start swaps in a new server when the configured port has changed.
   */
  private HttpServer httpServer;

  private final static String PATH_PREFIX = "/clientapi";

  /**
   * Registered with an empty registration in setupHandlers, so it receives the requests no other
   * pattern claims; it logs them and sets 400 with no body. The same instance is reused when start
   * rebuilds the server.
   */
  private HttpHandler rootHandler = new HttpHandler() {
    @Override
    public void service(Request request, Response response) throws Exception {
      LOGGER.error("Bad request received >> {} {}{}",
          request.getMethod().getMethodString(),
          request.getContextPath(),
          request.getHttpHandlerPath());
      response.setStatus(HttpStatus.BAD_REQUEST_400);
    }
  };

  public ClientApiImpl(Configuration configuration, IdentityManager identityManager) {
    this.configuration = configuration;
    this.identityManager = identityManager;
    // The server is built here but not started; start decides whether to run it and may replace it
    // if the port has changed by then.
    this.httpServer = HttpServer.createSimpleServer(null, "localhost", configuration.getConfig().getLegacy().getClientApiPort());

    setupServer();
    setupHandlers();
  }

  private void setupServer() {
    // Applied to every listener, so responses are sent without chunked transfer encoding.
    this.httpServer.getListeners().forEach(listener -> listener.setChunkingEnabled(false));
  }

  /**
   * Each handler is registered with context path /clientapi and its own URL pattern, so for
   * example GET /clientapi/status/ goes to the status handler. Every newly built server needs this
   * call after setupServer, since a fresh server has no handlers.
   */
  private void setupHandlers() {
    ServerConfiguration serverConfiguration = this.httpServer.getServerConfiguration();

    serverConfiguration.addHttpHandler(new IdentitiesHandler(this.configuration, this.identityManager),
        new HttpHandlerRegistration.Builder()
            .contextPath(PATH_PREFIX)
            .urlPattern("/identities/*")
            .build());

    serverConfiguration.addHttpHandler(new StatusHandler(this.configuration, this.identityManager),
        new HttpHandlerRegistration.Builder()
            .contextPath(PATH_PREFIX)
            .urlPattern("/status/*")
            .build());

    serverConfiguration.addHttpHandler(new ActiveIdentityHandler(this.configuration, this.identityManager),
        new HttpHandlerRegistration.Builder()
            .contextPath(PATH_PREFIX)
            .urlPattern("/active_identity/*")
            .build());

    serverConfiguration.addHttpHandler(new InvalidateSessionHandler(this.configuration, this.identityManager),
        new HttpHandlerRegistration.Builder()
            .contextPath(PATH_PREFIX)
            .urlPattern("/invalidate_session/*")
            .build());

    // Default handler to reject non-matching paths
    serverConfiguration.addHttpHandler(this.rootHandler,
        new HttpHandlerRegistration.Builder().build());
  }

  @Override
  public void start() throws ClientApiException {
    // When disabled, the server is left unstarted and no exception is thrown, so a later stop
    // finds it not started and returns early.
    if (!this.configuration.getConfig().getLegacy().isClientApiEnabled()) {
      LOGGER.info("Client API disabled by configuration");
      return;
    }

    LOGGER.info("Starting Legacy Client API");
    // The port may have been changed in the network settings since the server was built.
    int port = this.configuration.getConfig().getLegacy().getClientApiPort();
    // Example: the server was built on port 5016, then the setting changes to 5017; no listener
    // has 5017, so a new server is created and both setup steps are rerun before starting.
    if (this.httpServer.getListeners().stream().noneMatch(listener -> listener.getPort() == port)) {
      this.httpServer = HttpServer.createSimpleServer(null, "localhost", port);
      setupServer();
      setupHandlers();
    }
    try {
      this.httpServer.start();
    } catch (IOException e) {
      // An IOException from starting is wrapped, so callers only handle ClientApiException.
      throw new ClientApiException("Legacy Client API failed to start, HTTP server startup failed (HINT: port already in use?)", e);
    }
    LOGGER.info("Legacy Client API started");
  }

  @Override
  public void stop() throws ClientApiException {
    LOGGER.info("Stopping Legacy Client API");
    // Guards against stopping a server that start skipped or never got running.
    if (!this.httpServer.isStarted()) {
      LOGGER.info("Legacy Client API already stopped");
      return;
    }
    // shutdownNow stops immediately instead of waiting for in-flight requests to finish.
    this.httpServer.shutdownNow();
    LOGGER.info("Legacy Client API stopped");
  }
}
