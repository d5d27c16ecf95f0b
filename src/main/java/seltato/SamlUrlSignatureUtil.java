package seltato;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

/**
 * Sign and verify SAML HTTP Redirect URL parameters as specified by the SAML Bindings.
 */
public class SamlUrlSignatureUtil {

    /**
     * Builds the signed URL parameters with XML Signature Syntax and Processing.
     *
     * @param samlRequest    the value of the SAML request URL parameter
     * @param samlResponse   the value of the SAML response URL parameter
     * @param relayState     the value of the relay state URL parameter
     * @param keyEntry       the key entry used for signing the tokens
     * @return the signed URL parameters
     * @throws SamlException if the SAML URL parameters could not be signed
     */
    public static String signRedirectUrl(String samlRequest, String samlResponse, String relayState, KeyEntry keyEntry) throws SamlException {

        // At the moment, only RSA is supported.
        String sigAlg = StringUtils.urlEncode("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1");

        // Checked before the request and response arguments. A non-RSA key raises the unchecked
        // UnsupportedOperationException, not SamlException.
        if (!(keyEntry instanceof RsaPrivateCrtKey)) {
            throw new UnsupportedOperationException("SAML URL parameter signature is currently only implemented for RSA, "
                    + "but the supplied private key is of type " + keyEntry.getClass().getCanonicalName());
        }

        if (samlRequest != null && samlResponse != null) {
            throw new SamlException("SAML request and response is both set. Only one is allowed.");
        }

        // Values are concatenated as given in the fixed order SAMLRequest or SAMLResponse,
        // RelayState, SigAlg. The signature covers exactly these bytes, so callers must pass
        // already URL-encoded values, as is done for SigAlg here.
        String unsignedUrl;
        if (samlRequest != null) {
            unsignedUrl = "SAMLRequest=" + samlRequest;
        } else if (samlResponse != null) {
            unsignedUrl = "SAMLResponse=" + samlResponse;
        } else {
            throw new SamlException("SAML request and response is null. One of it must be set");
        }
        if (relayState != null) {
            unsignedUrl += "&RelayState=" + relayState;
        }
        unsignedUrl += "&SigAlg=" + sigAlg;

        // Create digest
        RsaPrivateCrtKey rsaKey = (RsaPrivateCrtKey) keyEntry;
        // The digest is taken over the UTF-8 bytes of the parameter string.
        Digest digest = new Sha256Digest();
        digest.update(unsignedUrl.getBytes(StandardCharsets.UTF_8));
        byte[] digestBytes = digest.digest();

        // Use RSASSA-PSS signature scheme with a random salt of digest length and MGF1 as hash function using
        // digest algorithm as described in PKCS#1 v2.1
        String signature;
        try {
            // Salt length equals the digest length, 32 bytes for SHA-256.
            byte[] salt = new byte[digest.getDigestLength()];
            new SecureRandom().nextBytes(salt);
            // The encoded length is the modulus size in bytes; a 2048-bit key gives 256.
            byte[] emdm = RsaPadding.encodePss(digestBytes, digest, rsaKey.getModulus().bitLength() / 8, salt);
            // The result is left-padded to the modulus byte length, so the signature always has a
            // fixed size, e.g. 256 bytes.
            signature = StringUtils.urlEncode(Base64Codec.encode(
                    ByteUtils.leftPad(rsaKey.decryptBytes(emdm), rsaKey.getModulus().bitLength() / 8))
            );
        } catch (Exception e) {
            throw new SamlException("Could not sign the SAML URL params: " + e.getMessage(), e);
        }

        // Signature is appended last and is not part of the signed string.
        return unsignedUrl + "&Signature=" + signature;
    }

    /**
     * Verifies the signed URL parameters with XML Signature Syntax and Processing.
     *
     * @param samlRequest  the value of the SAML request URL parameter
     * @param samlResponse the value of the SAML response URL parameter
     * @param relayState   the value of the relay state URL parameter
     * @param sigAlg       the value of the signature algorithm URL parameter
     * @param signature    the value of the signature URL parameter
     * @param signers      the certificates used to check e.g. SAMLMetadata signers
     * @return true, if the SAML HTTP Redirect URL parameters are valid,
     * false, if they are not valid and it is factually possible to verify them, e.g. the signature algorithm is supported
     * @throws SamlException if both or none of the SAML request and response are set
     */
    public static boolean verifyRedirectUrl(String samlRequest, String samlResponse, String relayState, String sigAlg, String signature, List<X509CertImpl> signers)
            throws SamlException {
        if (samlRequest != null && samlResponse != null) {
            throw new SamlException("SAML request and response is both set. Only one is allowed.");
        }

        String unsignedUrl;
        if (samlRequest != null) {
            unsignedUrl = "SAMLRequest=" + samlRequest;
        } else if (samlResponse != null) {
            unsignedUrl = "SAMLResponse=" + samlResponse;
        } else {
            throw new SamlException("SAML request and response is null. One of it must be set");
        }
        if (relayState != null) {
            unsignedUrl += "&RelayState=" + relayState;
        }
        // SigAlg is appended exactly as received (still encoded) so the string matches what was
        // signed. It is compared below only after decoding, ignoring case.
        unsignedUrl += "&SigAlg=" + sigAlg;

        // http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1
        if (!StringUtils.urlDecode(sigAlg, StandardCharsets.UTF_8).equalsIgnoreCase("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1")) {
            throw new UnsupportedOperationException("SAML URL parameter signature verification is currently only " +
                    "implemented for RSASSA-PSS with SHA256 but the SigAlg is " + StringUtils.urlDecode(sigAlg, StandardCharsets.UTF_8));
        }

        // Create digest
        Digest digest = new Sha256Digest();
        digest.update(unsignedUrl.getBytes(StandardCharsets.UTF_8));
        byte[] digestBytes = digest.digest();

        // Use RSASSA-PSS signature scheme with MGF1 as hash function using
        // digest algorithm as described in PKCS#1 v2.1
        byte[] signatureBytes = Base64Codec.decode(StringUtils.urlDecode(signature, StandardCharsets.UTF_8));
        int digestLength = digest.getDigestLength();

        if(signers.size() > 1){
            Logger.logInfo("There are " + signers.size() + " signer certs to verify the signature of the SAML URL Parameters.");
        }
        // The first certificate that verifies wins; others are only logged. BigInteger(1, ...)
        // keeps a modulus with its high bit set positive.
        for(int i = 0; i < signers.size(); i++){
            X509CertImpl cert = signers.get(i);
            RsaPublicKey publicKey = new RsaPublicKey(
                    new BigInteger(1, cert.getRsaModulus()),
                    new BigInteger(1, cert.getPublicExponent()));
            if(RsaSignatureVerifier.verify(signatureBytes, digestBytes, digestLength, digest.getAlgorithmId(), publicKey)){
                Logger.logInfo("Successfully verified the SAML URL Params with Cert " + i + ": " + cert.getSubjectCommonName() +
                        " ValidNotBefore: " + cert.getNotBefore() + " ValidNotAfter: " + cert.getNotAfter());
                return true;
            } else {
                Logger.logInfo("Could not verified the SAML URL Params with Cert " + i + ": " + cert.getSubjectCommonName() +
                        " ValidNotBefore: " + cert.getNotBefore() + " ValidNotAfter: " + cert.getNotAfter());
            }
        }
        
        // Also reached with an empty signers list.
        return false;
    }
}
