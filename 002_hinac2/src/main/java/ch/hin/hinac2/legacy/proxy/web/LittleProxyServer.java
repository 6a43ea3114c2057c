/*
 * Runs a LittleProxy HTTP proxy on a fixed port and serves as both its filters source and its
 * chained-proxy manager, so the server calls back into filterRequest and lookupChainedProxies for
 * each request. Non-CONNECT requests get the one shared filters adapter, while CONNECT requests
 * get the no-op filter. For each request, the decision graph picks the upstream: the HIN gateway,
 * the corporate proxy or a direct connection. Each pick is counted in AccessStats. CRAM decisions
 * must already be answered by the filters adapter, so reaching one here throws. run must come
 * before stop for stop to have any effect.
 */
package ch.hin.hinac2.legacy.proxy.web;

import ch.hin.hinac2.config.CorporateProxySelector;
import ch.hin.hinac2.legacy.proxy.ProxyException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import java.net.Proxy;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import org.littleshoot.proxy.ChainedProxy;
import org.littleshoot.proxy.ChainedProxyAdapter;
import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.littleshoot.proxy.HttpFiltersSource;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.ClientDetails;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LittleProxyServer implements ChainedProxyManager, HttpFiltersSource {

    private final static Logger LOGGER = LoggerFactory.getLogger(LittleProxyServer.class);
    private final int webProxyPort;
    private final int webProxyMaxRequestSize;
    /**
     * Package-visible counters, raised in lookupChainedProxies once per HIN_GW, HTTP_PASSTHROUGH
     * or HTTPS_PASSTHROUGH decision; a gateway request is counted only when a gateway was actually
     * queued.
     */
    AccessStats accessStats = new AccessStats();
    /**
     * Null when no gateway is set, either from the four-argument constructor or after
     * disableHin2WaySslGateway; sendToHinGW then queues nothing.
     */
    private ChainedProxyAdapter hin2WaySslGateway;
    /**
     * One adapter instance is returned for every non-CONNECT request, so its stored session cookie
     * and authentication barrier are shared by all of them.
     */
    private LittleProxyFiltersAdapter filtersAdapter;
    private HttpProxyServer server;
    private DecisionGraph decisionGraph;

    LittleProxyServer(int webProxyPort, final int webProxyMaxRequestSize, LittleProxyFiltersAdapter filtersAdapter, DecisionGraph decisionGraph) {
        this.webProxyPort = webProxyPort;
        this.webProxyMaxRequestSize = webProxyMaxRequestSize;
        this.filtersAdapter = filtersAdapter;
        this.decisionGraph = decisionGraph;
    }


    /**
     * Same as the other constructor, but the gateway is available from the start instead of
     * waiting for setHin2WaySslGateway.
     */
    LittleProxyServer(final int webProxyPort,
                      final int webProxyMaxRequestSize,
                      final LittleProxyFiltersAdapter filtersAdapter,
                      final ChainedProxyAdapter hin2WaySslGateway,
                      final DecisionGraph decisionGraph) {
        this.webProxyPort = webProxyPort;
        this.webProxyMaxRequestSize = webProxyMaxRequestSize;
        this.filtersAdapter = filtersAdapter;
        this.decisionGraph = decisionGraph;
        this.hin2WaySslGateway = hin2WaySslGateway;
    }

    void run() {

        // start binds the port; webProxyMaxRequestSize is not passed here but reaches the server
        // through getMaximumRequestBufferSizeInBytes on the filters source.
        server = DefaultHttpProxyServer.bootstrap()
                .withPort(webProxyPort)
                // handle all request cases
                .withChainProxyManager(this)

                // access request/responses
                .withFiltersSource(this)
                .start();

        LOGGER.info("http proxy listening on {} (maxRequestSize={})", server.getListenAddress(), webProxyMaxRequestSize);

    }

    /**
     * stop aborts open connections when graceful is false; clearing server afterwards makes a
     * second call, or a call before run, do nothing.
     */
    void stop(boolean graceful) {
        if (server != null) {
            if (graceful) {
                server.stop();
            } else {
                server.abort();
            }
            server = null;
            LOGGER.info("http proxy stopped");
        }
    }

    /**
     * Both this class and the filters adapter consult the graph, so the new graph is handed to
     * both to keep their routing decisions in agreement.
     */
    void setDecisionGraph(DecisionGraph decisionGraph) {
        this.decisionGraph = decisionGraph;
        this.filtersAdapter.setDecisionGraph(decisionGraph);
    }

    //
    //        FILTERS SOURCE interface
    //________________________________________


    /**
     * Factory method from the <code>HttpFiltersSource</code> interface,
     * we link our filters adapter here to handle the requests
     */
    @Override
    public HttpFilters filterRequest(HttpRequest originalRequest, ChannelHandlerContext ctx) {
        LOGGER.debug(String.format("filterRequest() method: '%s' uri: '%s'", originalRequest.getMethod(), originalRequest.getUri()));

        // CONNECT tunnels therefore skip the cookie removal, session cookie injection and CRAM or
        // gateway checks that the adapter performs.
        if (originalRequest.getMethod() == HttpMethod.CONNECT) {
            // CONNECT requests pass without filtering
            return HttpFiltersAdapter.NOOP_FILTER;
        } else {
            return filtersAdapter;
        }
    }

    @Override
    public int getMaximumRequestBufferSizeInBytes() {
        // limiting request size
        return webProxyMaxRequestSize;
    }

    /**
     * A size of 0 tells LittleProxy not to aggregate responses, so only requests are size-limited.
     */
    @Override
    public int getMaximumResponseBufferSizeInBytes() {
        return 0;
    }


    //
    //        CHAINED PROXY MANAGER interface
    //________________________________________
    @Override
    public void lookupChainedProxies(HttpRequest httpRequest, Queue<ChainedProxy> chainedProxies, ClientDetails clientDetails) {
        LOGGER.debug("Looking up chained proxies for URI: {}", httpRequest.getUri());
        try {
            // This second makeDecision call is separate from the one in the filters adapter; the
            // two must give the same decision, otherwise a CRAM result could reach the switch
            // below.
            final DecisionGraph.Result dgResult = decisionGraph.makeDecision(httpRequest);
            switch (dgResult.getDecision()) {
                case CRAM:
                    LOGGER.error(String.format("ERROR in uri: \'%s\' lookupChainedProxies(), case should have been handled earlier in FiltersAdapter, decision: \'%s\'", httpRequest.getUri(), dgResult));
                    throw new IllegalStateException(dgResult + " case should have been handled earlier in FiltersAdapter");

                case HIN_GW:
                    sendToHinGW(chainedProxies, httpRequest);
                    break;

                // Both passthrough kinds use the same upstream selection and differ only in which
                // counter is raised.
                case HTTP_PASSTHROUGH:
                    accessStats.incHttpPassAccess();
                    handlePassthrough(chainedProxies);

                    break;

                case HTTPS_PASSTHROUGH:
                    accessStats.incHttpsPassAccess();
                    handlePassthrough(chainedProxies);

                    break;


                default:
                    LOGGER.error(String.format("ERROR in uri: \'%s\' lookupChainedProxies(), unknown case, decision: \'%s\'", httpRequest.getUri(), dgResult));
                    throw new IllegalStateException("unknown decision from decision graph: " + dgResult);
            }
        } catch (ProxyException e) {
            LOGGER.error("Problem in decision graph with request uri " + httpRequest.getUri(), e);
            // The checked ProxyException is wrapped because this interface method cannot declare
            // it.
            throw new RuntimeException(e);
        }
    }

    /**
     * resolve proxy for passthrough: the corporate proxy if one is configured, otherwise a direct connection
     */
    private void handlePassthrough(final Queue<ChainedProxy> chainedProxies) {
        // A null selector and a NO_PROXY setting both lead to a direct connection; only a real
        // corporate proxy is chained.
        CorporateProxySelector proxySelector = CorporateProxySelector.defaultProxySelector();

        if (proxySelector != null && proxySelector.getCorporateProxy() != Proxy.NO_PROXY) {
            ChainedProxy cp = new CorporateProxyChainedProxy(proxySelector.getCorporateProxy());
            chainedProxies.add(cp);
        } else {
            chainedProxies.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
        }
    }

    /**
     * Queues the HIN GW as chained proxy; does nothing if no HIN GW is set.
     */
    private void sendToHinGW(final Queue<ChainedProxy> chainedProxies, final HttpRequest httpRequest) {
        // Returns with the queue unchanged and no access counted, since the gateway may be cleared
        // by disableHin2WaySslGateway while requests are still being processed.
        if (hin2WaySslGateway == null) {
            LOGGER.error(String.format("HIN GW not ready but we are trying to process request, filtersAdapter should have handled this problem earlier! uri: '%s'", httpRequest.getUri()));
            return;
        }

        LOGGER.debug(String.format("uri: \'%s\' sending request to HIN GW", httpRequest.getUri()));
        chainedProxies.add(hin2WaySslGateway);
        accessStats.incHinGwAccess();
    }

    HttpProxyServer getServer() {
        return server;
    }

    void setHin2WaySslGateway(ChainedProxyAdapter hin2WaySslGateway) {
        this.hin2WaySslGateway = hin2WaySslGateway;
    }

    void disableHin2WaySslGateway() {
        this.hin2WaySslGateway = null;    // caution! we might try to use it during request processing
    }

    /**
     * encapsuate some stats about the request types
     */
    static class AccessStats {

        /**
         * Atomic counters, because lookupChainedProxies can run on several proxy threads at once.
         */
        private final AtomicInteger httpPassthroughCounter = new AtomicInteger(0);
        private final AtomicInteger httpsPassthroughCounter = new AtomicInteger(0);
        private final AtomicInteger hinGWCounter = new AtomicInteger(0);

        void incHttpPassAccess() {
            this.httpPassthroughCounter.incrementAndGet();
        }

        void incHttpsPassAccess() {
            this.httpsPassthroughCounter.incrementAndGet();
        }

        void incHinGwAccess() {
            this.hinGWCounter.incrementAndGet();
        }

        int getHttpPassAccess() {
            return this.httpPassthroughCounter.intValue();
        }

        int getHttpsPassAccess() {
            return this.httpsPassthroughCounter.intValue();
        }

        int getHinGwAcess() {
            return this.hinGWCounter.intValue();
        }
    }


}
