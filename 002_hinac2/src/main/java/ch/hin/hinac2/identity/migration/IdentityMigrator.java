/*
 * Each runMigration call lists the folder afresh and calls importIdentity for every matching
 * keystore. As a result, a second call imports every keystore again. The ID comes from the file
 * name, and the last login time from the file's modification time.
 */
package ch.hin.hinac2.identity.migration;

import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.utils.OSHelper;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the identities of HIN Client 1: each PKCS#12 keystore "&lt;hinId&gt;.p12" in its
 * configuration folder. They are migrated at their first activation.
 */
public class IdentityMigrator {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityMigrator.class);
    private static final String KEYSTORE_SUFFIX = ".p12";

    private final IdentityManager identityManager;
    private final File hc1ConfigDir;

    public IdentityMigrator(IdentityManager identityManager) {
        this(identityManager, OSHelper.getHINClient1ConfigDir());
    }

    public IdentityMigrator(IdentityManager identityManager, File hc1ConfigDir) {
        this.identityManager = identityManager;
        this.hc1ConfigDir = hc1ConfigDir;
    }

    public void runMigration() throws IdentityException {
        // The suffix match ignores case, so "Alice.P12" is also picked up. listFiles returns null
        // when the folder is missing or cannot be read.
        File[] keystores = hc1ConfigDir.listFiles((dir, name) -> name.toLowerCase().endsWith(KEYSTORE_SUFFIX));
        if (keystores == null || keystores.length == 0) {
            LOGGER.info("No HIN Client 1 identities found in {}", hc1ConfigDir);
            return;
        }
        for (File keystore : keystores) {
            String name = keystore.getName();
            // Strips the four-character suffix and lowercases the rest, so "Alice.P12" gives
            // "alice".
            String hinId = name.substring(0, name.length() - KEYSTORE_SUFFIX.length()).toLowerCase();
            LOGGER.info("Importing HIN Client 1 identity {} from {}", hinId, keystore);
            // An IdentityException thrown here ends the loop, so no keystore after the failing one
            // is imported.
            identityManager.importIdentity(hinId, keystore.getAbsolutePath(), null, new Date(keystore.lastModified()));
        }
    }
}
