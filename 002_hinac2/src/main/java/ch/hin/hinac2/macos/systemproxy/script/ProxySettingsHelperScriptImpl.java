package ch.hin.hinac2.macos.systemproxy.script;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy settings helper script.
 *
 */
public class ProxySettingsHelperScriptImpl implements ProxySettingsHelperScript {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProxySettingsHelperScriptImpl.class);
    private final static String PROXY_SETTINGS_COMMAND = "proxysettings";
    private final static String PROXY_SETTINGS_COMMAND_PROPERTY = "proxysettingscommand";

    private static final String COMMAND_GET_NETWORK_STATE = "get_network_state";
	private static final String COMMAND_GET_NETWORK_SERVICES = "get_network_services";
	private static final String COMMAND_GET_PROXY_SETTINGS = "get_proxy_settings";
	private static final String COMMAND_SET_HTTP_PROXY = "set_http_proxy";
	private static final String COMMAND_ENABLE_AUTO_PROXY = "enable_auto_proxy";
	private static final String COMMAND_DISABLE_AUTO_PROXY = "disable_auto_proxy";

	private static final String PROXY_ON = "on";
	private static final String PROXY_OFF = "off";

	private final String helperScript;
	

    /**
     * Creates an instance.
     * @param scriptDirectory the directory in which to find the helper script.
     */
	public ProxySettingsHelperScriptImpl(String scriptDirectory) {
		super();
        // A non-empty system property replaces the whole script path and is used unchanged,
        // possibly relative.
        String overrideProxySettingsCommand = System.getProperty(PROXY_SETTINGS_COMMAND_PROPERTY);

        String helperScript;

        if (overrideProxySettingsCommand == null || overrideProxySettingsCommand.length() == 0) {
            // Without the override the script is "proxysettings" in the given directory, made
            // absolute.
            File f = new File(scriptDirectory, PROXY_SETTINGS_COMMAND);
            helperScript = f.getAbsolutePath();
        } else {
            helperScript = overrideProxySettingsCommand;
        }

        this.helperScript = helperScript;
        LOGGER.debug("Proxy settings helper script path: {}", helperScript);
    }

    /**
     * Returns the network state.
     * @return the output lines describing the network state.
     * @throws IOException if invoking the proxy settings script fails.
     */
    @Override
    public List<String> getNetworkState() 
    		throws IOException {
    	
    	// Each call builds a fresh argument list of script path, command word and any arguments.
    	List<String> command = new ArrayList<>();
    	command.add(helperScript);
    	command.add(COMMAND_GET_NETWORK_STATE);
    	
    	return ExternalToolLauncher.runExternalTool(command);
	}

    /**
     * Returns the list of network services.
     * @return the names of the network services.
     * @throws IOException if invoking the proxy settings script fails.
     */
    @Override
    public List<String> getNetworkServices()
            throws IOException {
    	
    	List<String> command = new ArrayList<>();
    	command.add(helperScript);
    	command.add(COMMAND_GET_NETWORK_SERVICES);
    	
    	return ExternalToolLauncher.runExternalTool(command);
	}

    /**
     * Returns the proxy settings. For each network service, two entries
     * are returned separated by '=':<br>
     * <br>
     * {Network name}={host connection string}"<br>
     * <br>
     * Example:<br> 
     * "Ethernet=enp0s25:192.168.1.94:255.255.255.0:*none;enp0s25s=none:192.168.1.94:255.255.255:none:ftp:none:gopher:none:socks:none"
     * <br>
     * @return the proxy settings.
     * @throws IOException if invoking the proxy settings script fails.
     */
    @Override
    public List<String> getProxySettings()
            throws IOException {
    	
    	List<String> command = new ArrayList<>();
    	command.add(helperScript);
    	command.add(COMMAND_GET_PROXY_SETTINGS);
    	
    	return ExternalToolLauncher.runExternalTool(command);
	}

    /**
     * Configures an HTTP proxy.
     * @param networkName the network name.
     * @param host the host name of the proxy host.
     * @param port the port of the proxy host.
     * @param enabled <code>true</code> to enable the proxy, <code>false</code>
     * to disable it.
     * @throws IOException if invoking the proxy settings script fails.
     */
    @Override
    public void setHttpProxy(String networkName,
        String host, String port, boolean enabled)
            throws IOException {

    	List<String> command = new ArrayList<>();
    	command.add(helperScript);
    	command.add(COMMAND_SET_HTTP_PROXY);
    	// The arguments follow the command word in this fixed order, which the script reads by
    	// position.
    	command.add(networkName);
    	command.add(host);
    	command.add(port);
    	// The state is passed as the word "on" or "off", not as a boolean.
    	if (enabled) {
    		command.add(PROXY_ON);
    	} else {
    		command.add(PROXY_OFF);
    	}
    	
    	// Output is ignored; only a non-zero exit, reported as IOException, signals failure.
    	ExternalToolLauncher.runExternalTool(command);
    }

    /**
     * Enables automatic proxy configuration (PAC).
     * @param networkName the network to configure.
     * @throws IOException if invoking the proxy settings script fails.
     */
    @Override
    public void enableAutoProxy(String networkName)
            throws IOException {
    	
    	List<String> command = new ArrayList<>();
    	command.add(helperScript);
    	command.add(COMMAND_ENABLE_AUTO_PROXY);
    	// The network name is a single argument, so names with spaces need no quoting.
    	command.add(networkName);
    	
    	ExternalToolLauncher.runExternalTool(command);
	}

    /**
     * Disables automatic proxy configuration (PAC).
     * @param networkName the network to configure.
     * @throws IOException if invoking the proxy settings script fails.
     */
    @Override
    public void disableAutoProxy(String networkName)
            throws IOException {

    	List<String> command = new ArrayList<>();
    	command.add(helperScript);
    	command.add(COMMAND_DISABLE_AUTO_PROXY);
    	command.add(networkName);
    	
    	ExternalToolLauncher.runExternalTool(command);
	}
}
