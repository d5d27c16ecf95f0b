package seltato;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JSON Web Signatures (RFC 7515) and JSON Web Keys (RFC 7517): RS256 with a JwsSigner, or HS256
 * with a shared key, in the compact or the flattened JSON serialization.
 */
public final class JoseUtil {

    private JoseUtil() {
    }

    private static String b64(byte[] data) {
        return JsonFormatter.base64UrlEncode(data);
    }

    /** An unsigned big-endian number without leading zero bytes, as JWK members hold it. */
    private static String b64(BigInteger value) {
        // toByteArray gives two's complement and puts a zero byte in front when the top bit is
        // set; a JWK holds only the magnitude.
        byte[] raw = value.toByteArray();
        int skip = 0;
        // At least one byte is kept, so zero encodes as a single zero byte. Example: 65537 gives
        // 01 00 01, "AQAB"; a 2048-bit modulus gives 257 bytes, cut to 256.
        while (skip < raw.length - 1 && raw[skip] == 0) {
            skip++;
        }
        byte[] unsigned = new byte[raw.length - skip];
        System.arraycopy(raw, skip, unsigned, 0, unsigned.length);
        return b64(unsigned);
    }

    /**
     * The JWK of an RSA public key. For a thumbprint (RFC 7638) only the required members are
     * given, in the order e, kty, n; otherwise kty, use and kid (when given), n and e.
     */
    public static Map<String, String> toJwk(RsaPublicKey key, String use, String kid, boolean thumbprint) {
        Map<String, String> jwk = new LinkedHashMap<String, String>();
        // The thumbprint hashes the JSON as serialized, so the members must come in this
        // lexicographic order, which the LinkedHashMap keeps.
        if (thumbprint) {
            jwk.put("e", b64(key.getPublicExponent()));
            jwk.put("kty", "RSA");
            jwk.put("n", b64(key.getModulus()));
            return jwk;
        }
        jwk.put("kty", "RSA");
        if (null != use) {
            jwk.put("use", use);
        }
        if (null != kid) {
            jwk.put("kid", kid);
        }
        jwk.put("n", b64(key.getModulus()));
        jwk.put("e", b64(key.getPublicExponent()));
        return jwk;
    }

    public static String createJws(Map<String, Object> header, Map<String, Object> payload, boolean pretty,
            boolean compact, JwsSigner signer, byte[] hmacKey, boolean detached) throws ParseException {
        return createJws(header, JsonFormatter.toJson(payload, false), pretty, compact, signer, hmacKey, detached);
    }

    /**
     * A JWT in compact form: signed with the key token when one is given (the SHA-256 hash of the
     * signing input, RS256 or ES256 by its key), else with the HMAC key (HS256). With includeCert
     * the key token's certificate chain goes into the header as "x5c" unless the header holds one
     * already; forceInclude puts it there in any case.
     */
    public static String createJwt(Map<String, Object> header, Map<String, Object> payload, boolean pretty,
            boolean includeCert, KeyTokenInterface keyToken, byte[] hmacKey, boolean forceInclude)
            throws ParseException {
        if (null == keyToken) {
            return createJws(header, payload, pretty, true, null, hmacKey, false);
        }
        // Copied, so the caller's header is not changed; a null header throws a
        // NullPointerException. The "alg" put below replaces any value the caller gave.
        Map<String, Object> jwtHeader = new LinkedHashMap<String, Object>(header);
        try {
            jwtHeader.put("alg", keyToken.hasEcKey() ? "ES256" : "RS256");
            if (forceInclude || (includeCert && !jwtHeader.containsKey("x5c"))) {
                java.util.List<String> chain = new java.util.ArrayList<String>();
                for (X509CertImpl cert : keyToken.getCertificateChain()) {
                    // Each x5c entry is the DER certificate in standard Base64, not base64url.
                    chain.add(Base64Codec.encode(cert.getEncoded()));
                }
                jwtHeader.put("x5c", chain);
            }
            String signingInput = b64(JsonFormatter.toJson(jwtHeader, false).getBytes(StandardCharsets.UTF_8)) + "."
                    + b64(JsonFormatter.toJson(payload, false).getBytes(StandardCharsets.UTF_8));
            Sha256Digest digest = new Sha256Digest();
            // Base64url text is ASCII, so US_ASCII gives the same bytes as UTF-8.
            digest.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            byte[] hash = digest.digest();
            byte[] signature = keyToken.signHash(hash, RsaPadding.encodeDigestInfo(hash, digest), digest, false, false);
            return signingInput + "." + b64(signature);
        } catch (StatusException e) {
            // Signing failures are rethrown as a ParseException with the cause kept, so callers
            // handle one exception type.
            ParseException pe = new ParseException("Cannot sign the JWT: " + e.getMessage(), 0);
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * Signs the payload JSON under the protected header: with the signer (RS256), or without one
     * with the HMAC key (HS256). The compact form is header.payload.signature; otherwise the
     * flattened JSON form (pretty printed when asked). A detached payload is left out of the
     * result.
     */
    public static String createJws(Map<String, Object> header, String payloadJson, boolean pretty, boolean compact,
            JwsSigner signer, byte[] hmacKey, boolean detached) throws ParseException {
        String protectedHeader = b64(JsonFormatter.toJson(header, false).getBytes(StandardCharsets.UTF_8));
        String payload = b64(payloadJson.getBytes(StandardCharsets.UTF_8));
        // The signature always covers the payload, also when the payload is detached and left out
        // of the result.
        byte[] signingInput = (protectedHeader + "." + payload).getBytes(StandardCharsets.US_ASCII);
        byte[] signature;
        try {
            // A signer takes precedence; the HMAC key is used only when there is no signer.
            if (null != signer) {
                signature = signer.sign(signingInput);
            } else if (null != hmacKey) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
                signature = mac.doFinal(signingInput);
            } else {
                // Without a signer or an HMAC key there is no unsigned result; this throws
                // instead.
                throw new ParseException("No key to sign the JWS with.", 0);
            }
        } catch (StatusException | java.security.GeneralSecurityException e) {
            ParseException pe = new ParseException("Cannot sign the JWS: " + e.getMessage(), 0);
            pe.initCause(e);
            throw pe;
        }
        // A detached compact form reads "header..signature", with an empty middle part.
        String shownPayload = detached ? "" : payload;
        if (compact) {
            return protectedHeader + "." + shownPayload + "." + b64(signature);
        }
        Map<String, Object> jws = new LinkedHashMap<String, Object>();
        jws.put("protected", protectedHeader);
        jws.put("payload", shownPayload);
        jws.put("signature", b64(signature));
        return JsonFormatter.toJson(jws, pretty);
    }
}
