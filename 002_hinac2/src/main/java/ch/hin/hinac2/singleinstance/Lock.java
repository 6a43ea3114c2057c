package ch.hin.hinac2.singleinstance;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OS-level lock on a file. The lock is held until the process ends: a process that dies
 * leaves no lock behind.
 */
public class Lock {
    private static final Logger LOGGER = LoggerFactory.getLogger(Lock.class);

    // Held for the life of the process, so that the channel and its lock are never collected.
    private static FileLock heldLock;

    private final File lockFile;

    public Lock(File lockFile) {
        this.lockFile = lockFile;
    }

    /**
     * @return true if this process now holds the lock, false if another process holds it
     */
    public boolean acquire() {
        try {
            // Opening with "rw" creates the lock file when it does not exist yet.
            final FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
            final FileLock lock;
            try {
                lock = channel.tryLock();
            }
            catch (OverlappingFileLockException e) {
                channel.close();
                return false;
            }
            // Null means another process holds the lock; the channel is closed so the file stays
            // unopened here.
            if (lock == null) {
                channel.close();
                return false;
            }
            heldLock = lock;
            return true;
        }
        catch (IOException e) {
            LOGGER.error("Failed to lock {}", lockFile, e);
            return false;
        }
    }
}
