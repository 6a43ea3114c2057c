/*
 * Serves the legacy active_identity endpoint: GET reports the identity the configuration records
 * as most recently used, and POST switches to a named identity. A POST logs out the current
 * session, optionally prompts to activate the chosen identity, and replies with that identity as
 * XML. Other methods get 400, and every request is logged before and after handling.
 */
package ch.hin.hinac2.legacy.clientapi.handlers;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.IdentityManager;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

public class ActiveIdentityHandler extends BaseHandler {
  public ActiveIdentityHandler(Configuration configuration, IdentityManager identityManager) {
    super(configuration, identityManager);
  }

  @Override
  public void service(Request request, Response response) throws Exception {
    logRequest(request);
    // logResponse sits in finally, so the outcome is logged even when a step throws.
    try {
      if (request.getMethod() == Method.GET) {
        sendActiveIdentity(request, response);
      } else if (request.getMethod() == Method.POST) {
        activateIdentity(request, response);
      } else {
        sendBadRequestError(response);
      }
    } finally {
      logResponse(request, response);
    }
  }

  private void sendActiveIdentity(Request request, Response response) throws IOException {
    // Reads the configuration's most-recently-used identity, not the identity manager's active
    // one.
    Optional<Identity> mostRecentlyUsedIdentity = configuration.getConfig().getMostRecentlyUsedIdentity();

    if (mostRecentlyUsedIdentity.isPresent()) {
      sendOk(response, createIdentity(mostRecentlyUsedIdentity.get()));
    } else {
      sendNotFound(response, "No identity is currently active");
    }
  }

  private void activateIdentity(Request request, Response response) throws IOException {
    String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

    // The body is treated as form-encoded data; false tells the decoder there is no path part, so
    // e.g. name=abc&authenticate=true yields name -> [abc] and authenticate -> [true].
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(body, false);
    Map<String, List<String>> parameters = queryStringDecoder.parameters();

    if (!parameters.containsKey("name")) {
      sendBadRequestError(response);
      return;
    }

    // Only the first value counts when the name is repeated.
    String name = parameters.get("name").get(0);

    // Matched on HIN id alone against the configured identities; the environment is ignored and
    // the first match wins.
    Optional<Identity> identity = configuration.getConfig().getIdentities().stream()
        .filter(i -> i.getHinId().equals(name))
        .findFirst();

    if (identity.isEmpty()) {
      sendNotFound(response, "No identity found with name " + name);
      return;
    }

    boolean authenticate = false;

    if (parameters.containsKey("authenticate")) {
      // Any value other than true, in any letter case, leaves authentication off, as does omitting
      // the parameter.
      authenticate = parameters.get("authenticate").get(0).equalsIgnoreCase("true");
    }

    // Logout always
    identityManager.logout(false);

    if (authenticate) {
      // Reached only after the logout, so activating the chosen identity follows the end of the
      // previous session.
      identityManager.promptForActivation(AuthenticationSource.CLIENT_API, identity.get());
    }

    sendOk(response, createIdentity(identity.get()));
  }
}
