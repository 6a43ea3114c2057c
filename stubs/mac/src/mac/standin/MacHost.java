/*
 * Stand-in for macOS's part of starting the client on this Linux machine: JNA is made to report
 * macOS (os.name is changed only while com.sun.jna.Platform initialises, so JavaFX, AWT, Netty and
 * junixsocket still see Linux), it loads its Linux dispatch library, and it finds the stand-in
 * frameworks (libSystem.so, libSecurity.so, libCoreFoundation.so, built from stubs/mac/native).
 *
 * Usage: MacHost <folder of the stand-in frameworks> [client arguments...]
 */
package mac.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public final class MacHost {

    private MacHost() {
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        prepare(Paths.get(args[0]));
        ch.hin.hinac2.macos.Main.main(Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Must run before anything touches JNA.
     */
    public static void prepare(Path frameworkDir) throws IOException, ClassNotFoundException {
        String arch = System.getProperty("os.arch").equals("aarch64") ? "aarch64" : "x86-64";
        Path dispatchDir = Files.createDirectories(frameworkDir.resolve("jnidispatch"));
        try (InputStream in = MacHost.class.getResourceAsStream("/com/sun/jna/linux-" + arch + "/libjnidispatch.so")) {
            Files.copy(in, dispatchDir.resolve("libjnidispatch.so"), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("jna.boot.library.path", dispatchDir.toAbsolutePath().toString());
        System.setProperty("jna.library.path", frameworkDir.toAbsolutePath().toString());

        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            Class.forName("com.sun.jna.Platform");
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
