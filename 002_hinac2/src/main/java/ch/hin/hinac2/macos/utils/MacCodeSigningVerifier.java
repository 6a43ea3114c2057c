/*
 * Checks an installer package by running pkgutil --check-signature on it and collecting every
 * output line on a separate thread. The installer is accepted only when pkgutil exits with 0 and
 * some output line contains the expected signer name. A two-party barrier holds the caller until
 * the reader thread has finished, so the output list is complete before it is searched. A failure
 * to spawn pkgutil, or an interruption while waiting, returns false.
 */
package ch.hin.hinac2.macos.utils;

import ch.hin.hinac2.utils.CodeSigningVerifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacCodeSigningVerifier implements CodeSigningVerifier {

    private final static Logger LOGGER = LoggerFactory.getLogger(MacCodeSigningVerifier.class);
    /**
     * Matched as a plain substring against each output line, not parsed from a certificate field.
     */
    private final static String SUBJECT_CN = "Example Vendor Ltd (TEAM_ID)";
    private final static String PATH_TO_PKGUTIL = "/usr/sbin/pkgutil";

    @Override
    public boolean verifyInstaller(File installer) {

        // Merging stderr into stdout lets one reader drain both streams, so messages that pkgutil
        // writes to stderr are also searched.
        ProcessBuilder b = new ProcessBuilder()
                .command(PATH_TO_PKGUTIL, "--check-signature", installer.getAbsolutePath())
                .redirectErrorStream(true);

        Process ps;

        // Spawn the process
        try {
            LOGGER.debug("Attempting to check installer located at: {}", installer);
            ps = b.start();
        } catch (IOException e) {
            LOGGER.error("Failed to verify installer, pkgutil process could not be spawned", e);
            return false;
        }

        // Synchronization barrier
        CyclicBarrier barrier = new CyclicBarrier(2);

        // Read output from the process and store step by step
        List<String> output = new ArrayList<>();
        // Draining the output keeps pkgutil from stalling on a full pipe. The barrier is awaited
        // even after a read error, so the caller's await can still return.
        new Thread("pkgutil-output-gobbler") {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()))) {
                    for (String s; (s = reader.readLine()) != null; )
                        output.add(s);
                } catch (IOException e) {
                    LOGGER.error("Error while reading pkgutil output", e);
                }
                LOGGER.debug("Finished reading pkgutil output");
                try {
                    barrier.await();
                } catch (Exception e) {
                    LOGGER.error("Error while waiting for barrier", e);
                }
            }
        }.start();

        // Wait for process to finish
        boolean signatureOk;

        try {
            int exitCode = ps.waitFor();
            // Both parties must arrive before either continues. Any exception here, from an
            // interrupt or a broken barrier, leads to false.
            barrier.await();

            LOGGER.debug("pkgutil exited with code: {}", exitCode);
            signatureOk = exitCode == 0;
        } catch (Exception e) {
            LOGGER.error("Interrupted while waiting for pkgutil process to complete", e);
            return false;
        }
        // This is false when pkgutil printed nothing, even if the exit code was 0.
        boolean publisherOk = output.stream().anyMatch(line -> line.contains(SUBJECT_CN));

        LOGGER.info("Installer package signature ok: {} publisher ok: {}", signatureOk, publisherOk);

        return signatureOk && publisherOk;
    }
}
