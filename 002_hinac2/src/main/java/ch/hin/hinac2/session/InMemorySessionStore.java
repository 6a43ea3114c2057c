/*
 * Keeps sessions in a HashSet guarded by the object's lock. removeAllSessions swaps in a new empty
 * set and returns the old one, which the caller then owns.
 */
package ch.hin.hinac2.session;

import java.util.HashSet;
import java.util.Set;

public class InMemorySessionStore implements SessionManager {

    private Set<Session> sessions = new HashSet<>();

    @Override
    public synchronized void addSession(Session session) {
        sessions.add(session);
    }

    @Override
    public synchronized Set<Session> removeAllSessions() {
        Set<Session> removed = sessions;
        sessions = new HashSet<>();
        return removed;
    }
}
