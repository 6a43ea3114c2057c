/*
 * Builds a map from device name to service name by reading the lines in order. A line matching the
 * first pattern stores a pending service name. The next line matching the second pattern stores
 * its device under that name and then clears it, so a device line with no name line before it maps
 * to null.
 */
package ch.hin.hinac2.macos.systemproxy.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a list of network services and the corresponding ports.
 *
 */
public final class NetworkServiceParser {

    private static final Pattern LINE1_REGULAR_EXPRESSION = Pattern.compile("\\(.*\\)\\s(.*)");
    private static final Pattern LINE2_REGULAR_EXPRESSION = Pattern.compile("\\(Hardware Port: ([^,]*), Device: ([^,\\)]*)\\)");

    private NetworkServiceParser() {
		super();
    }

    public static Map<String, String> parseNetworkServices(List<String> lines) {
    	Map<String, String> results = new HashMap<>();

    	String serviceName = null;
    	for (String l : lines) {
    		Matcher m1 = LINE1_REGULAR_EXPRESSION.matcher(l);
    		if (m1.matches()) {
    			serviceName = m1.group(1);
    		}

    		Matcher m2 = LINE2_REGULAR_EXPRESSION.matcher(l);
    		if (m2.matches()) {
    			// Group 2 is the device and becomes the key. For example, "(1) Wi-Fi" followed by
    			// "(Hardware Port: Wi-Fi, Device: en0)" gives en0 -> Wi-Fi, and a repeated device
    			// keeps its last service.
    			results.put(m2.group(2), serviceName);
    			serviceName = null;
    		}
    	}

    	return results;
    }
}
