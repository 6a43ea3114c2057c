package ch.hin.hinac2.utils;

import java.io.File;

/**
 * Checks the signature of a downloaded installer.
 */
public interface CodeSigningVerifier {

    /**
     * True only when the installer's signature checks out.
     */
    boolean verifyInstaller(File installer);
}
