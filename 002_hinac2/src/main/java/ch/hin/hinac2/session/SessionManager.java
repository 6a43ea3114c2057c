package ch.hin.hinac2.session;

import java.util.Set;

public interface SessionManager {

    /**
     * InMemorySessionStore keeps each Session object once; adding the same object twice has no
     * effect.
     */
    void addSession(Session session);

    /**
     * Takes every session out of the store.
     */
    Set<Session> removeAllSessions();
}
