package ch.hin.hinac2.legacy.proxy.web;

/**
 * HINAuthType
 */
public enum HINAuthType {

  /** No active authentication yet */
  NONE(""),

  /** Force through HIN gateway */
  CLIENT("client"),

  /** Force though CRAM */
  AC2("ac2");

  /** HIN auth type cookie name */
  public static final String HIN_AUTH_TYPE_COOKIE_NAME = "HINAuthType";

  private final String httpCookieValue;

  /**
   * Create a new instance of a HINAuthType
   */
  HINAuthType(final String value) {
    this.httpCookieValue = value;
  }

  /**
   * Get the auth type by providing a value of the HINAuthType cookie.
   * An empty value maps to {@link #CLIENT}; unsupported / unknown values map to {@link #NONE}.
   *
   * @param httpCookieValueToMap httpCookieValue
   * @return HINAuthType
   */
  public static HINAuthType getFromValue(final String httpCookieValueToMap) {
    // Starts as NONE, so any value not matched below stays NONE.
    HINAuthType foundValue = NONE;

    // Matching ignores case, so "AC2" maps to AC2. A null value throws NullPointerException here.
    switch (httpCookieValueToMap.toLowerCase()) {
      // An empty cookie value counts as CLIENT, not NONE, which routes the request to the gateway.
      case "":
      case "client":
        foundValue = HINAuthType.CLIENT;
        break;

      case "ac2":
        foundValue = HINAuthType.AC2;
        break;

      default:
        break;
    }
    return foundValue;
  }

  /**
   * Getter for cookie name
   */
  public static String getCookieName() {
    return HINAuthType.HIN_AUTH_TYPE_COOKIE_NAME;
  }


  /**
   * Getter for cookie value
   */
  String getValue() {
    return this.httpCookieValue;
  }

  /**
   * Returns the {@value #HIN_AUTH_TYPE_COOKIE_NAME}=value
   * 
   * @return the value of the cookie header to be sent in the HTTP Request header
   */
  public String getCookieHeaderValue() {
    // For NONE this yields "HINAuthType=" with an empty value, and getFromValue maps that back to
    // CLIENT.
    return HINAuthType.HIN_AUTH_TYPE_COOKIE_NAME + "=" + this.httpCookieValue;
  }
}
