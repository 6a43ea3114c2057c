/*
 * Runs each task on the calling thread before execute returns, propagating exceptions.
 */
package ch.hin.hinac2.utils;

import java.util.concurrent.Executor;

public class SynchronousExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
