package ch.hin.hinac2.utils;

import java.nio.charset.StandardCharsets;

public class URLEncoder {

    private URLEncoder() {
    }

    /**
     * Form encoding: spaces become "+" and other unsafe characters become percent-escaped UTF-8
     * bytes; the fully qualified call avoids this class's own name.
     */
    public static String urlEncode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
