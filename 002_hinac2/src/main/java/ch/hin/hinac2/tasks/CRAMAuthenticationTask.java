/*
 * Answers one web-login challenge for one identity, as a Runnable meant for a worker thread. It
 * asks the credential-mapper service for the server time in the challenge's environment and builds
 * a Response from that time. It then has the service authenticate the CRAM session with the
 * identity's EdDSA key pair. Only then, and only when the challenge carries a logout handle, does
 * it record a Session so that a later logout can end it.
 */
package ch.hin.hinac2.tasks;

import ch.hin.hinac2.backend.CredMapperException;
import ch.hin.hinac2.backend.CredMapperService;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.session.Session;
import ch.hin.hinac2.session.SessionManager;
import ch.hin.hinac2.signature.Challenge;
import ch.hin.hinac2.signature.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a web-login challenge with the active identity and keeps the session it opens, so that
 * logging out ends it.
 */
public class CRAMAuthenticationTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CRAMAuthenticationTask.class);

    private final Challenge challenge;
    private final Identity identity;
    private final CredMapperService credMapperService;
    private final SessionManager sessionManager;
    private final Configuration configuration;

    public CRAMAuthenticationTask(Challenge challenge, Identity identity, CredMapperService credMapperService,
                                  SessionManager sessionManager, Configuration configuration) {
        this.challenge = challenge;
        this.identity = identity;
        this.credMapperService = credMapperService;
        this.sessionManager = sessionManager;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        try {
            // The response carries the server's clock in seconds, not the local one, so a skewed
            // local clock does not change the timestamp sent back.
            long serverTime = credMapperService.getTime(challenge.getEnv()).getTimestampSeconds();
            Response response = new Response(identity.getHinId(), challenge.getSessionId(), serverTime);
            // If this throws, the catch below skips the session step, so only authenticated
            // challenges are ever recorded.
            credMapperService.authenticateCramSession(identity.getCredentials().getEdDsaKeypair(), challenge, response);
            // A challenge without a logout handle is still answered, but no session is kept for
            // it.
            if (challenge.getLogoutHandle() != null) {
                sessionManager.addSession(new Session(challenge.getEnv(), challenge.getLogoutHandle()));
            }
            LOGGER.info("Answered login challenge {} for {}", challenge.getSessionId(), identity.getHinId());
        } catch (CredMapperException e) {
            LOGGER.error("Failed to answer login challenge {}", challenge, e);
        }
    }
}
