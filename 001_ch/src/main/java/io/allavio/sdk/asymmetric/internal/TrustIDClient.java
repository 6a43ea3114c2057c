package io.allavio.sdk.asymmetric.internal;

import io.allavio.sdk.asymmetric.api.exception.ApiResponseException;
import io.allavio.sdk.asymmetric.api.exception.AuthenticationException;
import io.allavio.sdk.asymmetric.api.exception.ExpiredCredentialException;
import io.allavio.sdk.asymmetric.api.exception.InvalidHmacException;
import io.allavio.sdk.asymmetric.api.exception.InvalidHmacSignatureException;
import io.allavio.sdk.asymmetric.api.exception.InvalidLegacyChallengeSignatureException;
import io.allavio.sdk.asymmetric.api.exception.InvalidPinComplexityException;
import io.allavio.sdk.asymmetric.api.exception.InvalidPinException;
import io.allavio.sdk.asymmetric.api.exception.LegacyCredentialNotFoundException;
import io.allavio.sdk.asymmetric.api.exception.MalformedLegacyCredentialException;
import io.allavio.sdk.asymmetric.api.exception.NetworkException;
import io.allavio.sdk.asymmetric.api.exception.PayloadSerializationException;
import io.allavio.sdk.asymmetric.api.exception.UnknownApiResponseException;
import io.allavio.sdk.asymmetric.api.exception.UnknownCredentialException;
import io.allavio.sdk.asymmetric.api.exception.UserTemporarilyLockedException;
import io.allavio.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import io.allavio.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import io.allavio.shaded.okhttp3.MediaType;
import io.allavio.shaded.okhttp3.OkHttpClient;
import io.allavio.shaded.okhttp3.Request;
import io.allavio.shaded.okhttp3.RequestBody;
import io.allavio.shaded.okhttp3.Response;
import io.allavio.shaded.org.slf4j.Logger;
import io.allavio.shaded.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Access to the API.
 */
final class TrustIDClient {

    private static final String JWS_SIGNATURE = "JWS-Signature";

    private static final String PIN_COMPLEXITY_ERROR = "invalid.pin.complexity";
    private static final String HMAC_SIGNATURE_ERROR = "invalid.hmac.signature";
    private static final String HMAC_ERROR = "invalid.hmac";
    private static final String CREDENTIAL_ID_ERROR = "invalid.credential.id";
    private static final String INVALID_PIN_ERROR = "invalid.pin";
    private static final String EXPIRED_CREDENTIAL = "expired.credential";
    private static final String LEGACY_CREDENTIAL_NOT_FOUND = "legacyCredential.notFound";
    private static final String MALFORMED_LEGACY_CREDENTIAL = "malformed.legacyCredential";
    private static final String SIGNED_LEGACY_CHALLENGE_SIGNATURE_ERROR = "invalid.signedLegacyChallenge.signature";

    private final OkHttpClient client;

    /**
     * Shared mapper used both to serialize payloads and to parse response bodies.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final Logger logger = LoggerFactory.getLogger(TrustIDClient.class);

    /**
     * Register payload.
     */
    record RegisterPayload(String cdata, char[] pin, String publicKey, String signedHmac, String label, String osVersion, TpmDetails tpmDetails, String hardwareModel) { }

    /**
     * TPM details.
     */
    record TpmDetails(String manufacturer, String vendor, String firmwareV1, String firmwareV2) { }

    /**
     * API response containing a credential ID.
     */
    record CredentialIdResponse(String credentialId) { }

    /**
     * Authenticate payload.
     */
    record AuthenticatePayload(String cdata, String credentialId, String signedHmac, String osVersion) { }

    /**
     * Migrate payload.
     */
    record MigratePayload(String cdata, String signedLegacyChallenge, char[] pin, String legacyPublicKey, String publicKey, String signedHmac, String label, String osVersion, TpmDetails tpmDetails, String hardwareModel) { }

    /**
     * API when there is a bad request.
     */
    record BadRequestResponse(String error) { }

    TrustIDClient() {
        // Every request is pinned to the certificates from the SDK context; a mismatched server
        // certificate fails as an IOException, reported as NetworkException.
        client = new OkHttpClient.Builder()
                .certificatePinner(SdkContextProvider.getSdkContext().getCertificatPinner())
                .build();
    }

    /**
     * Take an object and returns it in a REST-friendly format.
     *
     * @param payload the object to convert to JSON.
     * @param payloadName name of the payload. Used for error reporting.
     * @return the object formatted for the API.
     * @throws PayloadSerializationException failed to convert in JSON format.
     */
    private String toBody(Object payload, String payloadName) throws PayloadSerializationException {
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            PayloadSerializationException exception = new PayloadSerializationException(String.format("Failed to serialize in JSON %s.", payloadName), e);
            logger.error(exception.getMessage());
            throw exception;
        }
    }

    /**
     * Extract the API exception from the HTTP response.
     *
     * @param response the HTTP response to parse.
     * @param url URL of the API call.
     * @return Exception from the HTTP response.
     */
    private ApiResponseException evalException(Response response, String url) throws IOException {
        // Without a body the error code cannot be read, so only the status is reported.
        if (response.body() == null) { // No responses. Log and return a generic exception.
            UnknownApiResponseException exception = new UnknownApiResponseException(response.code(), url);
            logger.error(exception.getMessage());
            return exception;
        }

        ApiResponseException exception;
        switch (response.code()) {
            // Only 400 responses carry an error code in the body; other statuses map by code
            // alone.
            case HttpURLConnection.HTTP_BAD_REQUEST:   // BadRequest exception is a special exception.
                // Reading the body may throw IOException, which callers turn into
                // NetworkException.
                byte[] body = response.body().bytes();
                exception = processBadRequestResponse(body, url);
                break;
            // 401 is treated as a temporary lock, not as missing authentication.
            case HttpURLConnection.HTTP_UNAUTHORIZED:   // User is temporarily locked
                exception = new UserTemporarilyLockedException(response.code(), url);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:   // Authentication required or invalid.
                exception = new AuthenticationException(response.code(), url);
                break;
            default:   // Unknown API exception.
                exception = new UnknownApiResponseException(response.code(), url);
                break;
        }
        logger.error(exception.getMessage());
        return exception;
    }


    /**
     * Call the register service of the API. It associates a public key with a user account.
     *
     * @param cdata Challenge data.
     * @param pin   The user PIN.
     * @param publicKey The public key.
     * @param signedHmac The signed HMAC.
     * @param label The key label.
     * @param osVersion The user device OS version.
     * @param tpmDetails The TPM details.
     * @param hardwareModel The device model.
     * @param environment The API environment.
     *
     * @return the API response.
     * @throws PayloadSerializationException Failed to serialize the payload in JSON.
     * @throws NetworkException communication with the API failed.
     * @throws ApiResponseException the service returned an error.
     */
    String register(String cdata, char[] pin, String publicKey, String signedHmac, String label, String osVersion, TpmDetails tpmDetails, String hardwareModel, Environment environment) throws PayloadSerializationException, NetworkException, ApiResponseException {
        String body = toBody(new RegisterPayload(cdata, pin, publicKey, signedHmac, label, osVersion, tpmDetails, hardwareModel), "RegisterPayload");

        String url = environment.getApiBaseUrl() + "/asymmetric/v1/register";
        Request req = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                .build();

        try (Response response = client.newCall(req).execute()) {
            // A success without a body is treated as an error, since a credential ID is expected.
            if (response.code() !=  HttpURLConnection.HTTP_OK || response.body() == null) {
                // The ApiResponseException is thrown inside the try but is not an IOException, so
                // it escapes the catch below.
                throw evalException(response, url);
            }

            byte[] responseBody = response.body().bytes();
            // Malformed JSON here raises an IOException and is reported as a NetworkException.
            return objectMapper.readValue(responseBody, CredentialIdResponse.class).credentialId();

        } catch (IOException e) {
            NetworkException exception = new NetworkException(url, e);
            logger.error(exception.getMessage());
            throw exception;
        }
    }

    /**
     * Call the authenticate service of the API. It lets a user authenticate himself with a public-private key pair.
     *
     * @param cdata Challenge data.
     * @param credentialId The credential ID string, associated with the public key.
     * @param signedHmac The signed HMAC.
     * @param osVersion The user device OS version.
     * @param environment The API environment.
     *
     * @throws PayloadSerializationException Failed to serialize the payload in JSON.
     * @throws NetworkException communication with the API failed.
     * @throws ApiResponseException the service returned an error.
     */
    void authenticate(String cdata, String credentialId, String signedHmac, String osVersion, Environment environment) throws PayloadSerializationException, NetworkException, ApiResponseException {
        String body = toBody(new AuthenticatePayload(cdata, credentialId, signedHmac, osVersion), "AuthenticatePayload");

        String url = environment.getApiBaseUrl() + "/asymmetric/v1/authenticate";
        Request req = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                .build();

        try (Response response = client.newCall(req).execute()) {
            // Authenticate returns no body, so only the status is checked.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                throw evalException(response, url);
            }

        } catch (IOException e) {
            NetworkException exception = new NetworkException(url, e);
            logger.error(exception.getMessage());
            throw exception;
        }
    }

    /**
     * Call the sessions service to check if the user has active sessions.
     *
     * @param signature JWS signature.
     * @param environment The API environment.
     *
     * @return True if the user has active sessions.
     * @throws NetworkException communication with the API failed.
     * @throws ApiResponseException the service returned an error.
     */
    boolean hasOpenedSessions(String signature, Environment environment) throws NetworkException, ApiResponseException {
        String url = environment.getApiBaseUrl() + "/asymmetric/v1/sessions";
        Request req = new Request.Builder()
                .url(url)
                .get()
                .header(JWS_SIGNATURE, signature)
                .build();

        try (Response response = client.newCall(req).execute()) {
            if (response.code() != HttpURLConnection.HTTP_OK || response.body() == null) {
                throw evalException(response, url);
            }

            String responseBody = response.body().string();
            // Any body other than "true", ignoring case, counts as no open sessions.
            return "true".equalsIgnoreCase(responseBody);

        } catch (IOException e) {
            NetworkException exception = new NetworkException(url, e);
            logger.error(exception.getMessage());
            throw exception;
        }
    }

    /**
     * Call the sessions service to close all the sessions of the user if any.
     *
     * @param signature JWS signature.
     * @param environment The API environment.
     *
     * @throws NetworkException communication with the API failed.
     * @throws ApiResponseException the service returned an error.
     */
    void closeSessions(String signature, Environment environment) throws NetworkException, ApiResponseException {
        String url = environment.getApiBaseUrl() + "/asymmetric/v1/sessions";
        Request req = new Request.Builder()
                .url(url)
                .delete()
                .header(JWS_SIGNATURE, signature)
                .build();

        try (Response response = client.newCall(req).execute()) {
            // Deletion succeeds only with 204; even 200 is treated as an error.
            if (response.code() !=  HttpURLConnection.HTTP_NO_CONTENT) {
                throw evalException(response, url);
            }

        } catch (IOException e) {
            NetworkException exception = new NetworkException(url, e);
            logger.error(exception.getMessage());
            throw exception;
        }
    }

    /**
     * Call the migrate service of the API. It associates a public key with a user account.
     *
     * @param cdata Challenge data.
     * @param signedLegacyChallenge Signed legacy challenge.
     * @param pin The user PIN.
     * @param legacyPublicKey The legacy public key.
     * @param publicKey The public key.
     * @param signedHmac The signed HMAC.
     * @param label The key label.
     * @param osVersion The user device OS version.
     * @param tpmDetails The TPM details.
     * @param hardwareModel The device model.
     * @param environment The API environment.
     *
     * @return the API response.
     * @throws PayloadSerializationException Failed to serialize the payload in JSON.
     * @throws NetworkException communication with the API failed.
     * @throws ApiResponseException the service returned an error.
     */
    String migrate(String cdata, String signedLegacyChallenge, char[] pin, String legacyPublicKey, String publicKey, String signedHmac, String label, String osVersion, TpmDetails tpmDetails, String hardwareModel, Environment environment) throws PayloadSerializationException, NetworkException, ApiResponseException {
        String body = toBody(new MigratePayload(cdata, signedLegacyChallenge, pin, legacyPublicKey, publicKey, signedHmac, label, osVersion, tpmDetails, hardwareModel), "MigratePayload");

        String url = environment.getApiBaseUrl() + "/asymmetric/v1/migrate";
        Request req = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                .build();

        try (Response response = client.newCall(req).execute()) {
            // Same rule as register: 200 with a body is required to read the credential ID.
            if (response.code() !=  HttpURLConnection.HTTP_OK || response.body() == null) {
                throw evalException(response, url);
            }

            byte[] responseBody = response.body().bytes();
            return objectMapper.readValue(responseBody, CredentialIdResponse.class).credentialId();

        } catch (IOException e) {
            NetworkException exception = new NetworkException(url, e);
            logger.error(exception.getMessage());
            throw exception;
        }
    }

    /**
     * Extract the API exception from the HTTP response.
     *
     * @param body the HTTP response body.
     * @param url URL of the API call.
     * @return Exception from the HTTP response.
     * @throws IOException cannot read the body.
     */
    private ApiResponseException processBadRequestResponse(byte[] body, String url) throws IOException {
        // An empty 400 body yields a generic exception instead of a parse failure.
        if (body == null || body.length == 0) {
            return new UnknownApiResponseException(HttpURLConnection.HTTP_BAD_REQUEST, url);
        }

        // Unparseable JSON throws IOException, later reported as a NetworkException.
        BadRequestResponse badRequestResponse = objectMapper.readValue(body, BadRequestResponse.class);
        // A null error field makes this switch throw NullPointerException; unknown codes fall to
        // the generic exception.
        return switch (badRequestResponse.error) {
            case PIN_COMPLEXITY_ERROR -> new InvalidPinComplexityException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            case HMAC_SIGNATURE_ERROR -> new InvalidHmacSignatureException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            case HMAC_ERROR -> new InvalidHmacException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            case CREDENTIAL_ID_ERROR -> new UnknownCredentialException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            case INVALID_PIN_ERROR -> new InvalidPinException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            case EXPIRED_CREDENTIAL -> new ExpiredCredentialException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            case LEGACY_CREDENTIAL_NOT_FOUND -> new LegacyCredentialNotFoundException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            case MALFORMED_LEGACY_CREDENTIAL -> new MalformedLegacyCredentialException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            case SIGNED_LEGACY_CHALLENGE_SIGNATURE_ERROR -> new InvalidLegacyChallengeSignatureException(HttpURLConnection.HTTP_BAD_REQUEST, url);
            default -> new UnknownApiResponseException(HttpURLConnection.HTTP_BAD_REQUEST, url);
        };
    }
}
