/*
 * Checks an android-safetynet attestation by reading the response as a compact JWS of three
 * dot-separated parts: header and payload are Base64url-decoded JSON, the payload must carry the
 * expected nonce and ctsProfileMatch, and the header's x5c chain supplies the signing certificate.
 * Each failed check throws IllegalArgumentException. The decoded certificates go into the exclude
 * list, whose first entry is then parsed as the signer, and the signature over the first two
 * encoded parts is checked last.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

/**
 * Verifies an attestation statement of the "android-safetynet" format: the response is a JWS
 * whose payload carries as nonce the SHA-256 of authenticatorData and clientDataHash, which must
 * report a matching CTS profile, and which must be signed with the key of the attest.android.com
 * certificate of its header.
 */
public class AndroidSafetyNetAttestation extends AttestationFormat {

    /** The host the attestation certificate must be issued to. */
    private static final String ATTESTATION_HOST = "attest.android.com";

    @Override
    public RegistrationOptions verify(AttestationStatement attStmt, AuthenticatorData authData, BinaryData clientDataHash,
            boolean allowInsecureHashAlgs) throws ParseException, IOException, CertException {
        Logger.logVerbose("Verifying Attestation Statement with android-safetynet format and Basic Attestation Type");
        if (attStmt.getVer() == null || attStmt.getVer().isEmpty() || attStmt.getResponse() == null) {
            throw new IllegalArgumentException("An android-safetynet attestation statement needs ver and response.");
        }

        String jws = new String(attStmt.getResponse().getBytes(), StandardCharsets.US_ASCII);
        // String.split drops trailing empty strings, so "h.p." yields two parts and is refused,
        // while "h..s" yields three.
        String[] parts = jws.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("The android-safetynet response is no compact JWS.");
        }
        // JWS parts use the URL-safe alphabet without padding; this decoder is reused for the
        // signature part.
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JsonObject header;
        JsonObject payload;
        try {
            header = JsonParser.parse(decoder.decode(parts[0]));
            payload = JsonParser.parse(decoder.decode(parts[1]));
        } catch (JsonParseException | IllegalArgumentException e) {
            // The Base64 decoder reports bad input as IllegalArgumentException, so both malformed
            // encoding and malformed JSON end up here.
            throw new IllegalArgumentException("The android-safetynet response cannot be read: " + e.getMessage(), e);
        }

        // The nonce is the Base64 encoding of SHA-256(authenticatorData || clientDataHash).
        byte[] rawAuthData = authData.getRawData().getBytes();
        byte[] rawClientDataHash = clientDataHash.getBytes();
        Digest sha256 = new Sha256Digest();
        sha256.update(rawAuthData);
        sha256.update(rawClientDataHash);
        // Standard Base64 with padding turns the 32-byte digest into 44 characters ending in one
        // '=', which the payload nonce must match exactly.
        String expectedNonce = Base64.getEncoder().encodeToString(sha256.digest());
        if (!expectedNonce.equals(payload.getString("nonce"))) {
            throw new IllegalArgumentException("The nonce of the android-safetynet response doesn't match the expected value.");
        }
        // A missing ctsProfileMatch gives no "true" and so fails the check.
        if (!"true".equals(payload.getString("ctsProfileMatch"))) {
            throw new IllegalArgumentException("The android-safetynet response reports no matching CTS profile.");
        }

        Object x5c = header.getValue("x5c");
        // x5c must be a non-empty JSON array; a single string is refused too.
        if (!(x5c instanceof List) || ((List<?>) x5c).isEmpty()) {
            throw new IllegalArgumentException("The android-safetynet response holds no certificate.");
        }
        RegistrationOptions options = new RegistrationOptions();
        options.setAttestationType(AttestationConveyance2.BASIC);
        options.setExcludeCredentials(new LinkedList<>());
        for (Object cert : (List<?>) x5c) {
            // The x5c entries are standard Base64, not URL-safe; an entry that is not a string is
            // decoded from its String.valueOf text.
            options.getExcludeCredentials().add(Base64.getDecoder().decode(String.valueOf(cert)));
        }
        X509CertImpl attestnCert = new X509CertImpl(options.getExcludeCredentials().get(0));
        // The common name must equal the host exactly, case included.
        if (!ATTESTATION_HOST.equals(attestnCert.getSubject().getCommonName())) {
            throw new IllegalArgumentException("The android-safetynet certificate is issued to '"
                    + attestnCert.getSubject().getCommonName() + "', not to " + ATTESTATION_HOST + ".");
        }

        // SafetyNet responses are signed with RS256.
        if (!"RS256".equals(header.getString("alg"))) {
            throw new IllegalArgumentException("The android-safetynet response uses the unsupported algorithm '" + header.getString("alg") + "'.");
        }
        CoseAlgorithm algorithm = CoseAlgorithm.RS256;
        // The signed input is the encoded header and payload text joined by a dot, not their
        // decoded bytes.
        byte[] signedData = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        if (!CborDecoder.verifySignature(algorithm, attestnCert.getEcPublicKey(), attestnCert.getRsaModulus(),
                attestnCert.getPublicExponent(), signedData, decoder.decode(parts[2]))) {
            throw new IllegalArgumentException("Can't verify attStmt because the signature of the android-safetynet response is not valid.");
        }

        options.setRequireResidentKey(true);
        options.setCommonName(attestnCert.getSubject().getCommonName());
        return options;
    }
}
