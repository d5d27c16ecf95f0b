/*
 * Checks an android-key attestation in a fixed order and throws IllegalArgumentException at the
 * first failed check: required fields, the signature over authenticatorData followed by
 * clientDataHash, the credential key against the first certificate's key, then the key description
 * challenge. The raw clientDataHash taken for the signature is reused for the challenge
 * comparison. Resident key and the certificate's common name are set on the returned options only
 * after every check has passed.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

/**
 * Verifies an attestation statement of the "android-key" format: the signature of the
 * attestation certificate's key over authenticatorData and clientDataHash, the credential
 * public key being the certificate's key, and the attestation challenge in the certificate's
 * key description extension being the clientDataHash.
 */
public class AndroidKeyAttestation extends AttestationFormat {

    /** The key description extension of Android key attestation certificates. */
    private static final String KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17";

    /** Position of attestationChallenge in the KeyDescription sequence. */
    private static final int ATTESTATION_CHALLENGE_INDEX = 4;

    @Override
    public RegistrationOptions verify(AttestationStatement attStmt, AuthenticatorData authData, BinaryData clientDataHash,
            boolean allowInsecureHashAlgs) throws ParseException, IOException, CertException {
        Logger.logVerbose("Verifying Attestation Statement with android-key format and Basic Attestation Type");
        // An empty x5c is refused here because get(0) below needs one certificate.
        if (attStmt.getX5c() == null || attStmt.getX5c().isEmpty() || attStmt.getSig() == null) {
            throw new IllegalArgumentException("An android-key attestation statement needs x5c and sig.");
        }

        RegistrationOptions options = new RegistrationOptions();
        options.setAttestationType(AttestationConveyance2.BASIC);
        options.setExcludeCredentials(new LinkedList<>());

        // The signature covers the concatenation of authenticatorData and clientDataHash.
        byte[] rawAuthData = authData.getRawData().getBytes();
        byte[] rawClientDataHash = clientDataHash.getBytes();
        // A 37-byte authenticatorData and a 32-byte clientDataHash give 69 bytes, with the hash
        // starting at offset 37.
        byte[] attSigData = new byte[rawAuthData.length + rawClientDataHash.length];
        System.arraycopy(rawAuthData, 0, attSigData, 0, rawAuthData.length);
        System.arraycopy(rawClientDataHash, 0, attSigData, rawAuthData.length, rawClientDataHash.length);

        // Only the first x5c entry is parsed: its key checks the signature and its extension holds
        // the challenge, while the other entries are only copied into the list.
        X509CertImpl attestnCert = new X509CertImpl(attStmt.getX5c().get(0).getBytes());
        for (BinaryData cert : attStmt.getX5c()) {
            options.getExcludeCredentials().add(cert.getBytes());
        }
        refuseInsecureHash(attStmt, allowInsecureHashAlgs);
        // The EC key and the RSA modulus and exponent are all handed over, so the COSE algorithm
        // taken from alg picks the one used; alg is narrowed from long to int for the lookup.
        if (!CborDecoder.verifySignature(CoseAlgorithm.fromValue((int) attStmt.getAlg()), attestnCert.getEcPublicKey(),
                attestnCert.getRsaModulus(), attestnCert.getPublicExponent(), attSigData, attStmt.getSig().getBytes())) {
            throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't match the expected hash");
        }

        // The credential public key must be the key of the attestation certificate.
        Map<Long, Object> credentialKey = authData.getPublicKey();
        if (credentialKey == null) {
            throw new IllegalArgumentException("Can't verify attStmt because the authenticator data holds no credential public key.");
        }
        // With no EC key the certificate must carry an RSA modulus; a certificate with neither is
        // refused by the else branch.
        EcContentSigner ecKey = attestnCert.getEcPublicKey();
        if (ecKey != null) {
            // A missing coordinate reads as null and so as a mismatch.
            if (!sameNumber(ecKey.getX(), (byte[]) credentialKey.get(CborDecoder.X_COORDINATE_KEY))
                    || !sameNumber(ecKey.getY(), (byte[]) credentialKey.get(CborDecoder.Y_COORDINATE_KEY))) {
                throw new IllegalArgumentException("The public key of the attestation cert doesn't match the credential public key.");
            }
        } else if (attestnCert.getRsaModulus() == null || !sameNumber(new BigInteger(1, attestnCert.getRsaModulus()),
                (byte[]) credentialKey.get(CborDecoder.RSA_MODULUS_KEY))) {
            throw new IllegalArgumentException("The RSA modulus of the attestation cert doesn't match the credential public key.");
        }

        // The attestation challenge of the key description must be the clientDataHash.
        CertificateExtension[] extensions = attestnCert.getExtensions(Asn1ObjectId.fromString(KEY_DESCRIPTION_OID));
        // No match and several matches of the OID are both refused.
        if (extensions == null || extensions.length != 1 || extensions[0].getExtensionValue() == null) {
            throw new IllegalArgumentException("Can't verify attStmt because the cert doesn't contain exactly one extension " + KEY_DESCRIPTION_OID);
        }
        AsnObject keyDescription = Asn1Parser.parse(extensions[0].getExtensionValue());
        // The value must be a sequence of at least five elements whose fifth, index 4, is an octet
        // string; a sequence of four elements fails the size test.
        if (!(keyDescription instanceof Asn1Sequence) || ((Asn1Sequence) keyDescription).size() <= ATTESTATION_CHALLENGE_INDEX
                || !(((Asn1Sequence) keyDescription).getElement(ATTESTATION_CHALLENGE_INDEX) instanceof AsnOctetString)) {
            throw new IllegalArgumentException("Can't verify attStmt because the extension " + KEY_DESCRIPTION_OID + " is no key description.");
        }
        byte[] challenge = ((AsnOctetString) ((Asn1Sequence) keyDescription).getElement(ATTESTATION_CHALLENGE_INDEX)).getOctets();
        // Arrays.equals checks the length and every byte, so a challenge that is only a prefix of
        // the hash fails.
        if (!Arrays.equals(challenge, rawClientDataHash)) {
            throw new IllegalArgumentException("Can't verify attStmt because the attestation challenge " + HexUtil.toHex(challenge)
                    + " doesn't match the client data hash " + HexUtil.toHex(rawClientDataHash));
        }

        options.setRequireResidentKey(true);
        options.setCommonName(attestnCert.getSubject().getCommonName());
        return options;
    }

    /** Compares a number with its unsigned big-endian encoding, ignoring leading zero bytes. */
    private static boolean sameNumber(BigInteger value, byte[] encoded) {
        // The encoding is read as unsigned, so {0x00, 0x80} and {0x80} both equal 128, where a
        // signed reading of {0x80} would give -128; null on either side is a mismatch.
        return value != null && encoded != null && value.equals(new BigInteger(1, encoded));
    }
}
