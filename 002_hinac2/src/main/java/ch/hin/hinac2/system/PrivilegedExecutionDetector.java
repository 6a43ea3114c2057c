package ch.hin.hinac2.system;

/**
 * Tells whether the client runs with administrator rights.
 */
public interface PrivilegedExecutionDetector {

    /**
     * True only while the running process holds administrator rights.
     */
    boolean isPrivileged();
}
