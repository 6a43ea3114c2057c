package ch.hin.hinac2.legacy.proxy.web;

import ch.hin.hinac2.Version;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.proxy.ProxyException;
import ch.hin.hinac2.utils.URLEncoder;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.netty.handler.codec.http.cookie.ClientCookieEncoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.littleshoot.proxy.HttpFiltersAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpFiltersAdapter implementation which routes the incoming requests according to the decision graph.
 * <p>
 * Note: this filters is used for EVERY incoming non-CONNECT request (not per tunnel).
 * <p>
 * The ObSSOCookie session cookie set by downstream is kept inside this proxy: it is removed from the headers
 * exchanged with the client and injected into requests to whitelisted domains.
 *
 * @see io.netty.handler.codec.http.cookie.ClientCookieDecoder
 */
public class LittleProxyFiltersAdapter extends HttpFiltersAdapter {

    /**
     * One instance is shared by every non-CONNECT request, so the fields below are shared state
     * across concurrent connections.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(LittleProxyFiltersAdapter.class);
    /**
     * Requests needing the HIN GW block on this monitor until releaseAuthenticationBarrier wakes
     * all waiters.
     */
    private final Object authenticationBarrier = new Object();
    /**
     * Counts the releases of the barrier (guarded by it), so a request also sees a release that
     * came before it started to wait.
     */
    private long authenticationBarrierReleases;
    private static final int HINAUTH_COOKIE_EXPIRY_SECONDS = 31536000;
    private final String errorPageTemplateHtml;
    private final IdentityManager identityManager;
    /**
     * Not volatile; a graph set through setDecisionGraph may not be seen at once by other request
     * threads.
     */
    private DecisionGraph decisionGraph;
    private ClientCertificateAuthenticationProvider clientCertificateAuthenticationProvider;
    /**
     * Volatile so that a thread waking from the barrier sees the value set by setHinGwEnabled on
     * another thread.
     */
    private volatile boolean hin2WaySslGatewayActive = false;
    private ResourceBundle i18nBundle;
    /**
     * the value of the ObSSOCookie we need to forward along to the upstream
     */
    private String obSsoCookie;

    LittleProxyFiltersAdapter(HttpRequest originalRequest,
                              DecisionGraph decisionGraph,
                              final ClientCertificateAuthenticationProvider clientCertificateAuthenticationProvider,
                              IdentityManager identityManager,
                              ResourceBundle i18nBundle,
                              String errorPageTemplateHtml) {
        super(originalRequest);
        this.decisionGraph = decisionGraph;
        this.clientCertificateAuthenticationProvider = clientCertificateAuthenticationProvider;
        this.identityManager = identityManager;
        this.i18nBundle = i18nBundle;
        this.errorPageTemplateHtml = errorPageTemplateHtml;
    }

    @Override
    public HttpObject serverToProxyResponse(HttpObject httpObject) {
        // Only the header part carries Set-Cookie; content chunks pass through untouched.
        if (httpObject instanceof HttpResponse) {
            HttpResponse httpResponse = (HttpResponse) httpObject;
            LOGGER.debug(String.format("<< serverToProxyResponse %d %s", httpResponse.getStatus().code(), httpResponse.getStatus().reasonPhrase()));

            // Must run before proxyToClientResponse, which strips the ObSSOCookie from the same
            // headers.
            storeObSSOCookieIfPresent(httpResponse);
        }

        return super.serverToProxyResponse(httpObject);
    }


    @Override
    public HttpObject proxyToClientResponse(HttpObject httpObject) {
        if (httpObject instanceof HttpResponse) {
            // sanitize Cookie headers here
            final HttpResponse httpResponse = (HttpResponse) httpObject;
            // Strips the ObSSOCookie so the client never receives it; the proxy keeps it in
            // obSsoCookie instead.
            sanitizeResponseForClient(httpResponse);
            LOGGER.debug(String.format("proxyToClientResponse: %d %s", httpResponse.getStatus().code(), httpResponse.getStatus().reasonPhrase()));
        }
        return super.proxyToClientResponse(httpObject);
    }


    @Override
    public HttpResponse proxyToServerRequest(HttpObject httpObject) {


        if (httpObject instanceof HttpRequest) {
            // inject the session cookie here
            final HttpRequest httpRequest = (HttpRequest) httpObject;
            // No cookie is injected on CONNECT, since tunneled bytes are never inspected here.
            if (httpRequest.getMethod() != HttpMethod.CONNECT) {
                addObSSOCookieIfWhitelisted(httpRequest);
            }
            LOGGER.debug(String.format("[proxyToServerRequest: %s %s %s", httpRequest.getMethod(), httpRequest.getProtocolVersion(), httpRequest.getUri()));
        } else if (httpObject instanceof LastHttpContent) {
            // ignore these LastHttpRequest which are "empty request" (for example on a POST request when only sending the headers first and subsequently sending the payload)
        } else {
            LOGGER.warn(String.format(">> proxyToServerRequest: (nonHttpRequest type) %s", httpObject.getClass().getCanonicalName()));
        }

        return super.proxyToServerRequest(httpObject);
    }

    @Override
    public HttpResponse clientToProxyRequest(HttpObject httpObject) {
        LOGGER.debug(">> clientToProxyRequest");
        try {
            // Non-request objects fail this cast on purpose and are handled by the
            // ClassCastException branch below.
            HttpRequest httpRequest = (HttpRequest) httpObject;


            // Strips any client-supplied ObSSOCookie before the decision, so only the stored value
            // is ever injected later.
            sanitizeRequestForProxy(httpRequest);

            DecisionGraph.Result dgResult = decisionGraph.makeDecision(httpRequest);
            switch (dgResult.getDecision()) {
                case CRAM:
                    // The redirect response is returned, so the request is never forwarded;
                    // lookupChainedProxies therefore treats CRAM as an error.
                    return redirectToCram(httpRequest, dgResult);

                case HIN_GW:
                    return checkIdentitiesExistAndProcess(httpRequest);

                case HTTP_PASSTHROUGH:
                case HTTPS_PASSTHROUGH:
                    // nothing happens, we use parent class behavior for generic http-to-http communication
                    return super.clientToProxyRequest(httpObject);


                default:
                    throw new IllegalStateException("unknown decision from decision graph: " + dgResult);
            }
        } catch (ProxyException e) {
            LOGGER.error(String.format("problem in decision graph with request type: %s", httpObject.getClass().getSimpleName()), e);
            // Wrapped because the filter method cannot declare checked exceptions.
            throw new RuntimeException(e);
        } catch (ClassCastException ex) {
            // a ClassCastException happens for message types which are no HttpRequest, such as request content
            // we log this as debug and ignore these MessageTypes
            LOGGER.debug(String.format("not inspecting type: %s", httpObject.getClass().getSimpleName()));
            // Content chunks are passed to the parent unchanged.
            return super.clientToProxyRequest(httpObject);
        } finally {
            LOGGER.debug("<< clientToProxyRequest");
        }
    }

    private HttpResponse checkIdentitiesExistAndProcess(HttpRequest httpRequest) {
        // Checked before the barrier so a request never waits when no identity exists at all.
        if (identityManager.getAvailableHinIds().isEmpty()) {
            LOGGER.warn("No identities available, rendering error page");
            return renderNoIdentityAvailableErrorPage();
        } else {
            return checkHinGwActiveRequestActivation(httpRequest);
        }
    }

    void setHinGwEnabled(boolean enabled) {
        LOGGER.warn(String.format("HIN GW enabled status set, active: %b", enabled));
        hin2WaySslGatewayActive = enabled;
    }

    void releaseAuthenticationBarrier() {
        LOGGER.debug("Releasing authentication barrier");
        synchronized (authenticationBarrier) {
            // Wakes every waiting request; each rechecks hin2WaySslGatewayActive rather than
            // assuming success.
            authenticationBarrierReleases++;
            authenticationBarrier.notifyAll();
        }
    }

    /**
     * Returns the old value and clears it under the same lock used by the readers and writer, so
     * no update is lost in between.
     */
    Optional<String> clearSessionCookie() {
        LOGGER.debug("Clearing session cookie");
        synchronized (this) {
            String ret = obSsoCookie;
            obSsoCookie = null;
            return Optional.ofNullable(ret);
        }
    }

    @Override
    public void proxyToServerConnectionSucceeded(ChannelHandlerContext serverCtx) {
        super.proxyToServerConnectionSucceeded(serverCtx);
        LOGGER.debug("proxyToServerConnectionSucceeded: channel={}", serverCtx.channel());
    }

    void setDecisionGraph(DecisionGraph dg) {
        this.decisionGraph = dg;
    }

    /**
     * Redirects the browser to the https variant of the requested URI. If a CRAM redirect URL is configured,
     * the redirect goes via that URL, with the https URI nested into its 'targetURL' query param.
     */
    private HttpResponse redirectToCram(HttpRequest httpRequest, DecisionGraph.Result dgResult) {
        DefaultFullHttpResponse redirectResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FOUND);

        redirectResponse.headers().set(HttpHeaderNames.PROXY_CONNECTION, HttpHeaderValues.CLOSE);
        redirectResponse.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);

        final String tunnelUrl = httpRequest.uri().replaceFirst("^http://", "https://");
        // use the 'Location' header so that the browser follows the redirect

        String redirectUrl = dgResult.getCramRedirectUrl();
        if (redirectUrl == null) {
            // no CRAM redirect URL, redirect directly to the https URL
            redirectResponse.headers().add(HttpHeaderNames.LOCATION, tunnelUrl);
        } else {
            // redirect via the CRAM URL, passing the https URL as targetURL
            // The https URL is encoded so its own query string stays inside the targetURL value.
            String intermediateUrl = redirectUrl + "?targetURL=" + URLEncoder.urlEncode(tunnelUrl);

            LOGGER.info("Will redirect to CRAM via: {}", intermediateUrl);
            redirectResponse.headers().add(HttpHeaderNames.LOCATION, intermediateUrl);
        }


        return redirectResponse;

    }

    private HttpResponse checkHinGwActiveRequestActivation(HttpRequest httpRequest) {
        if (!hin2WaySslGatewayActive) {
            LOGGER.debug("HIN GW is not enabled, waiting for authenticationBarrier");
            long releases;
            synchronized (authenticationBarrier) {
                releases = authenticationBarrierReleases;
            }
            // A false return means no prompt was started, and the popup-lock page is shown instead
            // of waiting.
            if (clientCertificateAuthenticationProvider.requestClientCertificate()) {


                try {
                    synchronized (authenticationBarrier) {
                        // Waits with no timeout until releaseAuthenticationBarrier has run since
                        // the certificate was requested, also when that was before this point.
                        while (authenticationBarrierReleases == releases) {
                            authenticationBarrier.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("authenticationBarrier wait() failed", e);
                    // Restores the interrupt flag before failing the request.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("could not aquire GW sempahore", e);
                }


                LOGGER.debug("Continuing after authenticationBarrier");
                // The flag is read again because the barrier is released on success and on abort
                // alike.
                if (!hin2WaySslGatewayActive) {
                    LOGGER.warn("authenticationBarrier lifted but HIN GW adapter is still not enabled, we need to render an error page");
                    return renderNoIdentityAvailableErrorPage();
                } else {
                    if (hin2WaySslGatewayActive) {
                        LOGGER.debug(String.format("HIN GW status is now enabled: %b", hin2WaySslGatewayActive));
                        return super.clientToProxyRequest(httpRequest);

                    } else {
                        LOGGER.debug(String.format("HIN GW not enabled after authentication prompt, will refuse connection and render an error"));
                        return renderNoIdentityAvailableErrorPage();
                    }
                }
            } else {
                return renderPopupLockErrorPage();
            }
        } else {
            LOGGER.debug(String.format("HIN GW status enabled: %b", hin2WaySslGatewayActive));
            return super.clientToProxyRequest(httpRequest);
        }
    }

    private HttpResponse renderNoIdentityAvailableErrorPage() {
        return renderErrorPage(
                i18nBundle.getString("error.no_available_identity_for_proxy.title"),
                i18nBundle.getString("error.no_available_identity_for_proxy.identity_activation_aborted"),
                "",
                i18nBundle.getString("error.no_available_identity_for_proxy.no_hin_id"),
                i18nBundle.getString("error.no_available_identity_for_proxy.identity_activation_aborted.tech_msg"),
                HttpResponseStatus.FORBIDDEN
        );
    }

    private HttpResponse renderPopupLockErrorPage() {
        return renderErrorPage(
                i18nBundle.getString("error.popup_lock.title"),
                i18nBundle.getString("error.popup_lock.msg"),
                "",
                "",
                i18nBundle.getString("error.popup_lock.tech_message"),
                HttpResponseStatus.FORBIDDEN
        );
    }

    private HttpResponse renderErrorPage(final String errorTitle, final String errorMsgPart1, final String errorMsgPart2, final String errorHinId, final String techMsg, final HttpResponseStatus status) {
        String content = errorPageTemplateHtml;
        // Placeholders are replaced literally; a value containing a later placeholder token is
        // replaced again in the following steps.
        content = content.replace("$$$ERRORPAGE_TITLE$$$", errorTitle);
        content = content.replace("$$$ERRORPAGE_MSG_P1$$$", errorMsgPart1);
        content = content.replace("$$$ERRORPAGE_MSG_P2$$$", errorMsgPart2);
        content = content.replace("$$$ERRORPAGE_HINID$$$", errorHinId);
        content = content.replace("$$$ERRORPAGE_VERSION_NO$$$", Version.getVersion());
        content = content.replace("$$$ERRORPAGE_MSG_TECH$$$", techMsg);

        DefaultFullHttpResponse errorResponse = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                status,
                Unpooled.copiedBuffer(content.getBytes(StandardCharsets.UTF_8))
        );
        errorResponse.headers().set(HttpHeaderNames.PROXY_CONNECTION, "close");
        errorResponse.headers().set(HttpHeaders.Names.CONNECTION, "close");
        errorResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");

        return errorResponse;
    }

    /**
     * @implNote checks if the response contains a Set-Cookie header and stores the value of the first ObSSOCookie found
     */
    private void storeObSSOCookieIfPresent(HttpResponse httpResponse) {

        if (httpResponse.headers().contains(HttpHeaders.Names.SET_COOKIE)) {
            final List<String> setCookieHeaderValues = httpResponse.headers().getAll(HttpHeaders.Names.SET_COOKIE);
            for (String currentCookieHeaderVal : setCookieHeaderValues) {
                // Takes the first ObSSOCookie across all Set-Cookie headers and stops; later
                // headers are ignored.
                final Optional<HttpCookie> foundCookie = HttpCookie.parse(currentCookieHeaderVal).stream()
                        .filter(cookie -> cookie.getName().equalsIgnoreCase("ObSSOCookie"))
                        .findFirst();
                if (foundCookie.isPresent()) {
                    LOGGER.debug("Session cookie set by downstream");
                    synchronized (this) {
                        obSsoCookie = foundCookie.get().getValue();
                    }
                    return;
                }
            }

        }
    }

    public void setClientCertificateAuthenticationProvider(ClientCertificateAuthenticationProvider clientCertificateAuthenticationProvider) {
        this.clientCertificateAuthenticationProvider = clientCertificateAuthenticationProvider;
    }

    /**
     * Injects the stored session cookie into the Cookie header of requests to domains whitelisted by the decision graph.
     */
    private void addObSSOCookieIfWhitelisted(final HttpRequest httpRequest) {

        // The whitelist check returns non-null for a match; only the null/non-null outcome counts
        // here.
        if (null != decisionGraph.getWebProxyConfigUtil().isDomainWhiteListed(httpRequest)) {
            // inject session cookie if we have one for DG-whitelisted domains
            String currentSessionCookie;
            synchronized (this) {
                currentSessionCookie = obSsoCookie;
            }
            if (currentSessionCookie != null && !currentSessionCookie.isEmpty()) {
                LOGGER.debug("Injecting session cookie into downstream request");
                if (httpRequest.headers().contains(HttpHeaders.Names.COOKIE)) {
                    String currentCookieHeaderValue = httpRequest.headers().get(HttpHeaders.Names.COOKIE);
                    // add our cookie after the current existing values and don't touch them
                    String newCookieHeaderValue = currentCookieHeaderValue + "; ObSSOCookie=" + currentSessionCookie;
                    httpRequest.headers().set(HttpHeaders.Names.COOKIE, newCookieHeaderValue);
                } else {
                    // directly set, since no previous Cookie header exists in the HttpRequest
                    httpRequest.headers().set(HttpHeaders.Names.COOKIE, "ObSSOCookie=" + currentSessionCookie);
                }
            } else {
                LOGGER.debug("No session cookie cookie yet for downstream request");
            }
        }
    }


    /**
     * Removes the ObSSOCookie from the Set-Cookie headers. (The session cookie is already stored in this proxyClient and does not need to go elsewhere).
     * The other cookies are reinserted.
     */
    private void sanitizeResponseForClient(HttpResponse httpResponse) {
        filterOutgoingHttpMessageHeader(httpResponse, HttpHeaders.Names.SET_COOKIE);
    }

    private void sanitizeRequestForProxy(HttpRequest httpRequest) {
        filterIncomingHttpMessageHeader(httpRequest, HttpHeaders.Names.COOKIE);
    }

    private void filterOutgoingHttpMessageHeader(HttpMessage message, String headerName) {
        List<Cookie> filteredCookies = new ArrayList<>();
        // Each Set-Cookie value is decoded on its own and every non-ObSSOCookie cookie is kept,
        // attributes included; a value that the decoder rejects is dropped.
        message.headers().getAll(headerName).forEach((rawCookieValue) -> Stream.ofNullable(ClientCookieDecoder.STRICT.decode(rawCookieValue))
                .filter((cookie) -> !cookie.name().equalsIgnoreCase("ObSSOCookie"))
                .forEach((cookie) -> filteredCookies.add(cookie)));

        // Removed then re-added so the kept cookies replace all original Set-Cookie headers.
        message.headers().remove(headerName);
        // ServerCookieEncoder.encode on a list returns one string per cookie, so each kept cookie
        // gets its own Set-Cookie header; an empty list yields no header values.
        message.headers().add(headerName, ServerCookieEncoder.STRICT.encode(filteredCookies));
    }

    private void filterIncomingHttpMessageHeader(HttpMessage message, String headerName) {
        // No Cookie header: nothing to strip, and no empty header is added.
        if (message.headers().get(headerName) == null) {
            // case null value, quit
            return;
        }
        // Only the first Cookie header is decoded; further Cookie headers are dropped by the
        // remove below.
        List<Cookie> filteredCookies = ServerCookieDecoder.STRICT.decode(message.headers().get(headerName)).stream()
                .filter((cookie) -> !cookie.name().equalsIgnoreCase("ObSSOCookie"))
                .collect(Collectors.toList());

        message.headers().remove(headerName);
        // The remaining cookies are joined into one header; with none left, no header is added.
        if (!filteredCookies.isEmpty()) {
            message.headers().add(headerName, ClientCookieEncoder.STRICT.encode(filteredCookies));
        }
    }


}
