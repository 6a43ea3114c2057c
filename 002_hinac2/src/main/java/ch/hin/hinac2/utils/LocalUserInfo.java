/*
 * Reads the host name and the OS user name once at construction and substitutes "N/A" for either
 * one that cannot be found.
 */
package ch.hin.hinac2.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The names of this computer and of the user running the client.
 */
public class LocalUserInfo {

    private final String computerName;
    private final String localUserName;

    public LocalUserInfo() {
        String name;
        try {
            // The host name can require a name lookup; after construction the getters only return
            // the values stored here.
            name = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            name = "N/A";
        }
        this.computerName = name;
        // Falls back to "N/A" when the user.name property is unset.
        this.localUserName = System.getProperty("user.name", "N/A");
    }

    public String getComputerName() {
        return computerName;
    }

    public String getLocalUserName() {
        return localUserName;
    }
}
