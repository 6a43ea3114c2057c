/*
 * Serves the legacy identities endpoint for GET only. A path naming an identity returns that
 * identity as XML, or 404 if none matches, and the bare path returns all identities the identity
 * manager lists as available. Each entry goes through createIdentity, so it carries the
 * most-recently-used and active flags.
 */
package ch.hin.hinac2.legacy.clientapi.handlers;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.clientapi.beans.Identities;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

public class IdentitiesHandler extends BaseHandler {

  public IdentitiesHandler(Configuration configuration, IdentityManager identityManager) {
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

      String requestURI = request.getRequestURI();

      // Needs at least one character after /identities/, so /clientapi/identities/abc selects abc,
      // while /clientapi/identities and /clientapi/identities/ fall through to the full list.
      if (requestURI.matches(".+/identities/.+$")) {
        // Takes everything after the first /identities/, including any further slashes.
        String identityName = requestURI.substring(requestURI.indexOf("/identities/") + "/identities/".length());


        // Looks up among the available ids from the identity manager, matching HIN id only and
        // taking the first hit.
        Optional<Identity> identity = this.identityManager.getAvailableHinIds().stream()
            .filter(configIdentity -> configIdentity.getHinId().equals(identityName))
            .findFirst();

        if (identity.isPresent()) {
          sendOk(response, createIdentity(identity.get()));
        } else {
          sendNotFound(response, "No identity found with name " + identityName);
        }
      } else {

        List<ch.hin.hinac2.legacy.clientapi.beans.Identity> identities = this.identityManager.getAvailableHinIds().stream()
            .map(this::createIdentity)
            .collect(Collectors.toList());

        sendOk(response, new Identities(identities));
      }
    } finally {
      logResponse(request, response);
    }
  }
}
