/*
 * Single-method callback interface; implementations registered through CTSdkService.addListener
 * get onProfilesUpdated with no arguments.
 */
package ch.hin.hinac2.backend;

public interface CTSdkListener {

    void onProfilesUpdated();

}
