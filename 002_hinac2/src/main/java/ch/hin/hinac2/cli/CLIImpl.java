/*
 * Serves legacy client API requests for a CLI, leaving start and stop to subclasses. handleRequest
 * dispatches on the request type to one private handler; each handler reads the shared
 * configuration or identity manager, may log out or prompt for activation, and serialises a legacy
 * bean to XML as the response payload. Any failure inside a handler, and any unknown type, becomes
 * an INTERNAL_ERROR response instead of an exception. Identity lookups match by HIN id only, while
 * the active and most recently used flags also require the same environment.
 */
package ch.hin.hinac2.cli;

import ch.hin.hinac2.Version;
import ch.hin.hinac2.cli.messages.Messages;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.clientapi.beans.Identities;
import ch.hin.hinac2.legacy.clientapi.beans.Status;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CLIImpl implements CLI {

    private final static Logger LOGGER = LoggerFactory.getLogger(CLIImpl.class);

    protected final Configuration configuration;
    protected final IdentityManager identityManager;

    public CLIImpl(Configuration configuration, IdentityManager identityManager) {
        this.configuration = configuration;
        this.identityManager = identityManager;
    }

    @Override
    public Messages.CLIResponse handleRequest(Messages.CLIRequest request) {
        // A null request is a caller error and is thrown, not turned into an INTERNAL_ERROR
        // response like the failures below.
        if (request == null) {
            throw new IllegalArgumentException("Request must not be null");
        }

        LOGGER.info("Handling request type: {}", request.getType());

        try {
            Messages.CLIResponse response;
            switch (request.getType()) {
                case REQUEST_TYPE_LEGACY_STATUS:
                    response = handleLegacyStatusRequest(request);
                    break;
                case REQUEST_TYPE_LEGACY_GET_IDENTITY:
                    response = handleLegacyGetIdentityRequest(request);
                    break;
                case REQUEST_TYPE_LEGACY_GET_IDENTITIES:
                    response = handleLegacyGetIdentitiesRequest(request);
                    break;
                case REQUEST_TYPE_LEGACY_GET_ACTIVE_IDENTITY:
                    response = handleLegacyGetActiveIdentityRequest(request);
                    break;
                case REQUEST_TYPE_LEGACY_SET_ACTIVE_IDENTITY:
                    response = handleLegacySetActiveIdentityRequest(request);
                    break;
                case REQUEST_TYPE_LEGACY_INVALIDATE_SESSION:
                    response = handleLegacyInvalidateSessionRequest(request);
                    break;
                // Types without a handler still produce a response rather than an exception, with
                // INTERNAL_ERROR and a fixed message.
                default:
                    response = Messages.CLIResponse.newBuilder()
                            .setResult(CLIResult.INTERNAL_ERROR.getCode())
                            .setErrorMessage("Unknown request type")
                            .build();
            }
            LOGGER.info("Finished handling request type: {}", request.getType());
            return response;
        } catch (Exception ex) {
            LOGGER.error("Failed to handle request type: " + request.getType(), ex);
            // Objects.toString falls back to the exception's toString when getMessage is null, so
            // an exception without a message still reports its type.
            return Messages.CLIResponse.newBuilder()
                    .setResult(CLIResult.INTERNAL_ERROR.getCode())
                    .setErrorMessage(Objects.toString(ex.getMessage(), ex.toString()))
                    .build();
        }

    }

    private Messages.CLIResponse handleLegacyStatusRequest(Messages.CLIRequest request) throws IOException {
        // Reports the version and the four legacy proxy ports (HTTP, POP3, SMTP, IMAP) from
        // configuration; the result is always SUCCESS.
        Status status = new Status(Version.getVersion(), true,
                configuration.getConfig().getLegacy().getHttpProxyPort(),
                configuration.getConfig().getLegacy().getPop3ProxyPort(),
                configuration.getConfig().getLegacy().getSmtpProxyPort(),
                configuration.getConfig().getLegacy().getImapProxyPort());
        return Messages.CLIResponse.newBuilder()
                .setResult(CLIResult.SUCCESS.getCode())
                .setPayload(toLegacyXML(status))
                .build();
    }

    private Messages.CLIResponse handleLegacyGetIdentityRequest(Messages.CLIRequest request) throws IOException {
        // Searches the identities the identity manager reports as available, comparing only the
        // HIN id with the request's login id; the first match wins, so the same id in two
        // environments yields whichever is listed first.
        Optional<Identity> possibleIdLegacy = identityManager.getAvailableHinIds().stream().filter(identity -> identity.getHinId().equals(request.getLoginId())).findFirst();
        Messages.CLIResponse.Builder responseBuilder = Messages.CLIResponse.newBuilder();
        if (possibleIdLegacy.isPresent()) {
            ch.hin.hinac2.legacy.clientapi.beans.Identity identity = toLegacyIdentity(possibleIdLegacy.get());
            return responseBuilder
                    .setResult(CLIResult.SUCCESS.getCode())
                    .setPayload(toLegacyXML(identity))
                    .build();
        } else {
            // No match returns NOT_FOUND with no payload.
            return responseBuilder
                    .setResult(CLIResult.NOT_FOUND.getCode())
                    .build();
        }
    }

    private Messages.CLIResponse handleLegacyGetIdentitiesRequest(Messages.CLIRequest request) throws IOException {
        // Every available identity is converted; an empty list still yields SUCCESS with an empty
        // Identities document.
        Identities identities = new Identities(identityManager.getAvailableHinIds().stream().map(this::toLegacyIdentity).collect(Collectors.toList()));
        return Messages.CLIResponse.newBuilder()
                .setResult(CLIResult.SUCCESS.getCode())
                .setPayload(toLegacyXML(identities))
                .build();
    }

    private Messages.CLIResponse handleLegacyGetActiveIdentityRequest(Messages.CLIRequest request) throws IOException {
        // The identity reported here is the configuration's most recently used one, not the
        // identity manager's current session.
        Optional<Identity> mostRecentlyUsedIdentity = configuration.getConfig().getMostRecentlyUsedIdentity();

        Messages.CLIResponse.Builder responseBuilder = Messages.CLIResponse.newBuilder();
        if (mostRecentlyUsedIdentity.isPresent()) {
            ch.hin.hinac2.legacy.clientapi.beans.Identity identity = toLegacyIdentity(mostRecentlyUsedIdentity.get());
            return responseBuilder
                    .setResult(CLIResult.SUCCESS.getCode())
                    .setPayload(toLegacyXML(identity))
                    .build();
        } else {
            return responseBuilder
                    .setResult(CLIResult.NOT_FOUND.getCode())
                    .build();
        }
    }

    private Messages.CLIResponse handleLegacySetActiveIdentityRequest(Messages.CLIRequest request) throws IOException {
        Messages.CLIResponse.Builder responseBuilder = Messages.CLIResponse.newBuilder();

        // Unlike the get-identity lookup, this searches all configured identities, not just the
        // available ones; an unknown id returns NOT_FOUND before any logout.
        Optional<Identity> id = configuration.getConfig().getIdentities().stream().filter(identity -> identity.getHinId().equals(request.getLoginId())).findFirst();
        if (id.isEmpty()) {
            return responseBuilder
                    .setResult(CLIResult.NOT_FOUND.getCode())
                    .build();
        } else {
            // The current session is ended before switching, even when authenticate is false, in
            // which case no new identity is activated here.
            identityManager.logout(false);
            if (request.getAuthenticate()) {
                identityManager.promptForActivation(AuthenticationSource.CLI, id.get());
            }
            // Built after the logout and any prompt, so its flags reflect the state at that
            // moment.
            ch.hin.hinac2.legacy.clientapi.beans.Identity identity = toLegacyIdentity(id.get());
            return Messages.CLIResponse.newBuilder()
                    .setResult(CLIResult.SUCCESS.getCode())
                    .setPayload(toLegacyXML(identity))
                    .build();
        }
    }

    private Messages.CLIResponse handleLegacyInvalidateSessionRequest(Messages.CLIRequest request) throws IOException {
        // Always SUCCESS unless logout throws, which handleRequest turns into INTERNAL_ERROR.
        identityManager.logout(false);
        return Messages.CLIResponse.newBuilder()
                .setResult(CLIResult.SUCCESS.getCode())
                .build();
    }

    private String toLegacyXML(Object o) throws IOException {
        XmlMapper xmlMapper = new XmlMapper();
        // Without the XML declaration the payload starts directly at the bean's root element.
        xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false);
        return xmlMapper.writeValueAsString(o);
    }

    /**
     * The second field is always an empty string. The third flag is true only if the most recently
     * used identity has the same HIN id and environment, and the fourth likewise for the manager's
     * active identity; for example, an id abc configured in two environments is flagged only for
     * the one whose environment matches.
     */
    private ch.hin.hinac2.legacy.clientapi.beans.Identity toLegacyIdentity(Identity id) {
        final Optional<Identity> mostRecentlyUsedIdentity = configuration.getConfig().getMostRecentlyUsedIdentity();
        final Optional<ch.hin.hinac2.identity.Identity> activeIdentity = identityManager.getActiveIdentity();
        return new ch.hin.hinac2.legacy.clientapi.beans.Identity(
                id.getHinId(),
                "",
                mostRecentlyUsedIdentity.isPresent() && mostRecentlyUsedIdentity.get().getHinId().equals(id.getHinId()) && (mostRecentlyUsedIdentity.get().getHINEnv() == id.getHINEnv()),
                activeIdentity.isPresent() && (activeIdentity.get().getHinId().equals(id.getHinId()) && activeIdentity.get().getEnvironment() == id.getHINEnv())
        );
    }


}
