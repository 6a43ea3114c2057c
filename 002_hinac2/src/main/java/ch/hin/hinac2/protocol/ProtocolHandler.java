package ch.hin.hinac2.protocol;

import ch.hin.hinac2.signature.Challenge;

/**
 * Receives the requests of "hinauth:" URIs.
 */
public interface ProtocolHandler {

    void onLoginRequested();

    /**
     * Used for a URI that carries a challenge; the other overload takes none.
     */
    void onLoginRequested(Challenge challenge);

    void onLogoutRequested();

    /**
     * @param screen the URI's path, or null
     */
    void onShowRequested(String screen);
}
