package ch.hin.hinac2.backend;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.signature.Challenge;
import ch.hin.hinac2.signature.Response;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.interfaces.EdECPublicKey;

/**
 * Client-side contract for the cred mapper backend. Every call reports failure as a
 * CredMapperException rather than a return value.
 */
public interface CredMapperService {
    /**
     * Variant that passes a client EdEC public key along with the environment.
     */
    GetServerPubKeyResponse getServerPubKey(HINEnv env, EdECPublicKey pubKey) throws CredMapperException;

    /**
     * Variant that asks for the server key using only the environment.
     */
    GetServerPubKeyResponse getServerPubKey(HINEnv env) throws CredMapperException;

    /**
     * This method is used to check if there is a clock difference between the client and the server.
     *
     * @param configuredEnvironment The environment for which the time should be checked.
     * @return The response, containing the server time.
     * @throws CredMapperException If the request failed.
     */
    GetTimeResponse getTime(HINEnv configuredEnvironment) throws CredMapperException;

    /**
     * Takes a generated challenge, sends it to the cred mapper together with (an RSA- oder EC-Secure) signature of that challenge and
     * the X509 client certificate and if the verification is successful establishes an authenticated cram session.
     * <p>
     * This method automatically sets the Cookie info of the used cram session automatically to the CookieManager instance.
     * It also contains the username under which the HPro user can use the HPro encryption service.
     *
     * @param identityKeyPair the RSA key pair of the HPro
     * @param challenge       the challenge which needs to be signed
     * @param response        the response
     * @throws CredMapperException in case of Http Connection errors, invalid parameters or a Cram Error from the cred mapper
     */
    void authenticateCramSession(KeyPair identityKeyPair, Challenge challenge, Response response) throws CredMapperException;

    /**
     * Logout from the specified CredMapper environment.
     * @param env the environment
     * @param logoutHandle the logout handle of the session
     */
    void logout(HINEnv env, String logoutHandle) throws CredMapperException;

    /**
     * Registers new Credentials that consist of the given Identity - currently used by clients HPro key.
     *
     * @param currentEnv      the environment
     * @param identityKeyPair the current keys of the HPro
     * @param identityEncoded the hpro id
     * @param initPw          the init password
     * @param proxyCsrPEM     the PEM-encoded CSR for the proxy certificate
     * @return the registration response
     * @throws CredMapperException in case of Http Connection errors, invalid parameters or a Cram Error from the cred mapper
     */
    RegisterCredentialsResponse registerCredentials(HINEnv currentEnv, KeyPair identityKeyPair, String identityEncoded, String initPw, String proxyCsrPEM) throws CredMapperException;

    /**
     * Renews Credentials that consist of the given Identity - currently used by the clients HPro key.
     * Old public Key  and new public key gets signed with the current used client identity hpro key
     *
     * @param currentEnv      the environment
     * @param identityKeyPair the current used HPro keys
     * @param identityEncoded the current used HPro id
     * @param newPubKey       the public key intended as replacement
     * @param proxyCsrPEM     the PEM-encoded CSR for the proxy certificate
     * @return the renewal response
     * @throws CredMapperException in case of Http Connection errors, invalid parameters or a Cram Error from the cred mapper
     */
    RenewCredentialsResponse renewCredentials(HINEnv currentEnv, KeyPair identityKeyPair, String identityEncoded, EdECPublicKey newPubKey, String proxyCsrPEM) throws CredMapperException;

    /**
     * Migrates an Advanced Key to the current environment. PIN is used to verify if the user is authorized to migrate the Advanced Key
     *
     * @param currentEnv      the environment
     * @param legacyKeyStore  the keystore holding the advanced key
     * @param identityKeyPair the current HPro keys
     * @param identityEncoded the current HPro id
     * @param proxyCsrPEM     the PEM-encoded CSR for the proxy certificate
     * @param keyStorePassword the password of the legacy keystore
     * @return the migration response
     * @throws CredMapperException in case of Http Connection errors, invalid parameters or a Cram Error from the cred mapper
     */
    MigrateCredentialsResponse migrateCredentials(HINEnv currentEnv, KeyStore legacyKeyStore, KeyPair identityKeyPair, String identityEncoded, String proxyCsrPEM, String keyStorePassword) throws CredMapperException;

    /**
     * Gets Information to a certain HPro id.
     *
     * @param currentEnv      the environemnt
     * @param identityKeyPair the hpro keys
     * @param identityEncoded the hpro id
     * @return the id information
     * @throws CredMapperException in case of Http Connection errors, invalid parameters or a Cram Error from the cred mapper
     */
    GetIdInfoResponse getIdInfo(HINEnv currentEnv, KeyPair identityKeyPair, String identityEncoded) throws CredMapperException;


    /**
     * The RevokeCredentials operation revokes the professional identity of an professional identity.
     *
     * @param currentEnv      the active environment
     * @param identityKeyPair the hpro keys
     * @param hproId          the hpro identifier
     * @throws CredMapperException in case of Http Connection errors, invalid parameters or a Cram Error from the cred mapper
     */
    void revokeCredentials(HINEnv currentEnv, KeyPair identityKeyPair, String hproId) throws CredMapperException;

    /**
     * Get information if there is a client update available.
     *
     * @param currentEnv the environment
     * @return the update information.
     * @throws CredMapperException in case of Http Connection errors, invalid parameters or a Cram Error from the cred mapper
     */
    GetUpdateInformationResponse getUpdateInformation(HINEnv currentEnv) throws CredMapperException;
}
