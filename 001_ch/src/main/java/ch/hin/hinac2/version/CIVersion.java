/*
 * Holds the application version string as a constant in a non-instantiable class.
 */
package ch.hin.hinac2.version;

public class CIVersion {
    // major.minor.patch-tag
    public static final String VERSION = "4.0.3-0";

    private CIVersion() {
    }
}
