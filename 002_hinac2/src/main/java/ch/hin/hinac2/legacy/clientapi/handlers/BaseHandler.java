/*
 * Common base for the legacy client API handlers, holding the shared configuration and identity
 * manager. Subclasses reply through its helpers: the error helpers only set a status, while sendOk
 * serializes a bean to XML with a declaration header. createIdentity turns a configured identity
 * into the legacy XML bean, computing whether it is the most recently used one and whether it is
 * the currently active one. logRequest and logResponse give every handler the same log format.
 */
package ch.hin.hinac2.legacy.clientapi.handlers;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.clientapi.beans.Identity;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.util.Optional;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseHandler extends HttpHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(BaseHandler.class);

  protected static final String XML_CONTENT_TYPE = "application/xml;charset=UTF-8";
  protected static final String TEXT_CONTENT_TYPE = "text/plain;charset=UTF-8";

  protected final Configuration configuration;
  protected final IdentityManager identityManager;

  public BaseHandler(Configuration configuration, IdentityManager identityManager) {
    this.configuration = configuration;
    this.identityManager = identityManager;
  }

  /**
   * Sets the status only; no body is written.
   */
  protected void sendInternalError(Response response) throws IOException {
    response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
  }

  protected void sendBadRequestError(Response response) throws IOException {
    response.setStatus(HttpStatus.BAD_REQUEST_400);
  }

  /**
   * The detail message goes with the 404 status; no body is written.
   */
  protected void sendNotFound(Response response, String detailMessage) {
    response.setStatus(HttpStatus.NOT_FOUND_404);
    response.setDetailMessage(detailMessage);
  }

  /**
   * Status and content type are set before the writer is used, since headers cannot change once
   * body output has started.
   */
  protected void sendOk(Response response, Object body) throws IOException {
    response.setStatus(HttpStatus.OK_200);
    response.setContentType(XML_CONTENT_TYPE);
    XmlMapper mapper = createMapper();
    mapper.writeValue(response.getWriter(), body);
  }

  /**
   * A new mapper is made on each call, with the XML declaration enabled so each body starts with
   * <?xml ...?>.
   */
  protected XmlMapper createMapper() {
    XmlMapper mapper = new XmlMapper();
    mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
    return mapper;
  }

  /**
   * Both flags need the HIN id and the environment to match. Example: a configured id abc in
   * environment A against a most recently used abc in environment B makes the first flag false.
   * The second argument is always an empty string.
   */
  protected Identity createIdentity(ch.hin.hinac2.config.beans.Identity identity) {
    Optional<ch.hin.hinac2.config.beans.Identity> mostRecentlyUsedIdentity = configuration.getConfig().getMostRecentlyUsedIdentity();
    Optional<ch.hin.hinac2.identity.Identity> activeIdentity = identityManager.getActiveIdentity();

    return new Identity(identity.getHinId(),
        "",
        mostRecentlyUsedIdentity.isPresent() &&
            mostRecentlyUsedIdentity.get().getHinId().equals(identity.getHinId()) &&
            mostRecentlyUsedIdentity.get().getHINEnv() == identity.getHINEnv(),
        activeIdentity.isPresent() &&
            activeIdentity.get().getHinId().equals(identity.getHinId()) &&
            activeIdentity.get().getEnvironment() == identity.getHINEnv());
  }

  /**
   * The context path and handler path are concatenated with no separator, giving the full request
   * path after the method.
   */
  protected void logRequest(Request request) {
    LOGGER.info("CLIENTAPI >> {} {}{}", request.getMethod().getMethodString(), request.getContextPath(), request.getHttpHandlerPath());
  }

  /**
   * Same format as logRequest, with the final status code appended after a colon.
   */
  protected void logResponse(Request request, Response response) {
    LOGGER.info("CLIENTAPI << {} {}{}: {}", request.getMethod().getMethodString(), request.getContextPath(), request.getHttpHandlerPath(),
        response.getStatus());
  }
}
