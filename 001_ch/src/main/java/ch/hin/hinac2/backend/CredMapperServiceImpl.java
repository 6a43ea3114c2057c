/*
 * Sends the client's requests to a credential-mapping backend over HTTPS and turns the replies
 * into typed response objects. Most signed operations first fetch the server time through getTime,
 * then build a JSON payload that carries request metadata from metaInfo. They sign it with the
 * caller's EdDSA key pair in signAndWrapPayload and POST it on a connection prepared by a
 * make*Request helper. They then require the expected HTTP status and pass the reply body to
 * readAndVerifyResponseMessage. Connections share one socket factory and the headers and timeouts
 * set in setCommonRequestHeadersAndTimeouts. Only migration builds its own TLS context from a
 * client key store.
 */
package ch.hin.hinac2.backend;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.signature.Challenge;
import ch.hin.hinac2.signature.EdDSASigner;
import ch.hin.hinac2.signature.JSONCanonicalizer;
import ch.hin.hinac2.signature.MessageVerifier;
import ch.hin.hinac2.signature.NonceGenerator;
import ch.hin.hinac2.signature.Response;
import ch.hin.hinac2.signature.beans.Message;
import ch.hin.hinac2.system.ClientIdentityProvider;
import ch.hin.hinac2.utils.BundledTrustProvider;
import ch.hin.hinac2.utils.EdDSAUtil;
import ch.hin.hinac2.utils.LocalUserInfo;
import ch.hin.hinac2.utils.OSHelper;
import ch.hin.hinac2.utils.TrustProvider;
import ch.hin.hinac2.utils.URLEncoder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.interfaces.EdECPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.net.HttpURLConnection.HTTP_GONE;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * Holds no per-request state; the fields are fixed at construction, except the security-module
 * supplier, which can be replaced later and is read again on every request.
 */
public class CredMapperServiceImpl implements CredMapperService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CredMapperServiceImpl.class);

    /**
     * Connect limit for every connection, 10 seconds.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    /**
     * Default read limit of 30 seconds, applied to every connection before any call may raise it.
     */
    private static final int READ_TIMEOUT_MILLIS = 30_000;
    /**
     * Longer read limit of 70 seconds, set only for register, renew, migrate and revoke.
     */
    private static final int EXTENDED_READ_TIMEOUT_MILLIS = 70_000;

    /**
     * Pause of 2.5 seconds between the two attempts in getTime.
     */
    private static final int RETRY_DELAY_MILLIS = 2_500;
    
    private static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * Log patterns for the outgoing request and for the returned status, so every call logs the
     * same way.
     */
    private static final String LOG_REQ_METHOD_PATH = ">>> {} {}";
    private static final String LOG_REQ_METHOD_PATH_STATUS = "<<< {} {} {}";

    // JSON field names
    private static final String FIELD_NAME_HINID = "hinId";
    private static final String FIELD_NAME_CURRENTPUBKEY = "currentPubKey";
    private static final String FIELD_NAME_METAINFO = "metaInfo";
    private static final String FIELD_NAME_CRAMPUBKEY = "cramPubKey";
    private static final String FIELD_NAME_PROXYCSR = "proxyCsr";
    private static final String FIELD_NAME_PROXYCERTIFICATE = "proxyCertificate";
    private static final String FIELD_NAME_SESSIONID = "sessionId";
    private static final String FIELD_NAME_INITPW = "initPw";
    private static final String FIELD_NAME_OSARCHITECTURE = "operatingSystemArchitecture";
    private static final String FIELD_NAME_OSVERSION = "operatingSystemVersion";
    
    /**
     * Appended to the reported OS version when the supplier says the security module is missing,
     * for example "10.0" becomes "10.0-no-tpm".
     */
    static final String NO_SECURITY_MODULE_MARKER = "-no-tpm";

    /**
     * Built once from trustProvider and set on every non-migration connection.
     */
    private final HINSSLSocketFactory sslSocketFactory;
    private final TrustProvider trustProvider;
    /**
     * When true, every connection made here skips both certificate trust and hostname checks.
     */
    private final boolean disableTLSTrust;
    private final LocalUserInfo localUserInfo;

    /**
     * Built once; callers get deep copies through metaInfo() so the per-request OS version never
     * changes this shared node.
     */
    private final ObjectNode metaInfo;
    /**
     * Same data as metaInfo but without local user and computer name; used only for the
     * update-information request.
     */
    private final ObjectNode metaInfoWithoutLocalUserAndComputer;

    /**
     * Defaults to reporting no missing module until setSecurityModuleMissingSupplier replaces it.
     */
    private BooleanSupplier securityModuleMissing = () -> false;

    public CredMapperServiceImpl(ClientIdentityProvider clientIdentityProvider) {
        this(clientIdentityProvider, false);
    }

    public CredMapperServiceImpl(ClientIdentityProvider clientIdentityProvider, final boolean disableTLSTrust) {
        // The flag is stored because setCommonRequestHeadersAndTimeouts reads it again for each
        // connection to decide on hostname checks.
        this.disableTLSTrust = disableTLSTrust;
        if (disableTLSTrust) {
            LOGGER.warn("Disable TLS trust, any server certificate will be accepted");
            trustProvider = TrustProvider.trustAll();
        } else {
            trustProvider = new BundledTrustProvider();
        }
        // The socket factory must be created after trustProvider is chosen, since it is built on
        // it.
        sslSocketFactory = new HINSSLSocketFactory(trustProvider);

        // Must be assigned before the two metadata builders below, because buildMetaInfo reads
        // localUserInfo and would fail on a null field.
        localUserInfo = new LocalUserInfo();
        metaInfo = buildMetaInfo(clientIdentityProvider);
        metaInfoWithoutLocalUserAndComputer = buildMetaInfoWithoutLocalUserAndComputer(clientIdentityProvider);
    }

    /**
     * Prepares, but does not open, a JSON POST; the body is sent later when the caller writes to
     * getOutputStream.
     */
    private HttpsURLConnection makePOSTRequest(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(sslSocketFactory);
        setCommonRequestHeadersAndTimeouts(connection);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);
        connection.setDoOutput(true);
        return connection;
    }
    
    /**
     * Joins the environment's base URL and a path such as "/Logout" by plain string concatenation,
     * so the path must start with a slash.
     */
    private HttpsURLConnection makePOSTRequest(HINEnv env, String url) throws IOException {
        try {
            return makePOSTRequest(new URI(env.getCredMapperBaseUrl() + url).toURL());
        } catch (URISyntaxException e) {
            // A malformed base URL is turned into an unchecked exception rather than
            // CredMapperException, so callers' catch blocks do not handle it.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * GET connection with the shared socket factory and common headers; used for the bootstrap key
     * fetch and for GetTime.
     */
    private HttpsURLConnection makeGETRequest(HINEnv env, String path) throws IOException {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URI(env.getCredMapperBaseUrl() + path).toURL().openConnection();
            connection.setSSLSocketFactory(sslSocketFactory);
            setCommonRequestHeadersAndTimeouts(connection);
            return connection;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a fresh TLS context per call so the connection authenticates with the client key from
     * keyStore while still trusting servers through the shared trust provider.
     */
    private HttpsURLConnection makeMigrationPOSTRequest(HINEnv env, KeyStore keyStore, String url, String keyStorePassword) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The certificate under the "default" alias is only logged; key selection is left to the
        // key manager.
        if (keyStore.getCertificate("default") instanceof X509Certificate certificate) {
            LOGGER.debug("Using client certificate: {}",certificate.getSubjectDN());
        }
        // Key manager init fails with UnrecoverableKeyException when the password does not unlock
        // the keys; migrateCredentials wraps that in CredMapperException.
        keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null random source lets the platform choose its default.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustProvider.getTrustManagers(), null);

        try {
            // Migration goes to its own base URL from the environment, not the one used by the
            // other calls.
            HttpsURLConnection connection = (HttpsURLConnection) new URI(env.getCredMapperMigrationBaseUrl() + url).toURL().openConnection();
            // Uses this context's factory instead of the shared one, so the client certificate is
            // offered only on migration connections.
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            setCommonRequestHeadersAndTimeouts(connection);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);
            connection.setDoOutput(true);
            return connection;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applied to every connection before it is used; callers may raise the read timeout afterwards
     * with setExtendedTimeout.
     */
    private void setCommonRequestHeadersAndTimeouts(HttpURLConnection connection) {
        if (disableTLSTrust) {
            // DISABLING HOSTNAME VERIFICATION IS CRITICALLY INSECURE! Only this service's
            // connections skip it, as only they skip the trust check.
            ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
        }
        // Connect and read limits are set here so that no request waits indefinitely.
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", Version.getUserAgent());
        connection.setRequestProperty("Accept", JSON_CONTENT_TYPE);
    }

    /**
     * Called after connection setup and before the body is written, so the longer limit covers the
     * wait for the server's reply.
     */
    private void setExtendedTimeout(HttpURLConnection connection) {
        connection.setReadTimeout(EXTENDED_READ_TIMEOUT_MILLIS);
    }

    /**
     * Authenticated variant: posts the client's CRAM public key and accepts the server key only
     * from a reply that passes verification.
     */
    @Override
    public GetServerPubKeyResponse getServerPubKey(HINEnv env, EdECPublicKey cramPubKey) throws CredMapperException {
        LOGGER.info("Attempting to fetch server public key (authenticated)...");

        try {
            HttpsURLConnection connection = makePOSTRequest(env, "/GetServerPubKey");
            ObjectMapper objectMapper = new ObjectMapper();

            ObjectNode body = objectMapper.createObjectNode();
            body.put("pubKey", EdDSAUtil.getBase64EncodedPublicKey(cramPubKey));

            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());

            // Writing the body sends the request; getResponseCode then waits for the reply.
            objectMapper.writeValue(connection.getOutputStream(), body);

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            if (responseCode != HTTP_OK) {
                throw new CredMapperException("Failed to get verified server public key", responseCode);
            }

            try {
                ObjectNode messageData = readAndVerifyResponseMessage(connection.getInputStream());
                // A null verification result is treated as an unverified reply.
                if (messageData == null) {
                    throw new CredMapperException("Server public key could not be verified");
                }

                // Base64 decoding throws IllegalArgumentException on invalid input, which the
                // catch below reports as a malformed payload together with the status.
                EdECPublicKey currentPublicKey = EdDSAUtil.getPublicKeyFromBytes(Base64.getDecoder().decode(messageData.get(FIELD_NAME_CURRENTPUBKEY).asText()));

                // The second value is the server clock taken from the HTTP Date header, or the
                // local clock when that header is missing or unparsable.
                return new GetServerPubKeyResponse(currentPublicKey, parseDateHeaderOnResponse(connection));
            } catch(IllegalArgumentException e) {
                throw new CredMapperException("GetServerPubKey Response contains malformed payload", e, responseCode);
            }
        } catch (IOException e) {
            throw new CredMapperException("Failed to get verified server public key", e);
        }
    }

    /**
     * Bootstrap variant: a plain GET whose reply is not signed, so the key is accepted after only
     * format checks.
     */
    @Override
    public GetServerPubKeyResponse getServerPubKey(HINEnv env) throws CredMapperException {
        LOGGER.info("Attempting to fetch server public key (bootstrap)...");

        try {
            HttpURLConnection connection = makeGETRequest(env, "/GetServerPubKey");
            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            if (responseCode != HTTP_OK) {
                throw new CredMapperException("Failed to get server public key", responseCode);
            }
            LOGGER.debug("GET {} : {}", connection.getURL(), responseCode);
            
            JsonNode response = new ObjectMapper().readTree(connection.getInputStream());
            // Rejects replies that are arrays, scalars or anything other than a JSON object before
            // reading fields.
            if (!(response instanceof ObjectNode responseObj)) {
                throw new CredMapperException("Response has invalid format (no JSON object found)");
            }

            // Checks for the field explicitly, since get on a missing field would give null rather
            // than fail cleanly.
            if (!responseObj.has(FIELD_NAME_CURRENTPUBKEY)) {
                throw new CredMapperException("Response does not contain public key (no " + FIELD_NAME_CURRENTPUBKEY + " field found)");
            }

            try {
                EdECPublicKey currentPublicKey = EdDSAUtil.getPublicKeyFromBytes(Base64.getDecoder().decode(response.get(FIELD_NAME_CURRENTPUBKEY).asText()));
                LOGGER.info("Successfully got server public key");

                return new GetServerPubKeyResponse(currentPublicKey, parseDateHeaderOnResponse(connection));
            } catch(IllegalArgumentException e) {
                throw new CredMapperException("Response contains malformed public key", e);
            }
        } catch (IOException e) {
            throw new CredMapperException("Failed to get server public key", e);
        }
    }

    /**
     * Tries doGetTime twice, at most: one attempt, a 2.5 second pause, then one final attempt.
     * Only IOException and CredMapperException from the first attempt lead to a retry; other
     * exceptions pass through at once.
     */
    @Override
    public GetTimeResponse getTime(HINEnv env) throws CredMapperException {
        LOGGER.info("Attempting to fetch server time...");

        try {
            return doGetTime(env);
        } catch (IOException | CredMapperException e) {
            LOGGER.warn("Failed to get server time ({}), waiting then retrying once...", e.getMessage());
        }

        try {
            Thread.sleep(RETRY_DELAY_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before giving up, so callers further up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new CredMapperException("Interrupted while waiting for retry");
        }

        // The final attempt wraps any exception, including unchecked ones, into
        // CredMapperException.
        try {
            return doGetTime(env);
        } catch (Exception e) {
            LOGGER.error("Failed to get server time (final retry), giving up", e);
            throw new CredMapperException("Failed to get server time (retry), giving up", e);
        }
    }

    /**
     * Unlike the other signed calls, this one takes its timestamp from the challenge response
     * instead of fetching server time, and posts to the session URL carried by the challenge
     * rather than the environment's base URL.
     */
    @Override
    public void authenticateCramSession(KeyPair cramKeypair, Challenge challenge, Response response) throws CredMapperException {
        LOGGER.info("Attempting to authenticate session...");

        EdDSASigner signer = new EdDSASigner(cramKeypair);

        ObjectNode messagePayload = new ObjectMapper().createObjectNode();
        messagePayload.put(FIELD_NAME_HINID, response.getUid());
        messagePayload.put(FIELD_NAME_SESSIONID, response.getSessionId());
        // Each payload gets its own copy of the metadata, so the OS version reflects the supplier
        // at call time.
        messagePayload.set(FIELD_NAME_METAINFO, metaInfo());

        ObjectNode body;
        try {
            body = signAndWrapPayload(signer, messagePayload, response.getServerTimestamp());
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to assemble CRAM authentication payload", e);
            throw new CredMapperException("Failed to assemble CRAM authentication payload", e);
        }

        try {
            // A malformed session URL throws URISyntaxException, which the catch below turns into
            // CredMapperException.
            HttpURLConnection connection = makePOSTRequest(new URI(challenge.getAuthSessionUrl()).toURL());
            ObjectMapper objectMapper = new ObjectMapper();
            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            objectMapper.writeValue(connection.getOutputStream(), body);

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            if (responseCode != HTTP_OK) {
                throw new CredMapperException("Failed to authenticate session", responseCode);
            }

            LOGGER.info("Successfully authenticated session");
        } catch (IOException | URISyntaxException e) {
            throw new CredMapperException("Failed to authenticate session", e);
        }
    }

    /**
     * Sends an unsigned logout request; the handle is URL-encoded before being placed in the JSON
     * body.
     */
    @Override
    public void logout(HINEnv env, String logoutHandle) throws CredMapperException {
        LOGGER.info("Attempting to log out session with handle {}", logoutHandle);

        try {
            HttpURLConnection connection = makePOSTRequest(env, "/Logout");
            ObjectMapper objectMapper = new ObjectMapper();

            ObjectNode body = objectMapper.createObjectNode();
            body.put("logoutHandle", URLEncoder.urlEncode(logoutHandle));
            body.set(FIELD_NAME_METAINFO, metaInfo());

            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            objectMapper.writeValue(connection.getOutputStream(), body);

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            // Dividing by 100 keeps the hundreds digit: 204 gives 2 and passes, 302 gives 3 and
            // fails.
            if (responseCode / 100 != 2) { // any 2xx status counts as success
                throw new CredMapperException(String.format("Failed to log out session with handle %s", logoutHandle), responseCode);
            }

            LOGGER.info("Successfully logged out session with handle {}", logoutHandle);
        } catch(IOException e) {
            throw new CredMapperException("Failed to log out session with handle " + logoutHandle, e);
        }
    }

    /**
     * Registers a new CRAM public key together with the initial password and a CSR, and returns
     * the certificate from the signed reply. The server time is fetched first, and that can block
     * for the retry pause in getTime.
     */
    @Override
    public RegisterCredentialsResponse registerCredentials(HINEnv env, KeyPair cramKeypair, String hinId, String initPw, String proxyCsrPEM) throws CredMapperException {
        long serverTime = getServerTimestamp(env);

        EdDSASigner signer = new EdDSASigner(cramKeypair);
        // The public key sent in the payload is the one from the signing key pair, so the server
        // can check the signature against the key it registers.
        EdECPublicKey cramPublicKey = signer.getPublicKey();

        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode messagePayload = objectMapper.createObjectNode();
        messagePayload.put(FIELD_NAME_CRAMPUBKEY, EdDSAUtil.getBase64EncodedPublicKey(cramPublicKey));
        messagePayload.put(FIELD_NAME_HINID, hinId);
        messagePayload.put(FIELD_NAME_INITPW, initPw);
        messagePayload.put(FIELD_NAME_PROXYCSR, proxyCsrPEM);
        messagePayload.set(FIELD_NAME_METAINFO, metaInfo());

        ObjectNode body;
        try {
            body = signAndWrapPayload(signer, messagePayload, serverTime);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to assemble registration payload", e);
            throw new CredMapperException("Failed to assemble registration payload", e);
        }

        try {
            HttpURLConnection connection = makePOSTRequest(env, "/RegisterCredentials");
            // Registration can take longer on the server, so the read limit is raised before the
            // body is sent.
            setExtendedTimeout(connection);

            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            objectMapper.writeValue(connection.getOutputStream(), body);

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            if (responseCode != HTTP_OK) {
                throw new CredMapperException("Failed to register credentials", responseCode);
            }

            LOGGER.info("Successfully registered credentials for HIN id: {}", hinId);

            ObjectNode messageData = readAndVerifyResponseMessage(connection.getInputStream());
            // Success requires both a verified reply and the certificate field; a 200 status alone
            // is not enough.
            if (messageData != null && messageData.has(FIELD_NAME_PROXYCERTIFICATE)) {
                return new RegisterCredentialsResponse(messageData.get(FIELD_NAME_PROXYCERTIFICATE).asText());
            } else {
                throw new CredMapperException("Failed to verify RegisterCredentials response");
            }
        } catch (IOException e) {
            throw new CredMapperException("Failed to register credentials", e);
        }
    }

    @Override
    public RenewCredentialsResponse renewCredentials(HINEnv env, KeyPair cramKeypair, String hinId, EdECPublicKey newPublicKey, String proxyCsrPEM) throws CredMapperException {
        long serverTime = getServerTimestamp(env);

        EdDSASigner signer = new EdDSASigner(cramKeypair);

        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode messagePayload = objectMapper.createObjectNode();
        messagePayload.put(FIELD_NAME_CRAMPUBKEY, EdDSAUtil.getBase64EncodedPublicKey(newPublicKey));
        messagePayload.put(FIELD_NAME_HINID, hinId);
        messagePayload.put(FIELD_NAME_PROXYCSR, proxyCsrPEM);
        messagePayload.set(FIELD_NAME_METAINFO, metaInfo());

        ObjectNode body;
        try {
            body = signAndWrapPayload(signer, messagePayload, serverTime);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to assemble renewal payload", e);
            throw new CredMapperException("Failed to assemble renewal payload", e);
        }

        try {
            HttpURLConnection connection = makePOSTRequest(env, "/RenewCredentials");
            setExtendedTimeout(connection);

            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            objectMapper.writeValue(connection.getOutputStream(), body);

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            if (responseCode != HTTP_OK) {
                throw new CredMapperException("Failed to renew credentials", responseCode);
            }

            LOGGER.info("Successfully renewed credentials for HIN id: {}", hinId);

            ObjectNode messageData = readAndVerifyResponseMessage(connection.getInputStream());
            if (messageData != null && messageData.has(FIELD_NAME_PROXYCERTIFICATE)) {
                return new RenewCredentialsResponse(messageData.get(FIELD_NAME_PROXYCERTIFICATE).asText());
            } else {
                throw new CredMapperException("Failed to verify RenewCredentials response");
            }
        } catch (IOException e) {
            throw new CredMapperException("Failed to renew credentials", e);
        }
    }
    
    /**
     * Same flow as registration, but sent over a client-certificate TLS connection built from
     * keyStore and keyStorePassword, and to the migration base URL.
     */
    @Override
    public MigrateCredentialsResponse migrateCredentials(HINEnv env, KeyStore keyStore, KeyPair cramKeyPair, String hinId, String proxyCsrPEM, String keyStorePassword) throws CredMapperException {
        long serverTime = getServerTimestamp(env);

        EdDSASigner signer = new EdDSASigner(cramKeyPair);
        EdECPublicKey cramPublicKey = signer.getPublicKey();

        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode messagePayload = objectMapper.createObjectNode();
        messagePayload.put(FIELD_NAME_CRAMPUBKEY, EdDSAUtil.getBase64EncodedPublicKey(cramPublicKey));
        messagePayload.put(FIELD_NAME_HINID, hinId);
        messagePayload.put(FIELD_NAME_PROXYCSR, proxyCsrPEM);
        messagePayload.set(FIELD_NAME_METAINFO, metaInfo());

        ObjectNode body;
        try {
            body = signAndWrapPayload(signer, messagePayload, serverTime);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to assemble migration payload", e);
            throw new CredMapperException("Failed to assemble migration payload", e);
        }

        try {
            HttpURLConnection connection = makeMigrationPOSTRequest(env, keyStore, "/MigrateCredentials", keyStorePassword);
            setExtendedTimeout(connection);

            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            objectMapper.writeValue(connection.getOutputStream(), body);

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            if (responseCode != HTTP_OK) {
                // A 401 gets its own message that labels the failure as permanent; both branches
                // carry the status code in the exception.
                if (responseCode == HTTP_UNAUTHORIZED) {
                    throw new CredMapperException(String.format("Permanent error received for migration of credentials, status code: %d", responseCode), responseCode);
                }
                throw new CredMapperException("Failed to migrate credentials", responseCode);
            }

            LOGGER.info("Successfully migrated credentials for HIN id: {}", hinId);
            ObjectNode messageData = readAndVerifyResponseMessage(connection.getInputStream());
            if (messageData != null && messageData.has(FIELD_NAME_PROXYCERTIFICATE)) {
                return new MigrateCredentialsResponse(messageData.get(FIELD_NAME_PROXYCERTIFICATE).asText());
            } else {
                throw new CredMapperException("Failed to verify MigrateCredentials response");
            }
        } catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | UnrecoverableKeyException e) {
            throw new CredMapperException("Failed to migrate credentials", e);
        }
    }

    /**
     * Signed query that returns the identity and e-mail address from the server's signed reply.
     */
    @Override
    public GetIdInfoResponse getIdInfo(HINEnv env, KeyPair cramKeyPair, String hinId) throws CredMapperException {
        long serverTime = getServerTimestamp(env);

        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode messagePayload = objectMapper.createObjectNode();
        messagePayload.put(FIELD_NAME_HINID, hinId);
        messagePayload.set(FIELD_NAME_METAINFO, metaInfo());

        ObjectNode body;
        try {
            body = signAndWrapPayload(new EdDSASigner(cramKeyPair), messagePayload, serverTime);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to assemble GetIdInfo payload", e);
            throw new CredMapperException("Failed to assemble GetIdInfo payload", e);
        }

        try {
            HttpURLConnection connection = makePOSTRequest(env, "/GetIdInfo");
            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            objectMapper.writeValue(connection.getOutputStream(), body);

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            if (responseCode != HTTP_OK) {
                // Unlike most calls here, the status appears only in the message text and is not
                // passed as a separate code.
                throw new CredMapperException(String.format("GetIdInfo call failed for HIN ID: %s, bad HTTP status code received: %d", hinId, responseCode));
            }

            LOGGER.info("Successfully fetched infos for HIN id: {}", hinId);
            ObjectNode messageData = readAndVerifyResponseMessage(connection.getInputStream());
            // Both fields must be present in the verified data, otherwise the reply is rejected.
            if (messageData == null || !messageData.has("emailAddress") || !messageData.has("hinId")) {
                throw new CredMapperException("Failed to verify GetIdInfo response", responseCode);
            }

            return new GetIdInfoResponse(messageData.get("hinId").asText(), messageData.get("emailAddress").asText());
        } catch(IOException e) {
            throw new CredMapperException("GetIdInfo call failed for HIN ID: " + hinId, e);
        }
    }

    /**
     * Signed revocation; both 200 and 410 Gone count as success, and any other status throws with
     * the code attached.
     */
    @Override
    public void revokeCredentials(HINEnv env, KeyPair cramKeyPair, String hinId) throws CredMapperException {
        long serverTime = getServerTimestamp(env);

        ObjectMapper objectMapper = new ObjectMapper();

        ObjectNode messagePayload = objectMapper.createObjectNode();
        messagePayload.put(FIELD_NAME_HINID, hinId);
        messagePayload.set(FIELD_NAME_METAINFO, metaInfo());

        ObjectNode body;
        try {
            body = signAndWrapPayload(new EdDSASigner(cramKeyPair), messagePayload, serverTime);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to assemble RevokeCredentials payload", e);
            throw new CredMapperException("Failed to assemble RevokeCredentials payload", e);
        }

        try {
            HttpURLConnection connection = makePOSTRequest(env, "/RevokeCredentials");
            setExtendedTimeout(connection);

            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            objectMapper.writeValue(connection.getOutputStream(), body);

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);

            if (responseCode == HTTP_OK) {
                LOGGER.info("Successfully revoked credentials for HIN id {}", hinId);
                readAndVerifyResponseMessage(connection.getInputStream());
            } else if (responseCode == HTTP_GONE) {
                LOGGER.info("Credentials were already revoked for HIN id {}", hinId);
                // HttpURLConnection delivers the body of a 4xx reply through getErrorStream, so
                // the 410 body is read from there; the verification result is not used in either
                // branch.
                readAndVerifyResponseMessage(connection.getErrorStream());
            } else {
                throw new CredMapperException(String.format("RevokeCredentials call failed for HIN ID: %s," + "bad HTTP status code received: %s", hinId, responseCode), responseCode);
            }
        } catch(IOException e) {
            throw new CredMapperException("RevokeCredentials call failed for HIN ID: " + hinId, e);
        }
    }

    /**
     * Unsigned request that sends only device metadata, with no server-time fetch; the reply must
     * still pass verification.
     */
    @Override
    public GetUpdateInformationResponse getUpdateInformation(HINEnv env) throws CredMapperException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            HttpURLConnection connection = makePOSTRequest(env, "/GetUpdateInformation");
            LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
            objectMapper.writeValue(connection.getOutputStream(), updateInformationPayload());

            int responseCode = connection.getResponseCode();
            LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
            if (responseCode != HTTP_OK) {
                throw new CredMapperException("GetUpdateInformation call failed", responseCode);
            }

            LOGGER.info("Successfully received update information");
            ObjectNode messageData = readAndVerifyResponseMessage(connection.getInputStream());
            if (messageData != null) {
                return new GetUpdateInformationResponse(
                    messageData.get("version").asText(),
                    messageData.get("downloadUrl").asText(),
                    messageData.get("detailsUrl") != null ? messageData.get("detailsUrl").asText() : null,
                    messageData.get("updatePriority").asText()
                );
            } else {
                throw new CredMapperException("Failed to verify update information response message", responseCode);
            }
        } catch(IOException e) {
            throw new CredMapperException("GetUpdateInformation call failed", e);
        }
    }

    /**
     * One GetTime round trip; the time is accepted only from a verified reply that contains a
     * "time" field.
     */
    private GetTimeResponse doGetTime(HINEnv env) throws IOException, CredMapperException {
        HttpURLConnection connection = makeGETRequest(env, "/GetTime");
        LOGGER.info(LOG_REQ_METHOD_PATH, connection.getRequestMethod(), connection.getURL());
        
        int responseCode = connection.getResponseCode();
        LOGGER.info(LOG_REQ_METHOD_PATH_STATUS, connection.getRequestMethod(), connection.getURL(), responseCode);
        if (responseCode != HTTP_OK) {
            throw new CredMapperException("Failed to get server time, received unexpected status code", responseCode);
        }

        ObjectNode messageData = readAndVerifyResponseMessage(connection.getInputStream());
        if (messageData != null && messageData.has("time")) {
            LOGGER.debug("<<< {}", messageData);
            // asLong reads the JSON value as it stands; getServerTimestamp later takes
            // getTimestampSeconds from this response.
            return new GetTimeResponse(messageData.get("time").asLong());
        } else {
            throw new CredMapperException("Failed to verify GetTime response", responseCode);
        }
    }

    /**
     * Reads the body into the Message envelope and hands it to MessageVerifier; a null result is
     * treated by every caller as failed verification.
     */
    private ObjectNode readAndVerifyResponseMessage(InputStream inputStream) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown fields in the envelope are ignored, so extra server fields do not break parsing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Message message = objectMapper.readValue(inputStream, Message.class);
        MessageVerifier verifier = new MessageVerifier();
        return verifier.verify(message);
    }

    /**
     * Adds a fresh nonce and the given timestamp to the payload in place, so the caller's node is
     * changed. It then signs the canonical form and adds the signature. The result is an outer
     * object of pubKey plus the Base64 of the whole signed payload.
     */
    private ObjectNode signAndWrapPayload(EdDSASigner signer, ObjectNode payload, long serverTime) throws JsonProcessingException {
        String pubKey = EdDSAUtil.getBase64EncodedPublicKey(signer.getPublicKey());
        LOGGER.info("Signing payload using public key: {}", pubKey);

        ObjectMapper objectMapper = new ObjectMapper();

        String nonce = new NonceGenerator().makeRandomNonce();
        payload.put("__nonce__", nonce);
        payload.put("__timestamp__", serverTime);

        // The signature is computed before "__signature__" is added, so the signed bytes cover the
        // nonce and timestamp but never the signature itself.
        String canonicalPayload = new JSONCanonicalizer().canonicalize(payload);
        // Canonical text is signed as UTF-8, and the server must canonicalize the same way to
        // verify it.
        byte[] signature = signer.sign(canonicalPayload.getBytes(StandardCharsets.UTF_8));
        payload.put("__signature__", Base64.getEncoder().encodeToString(signature));

        String finalPayload = objectMapper.writeValueAsString(payload);
        // the payload may carry credentials such as the initial password, so its content is not logged
        LOGGER.debug("Created signed payload ({} characters)", finalPayload.length());

        ObjectNode result = objectMapper.createObjectNode();
        result.put("pubKey", pubKey);
        // The signed payload is sent as Base64 text of its UTF-8 serialization rather than as
        // nested JSON, so its bytes arrive unchanged.
        result.put("payload", Base64.getEncoder().encodeToString(finalPayload.getBytes(StandardCharsets.UTF_8)));
        return result;
    }

    /**
     * Returns milliseconds since the epoch, preferring the server's Date header and falling back
     * to the local clock when the header is absent or the parser returns null.
     */
    private long parseDateHeaderOnResponse(HttpURLConnection connection) {
        String dateHeaderValue = connection.getHeaderField("Date");
        if (dateHeaderValue != null) {
            RFC2822DateParser parser = new RFC2822DateParser();
            Date date = parser.parse(dateHeaderValue);
            if (date == null) {
                LOGGER.warn("Failed to parse Date header, falling back to system time");
                return System.currentTimeMillis();
            } else {
                LOGGER.debug("Got server timestamp: {}", date);
                return date.getTime();
            }
        } else {
            LOGGER.warn("No date header received, falling back to system time");
            return System.currentTimeMillis();
        }
    }

    /**
     * Collects OS, client and local machine details once; the OS version stored here is replaced
     * per request in metaInfo().
     */
    private ObjectNode buildMetaInfo(ClientIdentityProvider clientIdentityProvider) {
        ObjectNode metaInfo = new ObjectMapper().createObjectNode();
        metaInfo.put("operatingSystemName", OSHelper.getOSName());
        metaInfo.put(FIELD_NAME_OSARCHITECTURE, OSHelper.getArchitecture());
        metaInfo.put(FIELD_NAME_OSVERSION, OSHelper.getOSVersion());
        metaInfo.put("uniqueAuthenticatorId", clientIdentityProvider.getUniqueAuthenticatorId());
        metaInfo.put("hinClientVersion", Version.getVersion());
        metaInfo.put("localComputerName", localUserInfo.getComputerName());
        metaInfo.put("localUserName", localUserInfo.getLocalUserName());
        return metaInfo;
    }

    /**
     * Lets a caller decide later, and repeatedly, whether the security-module marker is reported;
     * the supplier is queried on every request.
     */
    public void setSecurityModuleMissingSupplier(BooleanSupplier securityModuleMissing) {
        this.securityModuleMissing = securityModuleMissing;
    }

    /**
     * Returns a deep copy each time so per-request changes and the caller's later mutations never
     * reach the shared template.
     */
    ObjectNode metaInfo() {
        ObjectNode metaInfoCopy = metaInfo.deepCopy();
        metaInfoCopy.put(FIELD_NAME_OSVERSION, reportedOSVersion());
        return metaInfoCopy;
    }

    /**
     * Update payload built from the reduced template, with the machine architecture in place of
     * the architecture stored at construction.
     */
    ObjectNode updateInformationPayload() {
        ObjectNode updateInfo = metaInfoWithoutLocalUserAndComputer.deepCopy();
        updateInfo.put(FIELD_NAME_OSARCHITECTURE, OSHelper.getMachineArchitecture());
        updateInfo.put(FIELD_NAME_OSVERSION, reportedOSVersion());
        return updateInfo;
    }

    /**
     * Queried per request, so a supplier whose answer changes takes effect on the next call
     * without rebuilding the metadata.
     */
    private String reportedOSVersion() {
        String actualOSVersion = OSHelper.getOSVersion();
        return securityModuleMissing.getAsBoolean() ? actualOSVersion + NO_SECURITY_MODULE_MARKER : actualOSVersion;
    }

    /**
     * Reuses buildMetaInfo and then removes the two local-identity fields, so both templates share
     * every other value.
     */
    private ObjectNode buildMetaInfoWithoutLocalUserAndComputer(ClientIdentityProvider clientIdentityProvider) {
        ObjectNode metaInfoWithoutLocalUserAndComputer = buildMetaInfo(clientIdentityProvider);
        metaInfoWithoutLocalUserAndComputer.remove("localUserName");
        metaInfoWithoutLocalUserAndComputer.remove("localComputerName");
        return metaInfoWithoutLocalUserAndComputer;
    }

    /**
     * Converts getTime's result into the timestamp placed in "__timestamp__"; any failure after
     * the retry surfaces as CredMapperException before a payload is built.
     */
    private long getServerTimestamp(HINEnv env) throws CredMapperException {
        return getTime(env).getTimestampSeconds();
    }
}
