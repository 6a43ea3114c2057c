/*
 * Exposes one flag saying whether legacy components are disabled.
 */
package ch.hin.hinac2;

public interface AppContext {
    boolean isLegacyComponentsDisabled();
}
