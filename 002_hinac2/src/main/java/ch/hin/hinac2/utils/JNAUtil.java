package ch.hin.hinac2.utils;

import java.io.File;

public class JNAUtil {

    private static final String JNA_TMPDIR_PROPERTY = "jna.tmpdir";

    private JNAUtil() {
    }

    /**
     * JNA unpacks its dispatch library into jna.tmpdir; this points it at the client's runtime
     * directory unless it is set already.
     */
    public static void overrideDispatchLibraryDir() {
        // A jna.tmpdir that is already set, for example on the command line, is kept.
        if (System.getProperty(JNA_TMPDIR_PROPERTY) == null) {
            final File dispatchDir = new File(OSHelper.getRuntimeDirectory(), "jna");
            // The mkdirs result is ignored; a directory that already exists is fine.
            dispatchDir.mkdirs();
            System.setProperty(JNA_TMPDIR_PROPERTY, dispatchDir.getAbsolutePath());
        }
    }
}
