/*
 * Serves the legacy status endpoint: a GET returns the application version and the four legacy
 * proxy ports from configuration as XML, and other methods get 400.
 */
package ch.hin.hinac2.legacy.clientapi.handlers;

import ch.hin.hinac2.Version;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.clientapi.beans.Status;

import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

public class StatusHandler extends BaseHandler {
  public StatusHandler(Configuration configuration, IdentityManager identityManager) {
    super(configuration, identityManager);
  }

  @Override
  public void service(Request request, Response response) throws Exception {
    logRequest(request);
    try {
      if (request.getMethod() != Method.GET) {
        sendBadRequestError(response);
        return;
      }
      // connected is always reported as true; the ports are read from configuration on each
      // request, so changed settings show up without restarting the API.
      sendOk(response, new Status(
          Version.getVersion(), true,
              this.configuration.getConfig().getLegacy().getHttpProxyPort(),
              this.configuration.getConfig().getLegacy().getPop3ProxyPort(),
              this.configuration.getConfig().getLegacy().getSmtpProxyPort(),
              this.configuration.getConfig().getLegacy().getImapProxyPort()));
    } finally {
      logResponse(request, response);
    }
  }
}
