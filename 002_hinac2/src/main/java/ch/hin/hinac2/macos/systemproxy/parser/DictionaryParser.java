package ch.hin.hinac2.macos.systemproxy.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a dictionary.<br>
 * <br>
 * Supported format:<code>
 * <ul>
 *   <li><i>Key :</i> <i>Value</i> - first colon character is used as separator</li>
 *   <li>Empty lines are skipped</li>
 *   <li>Lines without separator are skipped</li>
 *   <li>Lines with an empty key or empty value are skipped</li>
 *   <li>Leading and trailing whitespace is not preserved</li>
 *   <li>For duplicate keys, the last value has precedence</li>
 * <ul>
 * </code>
 *
 */
public final class DictionaryParser {

    private DictionaryParser() {
		super();
    }

    /**
     * Parses a dictionary from lines of text. For format details,
     * see description of this class.
     * @param lines the lines to parse.
     * @return the parsed dictionary as a map. Map will be empty if lines are empty.
     */
    public static Map<String, String> parseDictionary(List<String> lines) {
    	// Returns a new mutable map on every call; a null list throws NullPointerException at the
    	// loop.
    	Map<String, String> dictionary = new HashMap<>();
    	for (String l : lines) {

    		int index = l.indexOf(':');
    		if (index == -1) {
    			// No separator character is present, skip this one
    			continue;
    		}

    		String key = l.substring(0, index).trim();
    		String value = l.substring(index + 1).trim();

    		// A line of only whitespace around a colon yields two empty strings and is dropped
    		// here.
    		if (key.length() == 0 || value.length() == 0) {
    			// Required parts are missing
    			continue;
    		}

    		// A later line with the same key overwrites the earlier value.
    		dictionary.put(key, value);
    	}

    	return dictionary;
    }
}
