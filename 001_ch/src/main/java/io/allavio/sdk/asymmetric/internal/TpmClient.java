package io.allavio.sdk.asymmetric.internal;

import io.allavio.sdk.asymmetric.api.exception.SignatureConversionException;
import io.allavio.sdk.asymmetric.api.exception.TpmNotAvailableException;
import io.allavio.shaded.org.bouncycastle.asn1.ASN1EncodableVector;
import io.allavio.shaded.org.bouncycastle.asn1.ASN1Integer;
import io.allavio.shaded.org.bouncycastle.asn1.DERSequence;
import io.allavio.shaded.org.slf4j.Logger;
import io.allavio.shaded.org.slf4j.LoggerFactory;
import io.allavio.shaded.tss.Tpm;
import io.allavio.shaded.tss.TpmBuffer;
import io.allavio.shaded.tss.tpm.CreatePrimaryResponse;
import io.allavio.shaded.tss.tpm.CreateResponse;
import io.allavio.shaded.tss.tpm.TPM2B_PRIVATE;
import io.allavio.shaded.tss.tpm.TPMA_OBJECT;
import io.allavio.shaded.tss.tpm.TPML_TAGGED_TPM_PROPERTY;
import io.allavio.shaded.tss.tpm.TPMS_ECC_PARMS;
import io.allavio.shaded.tss.tpm.TPMS_ECC_POINT;
import io.allavio.shaded.tss.tpm.TPMS_NULL_ASYM_SCHEME;
import io.allavio.shaded.tss.tpm.TPMS_NULL_KDF_SCHEME;
import io.allavio.shaded.tss.tpm.TPMS_NULL_SIG_SCHEME;
import io.allavio.shaded.tss.tpm.TPMS_PCR_SELECTION;
import io.allavio.shaded.tss.tpm.TPMS_SENSITIVE_CREATE;
import io.allavio.shaded.tss.tpm.TPMS_SIG_SCHEME_ECDSA;
import io.allavio.shaded.tss.tpm.TPMS_TAGGED_PROPERTY;
import io.allavio.shaded.tss.tpm.TPMT_PUBLIC;
import io.allavio.shaded.tss.tpm.TPMT_SYM_DEF_OBJECT;
import io.allavio.shaded.tss.tpm.TPMT_TK_HASHCHECK;
import io.allavio.shaded.tss.tpm.TPMU_SIGNATURE;
import io.allavio.shaded.tss.tpm.TPM_ALG_ID;
import io.allavio.shaded.tss.tpm.TPM_CAP;
import io.allavio.shaded.tss.tpm.TPM_ECC_CURVE;
import io.allavio.shaded.tss.tpm.TPM_HANDLE;
import io.allavio.shaded.tss.tpm.TPM_PT;
import io.allavio.shaded.tss.tpm.TPM_RH;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Use the TPM.
 */
final class TpmClient implements Closeable {

    /**
     * Fixed key password.
     */
    private final byte[] keyPassword = "password".getBytes(StandardCharsets.UTF_8);

    private final Tpm tpm;

    private final Logger logger = LoggerFactory.getLogger(TpmClient.class);

    /**
     * Holds the TPM-serialized public area, the wrapped private blob and the marshalled ECC point
     * of a generated key; the private part is only usable by loading it under the same primary
     * key.
     */
    record KeyPair(byte[] publicKey, byte[] privateKey, byte[] eccPoint) { }


    /**
     * A null tpm is accepted here; every public operation then fails in checkTpmAvailability with
     * TpmNotAvailableException instead of a NullPointerException.
     */
    TpmClient(Tpm tpm) {
        this.tpm = tpm;
    }

    @Override
    public void close() throws IOException {
        if (tpm != null) {
            tpm.close();
        }
    }

    /**
     * Check that the TPM is available.
     *
     * @throws TpmNotAvailableException TPM is not available.
     */
    void testTpm() throws TpmNotAvailableException {
        checkTpmAvailability();
    }

    /**
     * Generate a key pair in the TPM.
     *
     * @return the key pair.
     * @throws TpmNotAvailableException TPM is not available.
     */
    KeyPair generateKeyPair() throws TpmNotAvailableException {
        checkTpmAvailability();

        // Load the primary key into the TPM.
        CreatePrimaryResponse createPrimaryResponse = loadPrimaryKey();

        // The definition of the key attributes to generate.
        TPMT_PUBLIC generatedKey = new TPMT_PUBLIC(
                TPM_ALG_ID.SHA256,
                new TPMA_OBJECT(
                        TPMA_OBJECT.sign,
                        TPMA_OBJECT.sensitiveDataOrigin,
                        TPMA_OBJECT.userWithAuth
                ),
                new byte[0],
                new TPMS_ECC_PARMS(
                        new TPMT_SYM_DEF_OBJECT(TPM_ALG_ID.NULL, 0, TPM_ALG_ID.NULL),
                        new TPMS_SIG_SCHEME_ECDSA(TPM_ALG_ID.SHA256),
                        TPM_ECC_CURVE.NIST_P256,
                        new TPMS_NULL_KDF_SCHEME()
                ),
                new TPMS_ECC_POINT()
        );

        // The private key contents.
        TPMS_SENSITIVE_CREATE inSensitive = new TPMS_SENSITIVE_CREATE(
                keyPassword,
                new byte[0]
        );

        // The new key is created under the primary key's handle, so the returned private blob can
        // only be loaded again under an identical primary key, which loadPrimaryKey recreates each
        // time.
        CreateResponse rspCreate;
        try {
            rspCreate = tpm.Create(
                    createPrimaryResponse.handle,
                    inSensitive,
                    generatedKey,
                    new byte[0],
                    new TPMS_PCR_SELECTION[0]
            );
        } finally {
            // Remove the primary key from the TPM, also when Create fails.
            tpm.FlushContext(createPrimaryResponse.handle);
        }

        // The private, public and point structures are each marshalled into their own buffer so
        // sign can later rebuild them with fromBytes.
        TpmBuffer outPrivateBuff = new TpmBuffer();
        rspCreate.outPrivate.toTpm(outPrivateBuff);

        TpmBuffer outPublicBuff = new TpmBuffer();
        rspCreate.outPublic.toTpm(outPublicBuff);

        TpmBuffer outPublicPointBuff = new TpmBuffer();
        // unique holds just the public point, serialized separately from the full public area.
        rspCreate.outPublic.unique.toTpm(outPublicPointBuff);

        byte[] privateKey = outPrivateBuff.buffer();
        byte[] publicKey = outPublicBuff.buffer();
        byte[] eccPoint = outPublicPointBuff.buffer();

        // The primary handle has been flushed but the created key was never loaded, so no TPM
        // object slot is left in use after this returns.
        return new KeyPair(publicKey, privateKey, eccPoint);
    }

    /**
     * Sign a payload with an existing TPM key pair.
     *
     * @param payload The payload to sign.
     * @param keyPair The key pair to use.
     * @return The signature.
     * @throws TpmNotAvailableException TPM is not available.
     * @throws SignatureConversionException can not convert the signature to DER.
     */
    byte[] sign(byte[] payload, KeyPair keyPair) throws TpmNotAvailableException, SignatureConversionException {
        checkTpmAvailability();

        // Load the primary key into the TPM.
        CreatePrimaryResponse primaryKeys = loadPrimaryKey();

        TPM_HANDLE key = null;
        TpmBuffer signatureRaw = new TpmBuffer();
        try {
            // These must be the exact bytes produced by generateKeyPair; any other layout fails when
            // parsed.
            TPM2B_PRIVATE privateKey = TPM2B_PRIVATE.fromBytes(keyPair.privateKey);
            TPMT_PUBLIC publicKey = TPMT_PUBLIC.fromBytes(keyPair.publicKey);

            // Load the TPM private key into the TPM.
            key = tpm.Load(primaryKeys.handle, privateKey, publicKey);
            // The auth value must match the keyPassword given in inSensitive at creation, or the TPM
            // rejects the Sign call.
            key.AuthValue = keyPassword;

            // The null scheme lets the TPM use the ECDSA SHA256 scheme fixed in the key's public area;
            // the payload is passed as the digest to sign.
            TPMU_SIGNATURE signature = tpm.Sign(
                    key,
                    payload,
                    new TPMS_NULL_SIG_SCHEME(),
                    new TPMT_TK_HASHCHECK()
            );

            signature.toTpm(signatureRaw);
        } finally {
            // Remove the TPM private key from the TPM, if it was loaded.
            if (key != null) {
                tpm.FlushContext(key);
            }
            // Remove the primary key from the TPM.
            tpm.FlushContext(primaryKeys.handle);
        }

        // Flushing both handles before parsing keeps TPM slots free even if the load, the sign or
        // the DER conversion below throws.
        byte[] sign = signatureRaw.trim();

        // The signature is in the TPM format. We need to transform it into ASN.1 DER.
        // r is read from sign[4..36] and s from sign[38..70] (32 bytes each on the NIST_P256 curve).
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // Offsets assume the marshalled layout: 2-byte signature algorithm, 2-byte hash algorithm,
        // then a 2-byte size and 32 bytes of r, then a 2-byte size and 32 bytes of s. The 1 signum
        // makes each value non-negative.
        vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, 4, 4 + 32))));
        vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, 4 + 32 + 2, 4 + 32 + 2 + 32))));
        DERSequence seq = new DERSequence(vector);

        try {
            return seq.getEncoded();
        } catch (IOException e) {
            throw new SignatureConversionException("Failed to convert signature to DER.", e);
        }
    }

    /**
     * Get client details.
     *
     * @return the client details.
     * @throws TpmNotAvailableException TPM is not available.
     */
    TrustIDClient.TpmDetails getTpmDetails() throws TpmNotAvailableException {
        checkTpmAvailability();

        // Reads up to 64 properties starting at property 0; properties not returned in this batch
        // are left at their defaults below.
        TPML_TAGGED_TPM_PROPERTY capabilityData = (TPML_TAGGED_TPM_PROPERTY) tpm.GetCapability(TPM_CAP.TPM_PROPERTIES, 0, 64).capabilityData;
        // Defaults stand when a property is absent: empty manufacturer, zero firmware values,
        // empty vendor description.
        String manufacturerCode = "";
        long firmwareVersion1 = 0L;
        long firmwareVersion2 = 0L;
        StringBuilder description = new StringBuilder();

        // Iterate over the properties to get the details.
        for (TPMS_TAGGED_PROPERTY property : capabilityData.tpmProperty) {
            TPM_PT propertyType = property.property;
            if (propertyType.equals(TPM_PT.MANUFACTURER)) {
                // Each property packs four ASCII characters big-endian into one int; trim drops
                // padding such as spaces.
                byte[] manufacturerBytes = ByteBuffer.allocate(4).putInt(property.value).array();
                manufacturerCode = new String(manufacturerBytes, StandardCharsets.US_ASCII).trim();
            } else if (propertyType.equals(TPM_PT.FIRMWARE_VERSION_1)) {
                firmwareVersion1 = property.value;
            } else if (propertyType.equals(TPM_PT.FIRMWARE_VERSION_2)) {
                firmwareVersion2 = property.value;
            } else if (propertyType.equals(TPM_PT.VENDOR_STRING_1) ||
                    propertyType.equals(TPM_PT.VENDOR_STRING_2) ||
                    propertyType.equals(TPM_PT.VENDOR_STRING_3) ||
                    propertyType.equals(TPM_PT.VENDOR_STRING_4)) {
                byte[] descriptionBytes = ByteBuffer.allocate(4).putInt(property.value).array();
                // Vendor strings are concatenated in the order the TPM returns them.
                description.append(new String(descriptionBytes, StandardCharsets.US_ASCII).trim());
            }
        }

        // Extract the firmware versions.
        String firmwareRevisionMajor = String.valueOf((int) (((firmwareVersion1 >> 16) & 0xFFFFL)));
        // FIRMWARE_VERSION_1 holds major in the high 16 bits and minor in the low 16; for example
        // 0x00070055 gives "7.85".
        String firmwareRevisionMinor = String.valueOf((int) ((firmwareVersion1 & 0xFFFFL)));
        String firmwareVersion = firmwareRevisionMajor + "." + firmwareRevisionMinor;
        // Reported as raw hex, for example 0x1234 gives "0x1234"; zero gives "0x0".
        String fullFirmwareVersion = "0x" + Long.toHexString(firmwareVersion2);

        return new TrustIDClient.TpmDetails(manufacturerCode, description.toString(), firmwareVersion, fullFirmwareVersion);
    }

    private void checkTpmAvailability() throws TpmNotAvailableException {
        if (tpm == null) {
            String message = "Failed to connect to the TPM";
            logger.error(message);
            throw new TpmNotAvailableException(message);
        }
    }

    /**
     * Load a primary key into the TPM.
     *
     * @return the primary key.
     */
    private CreatePrimaryResponse loadPrimaryKey() {
        // The primary is a restricted ECC P256 decryption key with an AES-128 CFB symmetric
        // definition, used only as a parent for created keys.
        TPMT_PUBLIC eccPublicParameters = new TPMT_PUBLIC(
                TPM_ALG_ID.SHA256,
                new TPMA_OBJECT(
                        TPMA_OBJECT.fixedTPM,
                        TPMA_OBJECT.fixedParent,
                        TPMA_OBJECT.sensitiveDataOrigin,
                        TPMA_OBJECT.userWithAuth,
                        TPMA_OBJECT.noDA,
                        TPMA_OBJECT.restricted,
                        TPMA_OBJECT.decrypt
                ),
                new byte[0],
                new TPMS_ECC_PARMS(
                        new TPMT_SYM_DEF_OBJECT(TPM_ALG_ID.AES, 128, TPM_ALG_ID.CFB),
                        new TPMS_NULL_ASYM_SCHEME(),
                        TPM_ECC_CURVE.NIST_P256,
                        new TPMS_NULL_KDF_SCHEME()
                ),
                new TPMS_ECC_POINT()
        );

        // We let the TPM choose the key on its own.
        TPMS_SENSITIVE_CREATE newPrimaryAttribute = new TPMS_SENSITIVE_CREATE(new byte[0], new byte[0]);
        // The primary lives in the owner hierarchy; the same template and empty sensitive data
        // make the TPM derive the same primary key every time.
        TPM_HANDLE ph = TPM_HANDLE.from(TPM_RH.OWNER);

        return tpm.CreatePrimary(
                ph,
                newPrimaryAttribute,
                eccPublicParameters,
                new byte[0],
                new TPMS_PCR_SELECTION[0]
        );
    }

}
