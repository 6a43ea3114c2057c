/*
 * Holds every persisted client setting and is the object JSONConfiguration maps to and from JSON.
 * The no-argument constructor fills defaults that remain whenever a key is absent from the file.
 * createDefault also stamps the format version and turns on system proxy use for a fresh config.
 * Per-environment lookups choose between three server key fields and filter the identity list by
 * environment. Two getters clamp their value into a range and store the clamped value back, so a
 * later save persists it.
 */
package ch.hin.hinac2.config.beans;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.utils.Constants;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
    private static final Logger LOGGER = LoggerFactory.getLogger(Config.class);

    /**
     * Written only by createDefault; a config parsed from a file without a version key keeps 0,
     * since the constructor leaves it unset.
     */
    private static final int VERSION = 2;

    private String serverPubKeyInt;
    private String serverPubKeyPreProd;
    private String serverPubKey;
    private List<Identity> identities;
    private Legacy legacy;
    private String environment;
    private int version;
    private String corporateProxyHost;
    private int corporateProxyPort;
    private int sessionTimeout;
    private boolean systemProxy;
    private boolean debug = false;
    private boolean windowHelperEnabled = true;
    private long credentialRenewalInterval;
    private boolean enableHwAcceleratedRendering;
    private String language;

    public static Config createDefault() {
        Config cfg = new Config();
        cfg.setVersion(VERSION);
        // These go beyond the constructor: systemProxy comes out false when a parsed file lacks
        // the key, but true for a fresh default.
        cfg.setSystemProxy(true);
        cfg.setDebug(false);
        cfg.setWindowHelperEnabled(true);
        cfg.setEnableHwAcceleratedRendering(false);
        return cfg;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setWindowHelperEnabled(boolean enabled){
        this.windowHelperEnabled = enabled;
    }

    public boolean isWindowHelperEnabled(){
        return windowHelperEnabled;
    }

    public void setEnableHwAcceleratedRendering(boolean enableHwAcceleratedRendering) {
        this.enableHwAcceleratedRendering = enableHwAcceleratedRendering;
    }

    public boolean isEnableHwAcceleratedRendering() {
        return enableHwAcceleratedRendering;
    }

    public Config() {
        identities = new ArrayList<>();
        environment = HINEnv.PROD.name();
        legacy = new Legacy();
        legacy.setHttpProxyPort(5016);
        legacy.setClientApiPort(Constants.DEFAULT_PROXY_CLIENTAPI_PORT);
        legacy.setSmtpProxyPort(Constants.DEFAULT_PROXY_SMTP_PORT);
        legacy.setPop3ProxyPort(Constants.DEFAULT_PROXY_POP3_PORT);
        legacy.setImapProxyPort(Constants.DEFAULT_PROXY_IMAP_PORT);
        // Default for httpProxyMaxRequestSize: 10 * 1024 * 1024 = 10485760.
        legacy.setHttpProxyMaxRequestSize(10 * 1024 * 1024);
        // The default falls inside the 15-minute to 12-hour range that getSessionTimeout enforces.
        sessionTimeout = Constants.DEFAULT_SESSION_TIMEOUT;
        // Turns the day count into milliseconds, the unit of the renewal bounds; for example 7
        // days would give 7 * 86400000 = 604800000.
        credentialRenewalInterval = MILLISECONDS.convert(Constants.CREDENTIAL_RENEWAL_INTERVAL_DAYS, DAYS);
        enableHwAcceleratedRendering = false;
        // Compares language codes only, so any French locale, such as fr_CH, selects fr and every
        // other default locale selects de.
        if(Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage())) {
            this.language = "fr";
        }else{
            this.language = "de";
        }
    }

    @JsonIgnore
    public HINEnv getHINEnv() {
        // A missing environment means PROD. valueOf is case-sensitive, so a name like prod also
        // falls back to PROD, with a warning.
        if(environment == null) {
            return HINEnv.PROD;
        }
        try {
            return HINEnv.valueOf(environment);
        } catch(IllegalArgumentException e) {
            LOGGER.warn("Unknown environment {} specified, falling back to PROD", environment);
            return HINEnv.PROD;
        }
    }

    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public String getEnvironment() {
        return environment;
    }
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @JsonIgnore
    public String getServerPubKey(HINEnv env) {
        // Only INT and PREPROD have their own key fields; PROD and every other constant share
        // serverPubKey, and the setter below routes the same way.
        switch(env) {
            case INT:
                return getServerPubKeyInt();
            case PREPROD:
                return getServerPubKeyPreProd();
            default:
                return getServerPubKey();
        }
    }

    @JsonIgnore
    public void setServerPubKey(HINEnv env, String pubKey) {
        switch(env) {
            case INT:
                setServerPubKeyInt(pubKey);
                break;
            case PREPROD:
                setServerPubKeyPreProd(pubKey);
                break;
            default:
                setServerPubKey(pubKey);
                break;
        }
    }

    public String getServerPubKey() {
        return serverPubKey;
    }
    public void setServerPubKey(String serverPubKey) {
        this.serverPubKey = serverPubKey;
    }
    public String getServerPubKeyPreProd() {
        return serverPubKeyPreProd;
    }
    public void setServerPubKeyPreProd(String serverPubKeyPreProd) {
        this.serverPubKeyPreProd = serverPubKeyPreProd;
    }
    public String getServerPubKeyInt() {
        return serverPubKeyInt;
    }
    public void setServerPubKeyInt(String serverPubKeyInt) {
        this.serverPubKeyInt = serverPubKeyInt;
    }
    public List<Identity> getIdentities() {
        return identities;
    }
    public void setIdentities(List<Identity> identities) {
        this.identities = identities;
    }
    @JsonIgnore
    public Identity getIdentity(HINEnv env, String hinId) {
        // Linear scan returning the first match or null. equals is called on each stored hinId, so
        // every stored identity needs a non-null one.
        for (Identity identity : identities) {
            if(identity.getHINEnv() == env && identity.getHinId().equals(hinId)) {
                return identity;
            }
        }
        return null;
    }
    @JsonIgnore
    public Optional<Identity> getMostRecentlyUsedIdentity() {
        // An empty list gives Optional.empty. With two or more entries every lastLogin must be
        // non-null, because Comparator.comparing does not accept null keys.
        return identities.stream().max(Comparator.comparing(Identity::getLastLogin));
    }
    public Legacy getLegacy() {
        return legacy;
    }
    public void setLegacy(Legacy legacy) {
        this.legacy = legacy;
    }
    public String getCorporateProxyHost() {
        return corporateProxyHost;
    }
    public void setCorporateProxyHost(String corporateProxyHost) {
        this.corporateProxyHost = corporateProxyHost;
    }
    public int getCorporateProxyPort() {
        return corporateProxyPort;
    }
    public void setCorporateProxyPort(int corporateProxyPort) {
        this.corporateProxyPort = corporateProxyPort;
    }
    public int getSessionTimeout() {
        // The setter accepts any value; clamping happens here on read and is stored back. So the
        // warning appears only on the first read of an out-of-range value, and the next save
        // writes the clamped value.
        int orig = sessionTimeout;
        if( sessionTimeout > Constants.DEFAULT_SESSION_TIMEOUT_MAX ) {
            // no more than 12 hours
            sessionTimeout = Constants.DEFAULT_SESSION_TIMEOUT_MAX;
            LOGGER.warn("configuration session timeout '{}' outside valid range, using valid value now '{}'", orig, sessionTimeout);
        }else if( sessionTimeout < Constants.DEFAULT_SESSION_TIMEOUT_MIN ) {
            // no less than 15 minutes
            sessionTimeout = Constants.DEFAULT_SESSION_TIMEOUT_MIN;
            LOGGER.warn("configuration session timeout '{}' outside valid range, using valid value now '{}'", orig, sessionTimeout);
        }
        return sessionTimeout;
    }
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
    public long getCredentialRenewalInterval() {
        // Same read-time clamping as getSessionTimeout, in milliseconds: a 0 read from a file
        // becomes CREDENTIAL_RENEWAL_INTERVAL_MIN_MS and stays so.
        long orig = credentialRenewalInterval;
        if( credentialRenewalInterval > Constants.CREDENTIAL_RENEWAL_INTERVAL_MAX_MS ) {
            // no more than 30 days
            credentialRenewalInterval = Constants.CREDENTIAL_RENEWAL_INTERVAL_MAX_MS;
            LOGGER.warn("configuration credential renewal timeout '{}' outside valid range, using valid value now '{}'", orig, credentialRenewalInterval);
        }else if( credentialRenewalInterval < Constants.CREDENTIAL_RENEWAL_INTERVAL_MIN_MS ) {
            // no less than 5 minutes
            credentialRenewalInterval = Constants.CREDENTIAL_RENEWAL_INTERVAL_MIN_MS;
            LOGGER.warn("configuration credential renewal timeout '{}' outside valid range, using valid value now '{}'", orig , credentialRenewalInterval);
        }
        return credentialRenewalInterval;
    }
    public void setCredentialRenewalInterval(long credentialRenewalInterval) {
        this.credentialRenewalInterval = credentialRenewalInterval;
    }

    public boolean isSystemProxy() {
        return systemProxy;
    }

    public void setSystemProxy(boolean systemProxy) {
        this.systemProxy = systemProxy;
    }

    public String getLanguage(){
        return language;
    }

    public void setLanguage(String language){
        // Values outside SUPPORTED_LANGS are ignored and the current language is kept. Jackson
        // also goes through this setter, so an unsupported language in the file leaves the
        // locale-based default.
        if(Constants.SUPPORTED_LANGS.contains(language)){
            this.language = language;
        }
    }

}
