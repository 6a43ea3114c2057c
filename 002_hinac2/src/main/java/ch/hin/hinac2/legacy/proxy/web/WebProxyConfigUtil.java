package ch.hin.hinac2.legacy.proxy.web;

import ch.hin.hinac2.legacy.proxy.web.config.beans.WebProxyConfig;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter rule pattern matching and helper utilities for the {@link WebProxy}.
 *
 * This class converts raw config lists (strings/maps) fetched from
 * {@link WebProxyConfig} to java regex patterns. Helper methods are used to
 * (1) check if an HTTP request matches a filter pattern and (2) get the {@link HINAuthType} for
 * secured resources/session cookies.
 */
public class WebProxyConfigUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(WebProxyConfigUtil.class);

	private static final String HEADER_NAME_USER_AGENT = "User-Agent";
	// HTTP cookie header names
	static final String HTTP_HEADER_NAME_COOKIE = "Cookie";
	static final String HTTP_HEADER_NAME_SET_COOKIE = "Set-Cookie";
	/**
	 * Session cookie name sent to the logout URL and cleared on logout.
	 */
	static final String SECURE_HTTP_SESSION_COOKIE_NAME = "ObSSOCookie";

	// Server SSO logout
	static final int LOGOUT_CONNECT_TIMEOUT_MILLIS = 10_000;
	static final int LOGOUT_READ_TIMEOUT_MILLIS = 5_000;

	/**
	 * Group 1 is the host and group 3 the optional numeric port; e.g. "example.org:8080" gives
	 * "example.org". A host with a colon, such as an IPv6 literal, does not match.
	 */
	private static final Pattern HOST_HEADER_PATTERN = Pattern.compile("^([^\\:]+)(\\:(\\d+))?$");
	/**
	 * Lowercase DNS labels of 1 to 63 characters, with at least one dot. It is used only to check
	 * hosts taken from a URI that has no trailing slash.
	 */
	private static final Pattern HOSTNAME_WO_PORT_PATTERN = Pattern.compile("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+" //$NON-NLS-1$ //$NON-NLS-2$
			+ "[a-z0-9][a-z0-9-]{0,61}[a-z0-9]"); //$NON-NLS-1$
	private static final String ABSOLUTE_URI_PROTOCOL_REG_EX = "^(http:\\/\\/|https:\\/\\/)+";

	// The following fields store the filter lists used in e.g. the DecisionGraph
	// preprocessed to make processing e.g. Url lookups faster. Domains are
	// translated to regular expressions, so that e.g. regular domains, sub-domains
	// or domain suffixes could be matched
	private final List<Pattern> domainWhiteListPatterns; // proxy/CRAM whitelist patterns
	private final List<Pattern> domainCramListPatterns; // CRAM list patterns
	private final List<Pattern> domainProxyListPatterns; // proxy list patterns
	private final List<Pattern> forceProxyUserAgentListPatterns; // user agents which are forced towards proxy handler
	private final List<Pattern> forceCramUserAgentListPatterns; // user agents which are forced towards CRAM handler
	private final Map<Pattern, String> cramRedirectUrlPatterns; // CRAM domains with var CRAM URLs

	/**
	 * Initialize filter list helper from the provided {@link WebProxyConfig}.
	 *
	 * Each filter list is parsed to an internal java {@link Pattern} list. If
	 * {@link WebProxyConfig} contains an invalid regex item the item is ignored,
	 * and a warning is emitted in the log output. If a map is provided, its keys
	 * are compiled to patterns and its values are kept. Only items with valid
	 * regex keys/patterns are considered.
	 */
	WebProxyConfigUtil(WebProxyConfig webProxyConfig) {
		// An invalid regex entry is skipped with a warning rather than failing, so one bad config
		// item does not disable the whole list.
		this.domainWhiteListPatterns = preprocessPatterns(webProxyConfig.getProxyWhitelist());
		this.domainCramListPatterns = preprocessPatterns(webProxyConfig.getForceCramForDomains());
		this.domainProxyListPatterns = preprocessPatterns(webProxyConfig.getForceProxyForDomains());
		this.cramRedirectUrlPatterns = preprocessPatterns(webProxyConfig.getCramRedirectUrls());
		this.forceProxyUserAgentListPatterns = preprocessPatterns(webProxyConfig.getForceProxyForUserAgents());
		this.forceCramUserAgentListPatterns = preprocessPatterns(webProxyConfig.getForceCramForUserAgents());
	}

	private List<Pattern> preprocessPatterns(List<String> domainList) {
		if (domainList == null) {
			// treat like empty list
			return new ArrayList<>();
		}

		// convert domain list supplied by webproxyconfig to List of Pattern our app can
		// use
		List<Pattern> patternList = new ArrayList<>();
		for (String domainRegEx : domainList) {
			try {
				patternList.add(Pattern.compile(domainRegEx));
			} catch (PatternSyntaxException ignored) {
				LOGGER.warn("Ignoring list item: {} (not a valid domain expression)", domainRegEx);
			}
		}
		return patternList;
	}

	private <T> Map<Pattern, T> preprocessPatterns(Map<String, T> mapBean) {
		if (mapBean == null) {
			// treat like empty map
			return new HashMap<>();
		}

		// convert domain map supplied by webproxyconfig to Map of Pattern our app can
		// use
		Map<Pattern, T> map = new HashMap<>();
		for (Map.Entry<String, T> e : mapBean.entrySet()) {
			try {
				// HashMap iteration order is unspecified, so when several keys match a domain, the
				// value returned by matchStringInPatternMap is not deterministic.
				map.put(Pattern.compile(e.getKey()), e.getValue());
			} catch (PatternSyntaxException ignored) {
				LOGGER.warn("Ignoring map item: {} (not a valid domain expression)", e.getKey());
			}
		}
		return map;
	}

	private String matchStringInPatternList(String str, List<Pattern> patterns) {
		// An empty string, which is how getDomainFromRequest reports an unknown host, never
		// matches, even against a pattern like ".*".
		if (str.isEmpty()) {
			return null;
		}

		// check if the str matches any in the patterns list and return it
		return patterns.stream().filter(p -> p.matcher(str).matches()).findFirst().map(Pattern::pattern).orElse(null);
	}

	/**
	 * Return the value of the 1st pattern that matches str or null if no match
	 */
	private <T> T matchStringInPatternMap(String str, Map<Pattern, T> patternMap) {
		if (str.isEmpty()) {
			return null;
		}

		// check if the str matches any pattern in the map and return its value
		return patternMap.entrySet().stream().filter(e -> e.getKey().matcher(str).matches()).findFirst().map(Map.Entry::getValue).orElse(null);
	}

	String isDomainWhiteListed(HttpRequest request) {
		return matchStringInPatternList(getDomainFromRequest(request), domainWhiteListPatterns);
	}

	String shouldForceCram(HttpRequest request) {
		return matchStringInPatternList(getDomainFromRequest(request), domainCramListPatterns);
	}

	String isDomainProxyListed(HttpRequest request) {
		return matchStringInPatternList(getDomainFromRequest(request), domainProxyListPatterns);
	}

	String cramRedirectUrlForRequestDomain(HttpRequest request) {
		return matchStringInPatternMap(getDomainFromRequest(request), cramRedirectUrlPatterns);
	}

	String shouldForceCramForUserAgent(HttpRequest request) {
		if (request.headers() == null) {
			return null;
		}

		// Every User-Agent header is checked, and the first value matching any pattern decides.
		return request.headers().getAll(HEADER_NAME_USER_AGENT).stream().map(ua -> matchStringInPatternList(ua, forceCramUserAgentListPatterns))
				.filter(Objects::nonNull).findFirst().orElse(null);
	}

	String shouldForceProxyForUserAgent(HttpRequest request) {
		if (request.headers() == null) {
			return null;
		}
		return request.headers().getAll(HEADER_NAME_USER_AGENT).stream().map(ua -> matchStringInPatternList(ua, forceProxyUserAgentListPatterns))
				.filter(Objects::nonNull).findFirst().orElse(null);
	}

	/**
	 * Returns the user {@link HINAuthType} of a request. See
	 * {@link HINAuthType#getFromValue(String)} for some caveats if multiple users
	 * are logged in at the same time.
	 *
	 * @return the found {@link HINAuthType} or {@link HINAuthType#NONE}
	 *         otherwise.
	 */
	private HINAuthType getHinAuthType(HttpRequest request, String headerName) {
		// Without the header, NONE is returned before the strict decoder is called.
		if (request.headers().get(headerName) == null) {
			return HINAuthType.NONE;
		}

		// find HIN auth cookie and grab its value (or return NONE if none available)
		return ServerCookieDecoder.STRICT.decode(request.headers().get(headerName)).stream()
				.filter(cookie -> cookie.name().equalsIgnoreCase(HINAuthType.getCookieName())).map(cookie -> HINAuthType.getFromValue(cookie.value()))
				.findFirst().orElse(HINAuthType.NONE);
	}

	/**
	 * Get the {@link HINAuthType} currently set using the HIN auth cookie in the
	 * Cookie header.
	 *
	 * @return the HINAuthType contained in the cookie or NONE otherwise
	 */
	HINAuthType getHinAuthTypeFromCookieHeader(HttpRequest request) {
		return getHinAuthType(request, WebProxyConfigUtil.HTTP_HEADER_NAME_COOKIE);
	}

	/**
	 * Returns the domain name for a {@link HttpRequest} depending on the parameters
	 * supplied (e.g. Host header).
	 *
	 * @return the domain name or an empty String "" if no host/domain can be
	 *         extracted from the request.
	 */
	private String getDomainFromRequest(HttpRequest request) {
		// if URI format is absolute http://domain.ch/blah -> extract domain.ch
		// if relative e.g. /blah -> get domain from Host header
		String requestDomain = extractDomainFromRequestUri(request);
		// The request-line URI takes precedence over the Host header; the header is consulted only
		// for relative URIs.
		if (!requestDomain.isEmpty()) {
			return requestDomain;
		}

		// domain from URI request not found - use host header instead
		LOGGER.debug("Unable to determine host from request URI, falling back to Host header: " + request.getUri());

		// get host header from request
		String hostDomain = extractHostnameFromHostHeader(request);

		if (!hostDomain.isEmpty()) {
			return hostDomain;
		}

		LOGGER.warn("Unable to determine host for request");
		return "";
	}

	private String extractDomainFromRequestUri(HttpRequest request) {
		// A prefix check only, so a relative URI that happens to start with "http" is also handled
		// as absolute.
		if (!request.getUri().startsWith("http")) {
			// relative path starting with "/"
			return "";
		}

		// absolute URI (e.g. GET http://example.org:8443/uri?query=1.0)
		// TODO support IPv6 literal notation

		// strip protocol from absolute request
		String uri = request.getUri().replaceAll(ABSOLUTE_URI_PROTOCOL_REG_EX, "");

		// remove all characters starting from first occurrence of '/' to get host:port
		int i = uri.indexOf('/');
		if (i > -1) {
			// return everything before the first found '/' (= hostname:port iff trailing
			// slash is present)
			return uri.substring(0, i).replaceAll("\\:.*", "");
		} else {
			// no trailing slash (e.g. http://domain.ch:8080)
			// if a port is present remove it
			String host = uri.replaceAll("\\:.*", "");
			// Without a path there is no delimiter, so the host is validated against the hostname
			// pattern and rejected if invalid. Hosts with a path are not validated.
			if (HOSTNAME_WO_PORT_PATTERN.matcher(host).matches()) {
				return host;
			}
		}

		return "";
	}

	public String convertPatternToDomainString(String pattern) {
		// remove preceding .* if present
		pattern = pattern.replaceAll("^\\.\\*", "");
		// remove any escape backslashes if present
		pattern = pattern.replaceAll("\\\\", "");
		// remove leading . for subdomains
		pattern = pattern.replaceAll("^\\.", "");

		return pattern;
	}

	/**
	 * Tries to extract the hostname from the Host header (host) of an HTTP request.
	 *
	 * @return an empty String "" if not found or the hostname extracted (without
	 *         port, e.g. example.org) otherwise
	 */
	private String extractHostnameFromHostHeader(HttpRequest request) {
		String hostHeaderValue = "";

		if (request.headers() != null) {
			hostHeaderValue = request.headers().get("Host");

			if (hostHeaderValue != null && !hostHeaderValue.isEmpty()) {
				// validate if Host header is of valid notation (hostname with optional port)
				Matcher matcher = HOST_HEADER_PATTERN.matcher(hostHeaderValue);
				// groupCount() depends only on the pattern, which has three groups, so once
				// matches() succeeds this check always passes.
				if (matcher.matches() && matcher.groupCount() >= 2) {

					// hostname
					return matcher.group(1);
				}
			}
		}
		return "";
	}
}
