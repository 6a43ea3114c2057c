/*
 * A mutable bean that holds the web proxy's routing lists: domains and user agents for forceCram
 * and forceProxy, a proxy whitelist, and a string-to-string map of cram redirect URLs. parse binds
 * JSON to it through the @JsonProperty key names. Every collection starts empty, so a key missing
 * from the JSON leaves an empty list or map, not null. An explicit JSON null, or a null passed to
 * the constructor or a setter, does replace the default. equals and hashCode cover all six
 * collections, so two configs parsed from equivalent JSON compare equal.
 */
package ch.hin.hinac2.legacy.proxy.web.config.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Configuration bean for Web Proxy
 */
public class WebProxyConfig {

    /**
     * Parses the Web Proxy configuration from JSON, ignoring unknown properties and nulls for primitives.
     */
    public static WebProxyConfig parse(InputStream inputStream) throws IOException {
        // A fresh ObjectMapper is built on each call, so parse calls share no mapper state.
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        // With this off, keys that match no field are dropped silently instead of failing the
        // whole parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Malformed JSON surfaces as an IOException, and a top-level JSON null yields null rather
        // than an instance.
        return objectMapper.readValue(inputStream, WebProxyConfig.class);
    }

    /** no-arg constructor for Jackson **/
    public WebProxyConfig() {
    }

    /**
     * The fifth argument is accepted but never stored. The other lists and the map are kept by
     * reference, so later changes the caller makes to them show up in this config. Note that
     * proxyWhitelist comes first here although it is declared later among the fields.
     */
    public WebProxyConfig(List<String> proxyWhitelist,
                          List<String> forceCramForDomains,
                          List<String> forceProxyForDomains,
                          List<String> forceCramForUserAgents,
                          List<String> _compatibleUserAgents, // ignored
                          List<String> forceProxyForUserAgents,
                          Map<String, String> cramRedirectUrls) {
        this.forceCramForDomains = forceCramForDomains;
        this.forceProxyForDomains = forceProxyForDomains;
        this.forceCramForUserAgents = forceCramForUserAgents;
        this.forceProxyForUserAgents = forceProxyForUserAgents;
        this.proxyWhitelist = proxyWhitelist;
        this.cramRedirectUrls = cramRedirectUrls;
    }

    /**
     * Each JSON key equals its field name, and the empty default stands whenever the key is
     * absent.
     */
    @JsonProperty("forceCramForDomains")
    private List<String> forceCramForDomains = new ArrayList<>();

    @JsonProperty("forceProxyForDomains")
    private List<String> forceProxyForDomains = new ArrayList<>();

    @JsonProperty("forceCramForUserAgents")
    private List<String> forceCramForUserAgents = new ArrayList<>();

    @JsonProperty("forceProxyForUserAgents")
    private List<String> forceProxyForUserAgents = new ArrayList<>();

    @JsonProperty("proxyWhitelist")
    private List<String> proxyWhitelist = new ArrayList<>();

    /**
     * Keys and values are kept as given, with no normalisation. A duplicate JSON key ends with the
     * last value Jackson reads.
     */
    @JsonProperty("cramRedirectUrls")
    private Map<String, String> cramRedirectUrls = new HashMap<>();

    /**
     * The getters return the live collections, so a caller that mutates one changes this config,
     * its equality and its hash.
     */
    public List<String> getForceCramForDomains() {
        return forceCramForDomains;
    }

    public void setForceCramForDomains(List<String> forceCramForDomains) {
        this.forceCramForDomains = forceCramForDomains;
    }

    public List<String> getForceProxyForDomains() {
        return forceProxyForDomains;
    }

    public void setForceProxyForDomains(List<String> forceProxyForDomains) {
        this.forceProxyForDomains = forceProxyForDomains;
    }

    public List<String> getForceCramForUserAgents() {
        return forceCramForUserAgents;
    }

    public void setForceCramForUserAgents(List<String> forceCramForUserAgents) {
        this.forceCramForUserAgents = forceCramForUserAgents;
    }

    public List<String> getForceProxyForUserAgents() {
        return forceProxyForUserAgents;
    }

    public void setForceProxyForUserAgents(List<String> forceProxyForUserAgents) {
        this.forceProxyForUserAgents = forceProxyForUserAgents;
    }

    public List<String> getProxyWhitelist() {
        return proxyWhitelist;
    }

    public void setProxyWhitelist(List<String> proxyWhitelist) {
        this.proxyWhitelist = proxyWhitelist;
    }

    public Map<String, String> getCramRedirectUrls() {
        return cramRedirectUrls;
    }

    public void setCramRedirectUrls(Map<String, String> cramRedirectUrls) {
        this.cramRedirectUrls = cramRedirectUrls;
    }

    @Override
    public String toString() {
        return "WebProxyConfig{" +
                "forceCramForDomains=" + forceCramForDomains +
                ", forceProxyForDomains=" + forceProxyForDomains +
                ", forceCramForUserAgents=" + forceCramForUserAgents +
                ", forceProxyForUserAgents=" + forceProxyForUserAgents +
                ", proxyWhitelist=" + proxyWhitelist +
                ", cramRedirectUrls=" + cramRedirectUrls +
                '}';
    }

    /**
     * Because getClass is compared, a subclass instance never equals a plain WebProxyConfig. Two
     * null fields count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WebProxyConfig webProxyConfig = (WebProxyConfig) o;
        return Objects.equals(forceCramForDomains, webProxyConfig.forceCramForDomains) &&
                Objects.equals(forceProxyForDomains, webProxyConfig.forceProxyForDomains) &&
                Objects.equals(forceCramForUserAgents, webProxyConfig.forceCramForUserAgents) &&
                Objects.equals(forceProxyForUserAgents, webProxyConfig.forceProxyForUserAgents) &&
                Objects.equals(proxyWhitelist, webProxyConfig.proxyWhitelist) &&
                Objects.equals(cramRedirectUrls, webProxyConfig.cramRedirectUrls);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so the two stay consistent. The hash changes if any
        // list is mutated, so a config used as a hash key must not be changed afterwards.
        return Objects.hash(forceCramForDomains, forceProxyForDomains, forceCramForUserAgents, forceProxyForUserAgents,
                proxyWhitelist, cramRedirectUrls);
    }
}
