package ch.hin.hinac2.legacy.proxy.web;

import ch.hin.hinac2.legacy.proxy.ProxyException;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a HttpRequest (non HttpsRequest) and - based on configuration and request headers - evaluates the fate of an HTTP request. The result can be
 * fairly simple, see {@link Decision}, or compound containing the CRAM redirect URL.
 */
public class DecisionGraph {

  private static final Logger LOGGER = LoggerFactory.getLogger(DecisionGraph.class);
  private final WebProxyConfigUtil webProxyConfigUtil;

  /**
   * Create a new decision graph instance
   */
  DecisionGraph(final WebProxyConfigUtil webProxyConfigUtil) {
    this.webProxyConfigUtil = webProxyConfigUtil;
  }

  /**
   * Helper getter
   */
  WebProxyConfigUtil getWebProxyConfigUtil() {
    return this.webProxyConfigUtil;
  }

  /**
   * Inspects the request in regards with the configuration to find out further action.
   * <ul>
   * <li>CONNECT requests and requests to non-whitelisted domains are passed through.</li>
   * <li>Whitelisted domains are routed through the HIN GW or CRAM-ed, depending on the configured rules and the HINAuthType cookie.</li>
   * </ul>
   * 
   * @return the graph decision, never null
   * @throws ProxyException if the decision could not be derived
   */
  Result makeDecision(final HttpRequest request) throws ProxyException {

    final String method = request.getMethod().name(); // HTTP method of the current request
    final String uri = request.getUri(); // Currently requested URI

    try {
      // Each rule lookup returns the matched rule value, or null when nothing matched; the
      // branches below test for null rather than a boolean.
      final String isReqDomainWhiteListed = this.webProxyConfigUtil.isDomainWhiteListed(request);
      final String forceProxyForUserAgent = this.webProxyConfigUtil.shouldForceProxyForUserAgent(request);
      final String forceCramForDomains = this.webProxyConfigUtil.shouldForceCram(request);
      final String forceProxyForDomains = this.webProxyConfigUtil.isDomainProxyListed(request);
      final String forceCramForUserAgent = this.webProxyConfigUtil.shouldForceCramForUserAgent(request);
      final boolean isConnectHttpMethod = request.getMethod() == HttpMethod.CONNECT;

      // extract HINAuthType
      final HINAuthType hinAuthType = this.webProxyConfigUtil.getHinAuthTypeFromCookieHeader(request);
      // The %b format prints true for any non-null string, so the log shows whether each rule
      // matched, not the rule value.
      LOGGER.debug(String.format(
          "uri: '%s' method: '%s', 'isReqDomainWhiteListed': %b, 'forceProxyForUserAgent':%b, 'forceCramForDomains':%b, 'forceProxyForDomains':%b, 'forceCramForUserAgent':%b, 'isConnectHttpMethod':%b, 'hinAuthType':%s",
          uri, method, isReqDomainWhiteListed, forceProxyForUserAgent, forceCramForDomains, forceProxyForDomains, forceCramForUserAgent, isConnectHttpMethod, hinAuthType.name()));
            

      // The order of these branches sets the precedence: CONNECT, then non-whitelisted, then
      // user-agent proxy, then domain CRAM, then domain proxy, then the cookie, then user-agent
      // CRAM. The first match wins, so reordering changes routing.
      if (request.getMethod() == HttpMethod.CONNECT) {
        LOGGER.info("{} {} --> HTTPS pass-through (CONNECT)", method , uri);
        return new Result(Decision.HTTPS_PASSTHROUGH);
      } else if (isReqDomainWhiteListed == null) {
        LOGGER.info("{} {} --> HTTP pass-through", method, uri);
        return new Result(Decision.HTTP_PASSTHROUGH);
      } else
      if (forceProxyForUserAgent != null) {
        // user-agent is set for the forced route through the HIN gateway
        LOGGER.info("{} {} --> forceProxyForUserAgent rule matched: {}", method, uri, forceProxyForUserAgent);
        return new Result(Decision.HIN_GW);
      } else if (forceCramForDomains != null) {
        // If force-cram is set
        LOGGER.info("{} {} --> forceCramForDomain rule matched: {}", method, uri, forceCramForDomains);
        return handleCram(request, forceCramForDomains);
      } else if (forceProxyForDomains != null) {
        LOGGER.info("{} {} --> forceProxyForDomains rule matched: {}", method, uri, forceProxyForDomains);
        return new Result(Decision.HIN_GW);
      } else if (HINAuthType.CLIENT == hinAuthType) {
        LOGGER.info("{} {} --> HINAuthType=client rule matched, request marked for HIN GW", method, uri);
        return new Result(Decision.HIN_GW);

      } else if (HINAuthType.AC2 == hinAuthType) {
        // HINAuthType marks request for AC2 authentication, do CRAM redirect
        LOGGER.info("{} {} --> HINAuthType==ac2 rule matched, request marked for CRAM", method, uri);
        // The whitelist match is passed only for the log message; the redirect URL itself comes
        // from the request.
        return handleCram(request, isReqDomainWhiteListed);

      } else
      if (forceCramForUserAgent != null) {
        // if user agent is set for forced cram redirect and a CRAM cookie was not found, do CRAM redirect
        LOGGER.info("{} {} --> forceCramForUserAgents rule matched: {}", method, uri,  forceCramForUserAgent);
        // This branch is only reached when the cookie resolved to NONE.
        return handleCram(request, isReqDomainWhiteListed);
      }

      // domain is whitelisted and no CRAM cookie, send HIN gateway by default
      LOGGER.info("{} {} --> No rule matched, defaulting request to HIN GW", method, uri);
      return new Result(Decision.HIN_GW);

    } catch (final Exception e) {
      // Any failure, including runtime errors from the lookups, is wrapped, so callers only have
      // to deal with ProxyException.
      throw new ProxyException("Failed to derive decision for request " + method + " " + uri, e);

    }
  }

  /**
   * Creates a redirect to the CRAM server of the HIN backend.
   *
   * @param requestUri the matched rule value, used for logging
   * @return redirect result
   */
  private Result handleCram(final HttpRequest request, final String requestUri) {
    final String cramRedirectUrlForRequestDomain = this.webProxyConfigUtil.cramRedirectUrlForRequestDomain(request);

    // A whitelisted domain with no CRAM URL falls back to the gateway instead of failing, so a
    // CRAM decision always carries a non-null URL.
    if (cramRedirectUrlForRequestDomain == null) {
      // No CRAM redirect for domain found
      LOGGER.warn("No CRAM redirect URL for domain, falling back to HIN gateway: {}", requestUri);
      return new Result(Decision.HIN_GW);

    } else {
      // Found CRAM redirect URL for domain
      return new Result(Decision.CRAM, HINAuthType.AC2, cramRedirectUrlForRequestDomain);
    }
  }


  /**
   * The possible decisions the graph can return
   */
  public enum Decision {
    /** Forward request through HIN GW chained proxy */
    HIN_GW,
    /** Expects an HTTP redirect to launch CRAM authentication against the HIN backend */
    CRAM,
    /** HTTP Forward request */
    HTTP_PASSTHROUGH,
    /** CONNECT request */
    HTTPS_PASSTHROUGH
  }


  /**
   * The result of the {@link DecisionGraph}
   */
  static class Result {

    private final Decision decision;
    private final String cramRedirectUrl;
    private final HINAuthType hinAuthType;

    /**
     * Create a new instance
     */
    Result(final Decision decision, final HINAuthType hinAuthType, final String cramRedirectUrl) {
      this.decision = decision;
      this.hinAuthType = hinAuthType;
      this.cramRedirectUrl = cramRedirectUrl;
    }

    /**
     * Create a new instance without auth type and CRAM redirect URL
     */
    Result(final Decision decision) {
      this.decision = decision;
      // Decisions that are not CRAM always carry NONE and a null redirect URL.
      this.hinAuthType = HINAuthType.NONE;
      this.cramRedirectUrl = null;
    }

    /**
     * Helper getter
     */
    Decision getDecision() {
      return this.decision;
    }

    /**
     * Return the CRAM redirect url
     */
    public String getCramRedirectUrl() {
      return this.cramRedirectUrl;
    }

    /**
     * Return the AuthType
     */
    HINAuthType getHinAuthType() {
      return this.hinAuthType;
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
      return "Result{" +
          "decision=" + this.decision +
          ", cramRedirectUrl='" +
          this.cramRedirectUrl + '\'' +
          ", hinAuthType=" + this.hinAuthType +
          '}';
    }
  }


}
