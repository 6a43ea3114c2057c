package ch.hin.hinac2.update;

import java.nio.file.Path;

/**
 * The returned boolean only tells whether the service was started; installation may still fail
 * afterwards.
 */
public interface UpdateServiceInvoker {

    /**
     * Start an update, by invoking the update service with the given installer.
     *
     * @param installer path of installer package
     * @return true, if the service has been successfully invoked, false otherwise
     */
    boolean startUpdate(Path installer);

}
