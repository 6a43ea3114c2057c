package ch.hin.hinac2.session;

import ch.hin.hinac2.HINEnv;

/**
 * A web session opened with the active identity, ended at logout through its handle.
 */
public class Session {

    private final HINEnv env;
    /**
     * Ends this session at logout. toString prints it, so logging a Session writes the handle.
     */
    private final String logoutHandle;

    public Session(HINEnv env, String logoutHandle) {
        this.env = env;
        this.logoutHandle = logoutHandle;
    }

    public HINEnv getEnv() {
        return env;
    }

    public String getLogoutHandle() {
        return logoutHandle;
    }

    @Override
    public String toString() {
        return "Session{env=" + env + ", logoutHandle='" + logoutHandle + "'}";
    }
}
