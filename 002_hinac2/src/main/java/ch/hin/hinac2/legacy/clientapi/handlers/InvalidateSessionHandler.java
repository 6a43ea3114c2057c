/*
 * Serves the legacy invalidate_session endpoint: a POST logs out the current session through the
 * identity manager and confirms in plain text, while any other method gets 400. The request is
 * logged before the work and the response after it, even when a step throws.
 */
package ch.hin.hinac2.legacy.clientapi.handlers;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;

import java.io.IOException;

import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;

public class InvalidateSessionHandler extends BaseHandler {
  public InvalidateSessionHandler(Configuration configuration, IdentityManager identityManager) {
    super(configuration, identityManager);
  }

  @Override
  public void service(Request request, Response response) throws Exception {
    logRequest(request);
    try {
      if (request.getMethod() == Method.POST) {
        invalidateSession(request, response);
      } else {
        sendBadRequestError(response);
      }
    } finally {
      logResponse(request, response);
    }
  }

  private void invalidateSession(Request request, Response response) throws IOException {
    // Logout comes first; the OK status and confirmation text are written only once it returns
    // without throwing.
    this.identityManager.logout(false);

    response.setStatus(HttpStatus.OK_200);
    response.setContentType(TEXT_CONTENT_TYPE);
    response.getWriter().write("Session was successfully invalidated");
  }
}
