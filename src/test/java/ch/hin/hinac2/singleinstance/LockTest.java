/*
 * Tests Lock across processes. A child JVM running this class's main holds the lock on a file, and
 * the test checks that an acquire fails while the child lives and succeeds after it is killed. The
 * child prints its acquire result as its first output line, and the parent reads that line before
 * trying the lock itself, which fixes the order of the two acquires.
 */
package ch.hin.hinac2.singleinstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockTest {

    @TempDir
    Path dir;

    /** Holds the lock in a child process until it is killed. */
    public static void main(String[] args) throws Exception {
        // Printing tells the parent that the lock is held. The sleep keeps the process, and with
        // it the lock, alive longer than the test needs.
        System.out.println(new Lock(new File(args[0])).acquire());
        Thread.sleep(60_000);
    }

    @Test
    void anotherProcessHoldingTheLockBlocksUntilItDies() throws Exception {
        File lockFile = dir.resolve("client.lock").toFile();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child gets the same class path and LOG_DIR property as this JVM. Its stderr is
        // merged into the stream the test reads.
        Process holder = new ProcessBuilder(java, "-DLOG_DIR=" + System.getProperty("LOG_DIR"), "-cp", System.getProperty("java.class.path"), LockTest.class.getName(),
                lockFile.getAbsolutePath()).redirectErrorStream(true).start();
        try {
            String answer = new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine();
            assertEquals("true", answer);
            assertFalse(new Lock(lockFile).acquire());
        } finally {
            // Killing the child must release the lock even though the lock file stays behind.
            holder.destroyForcibly();
            holder.waitFor(10, TimeUnit.SECONDS);
        }
        assertTrue(lockFile.exists());
        assertTrue(new Lock(lockFile).acquire());
        // While the first Lock in this JVM still holds the file, a second Lock on it fails.
        assertFalse(new Lock(lockFile).acquire());
    }
}
