package seltato;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.List;

/**
 * Reads a JSON Web Token in compact form (header.payload.signature, each Base64url encoded) and
 * verifies its signature against JSON Web Keys.
 */
public class JsonParser2 {

    private final JsonObject header;
    private final JsonObject payload;
    private final byte[] signature;
    private final byte[] signingInput;

    /**
     * @throws ParseException if the token has not three parts or the header or payload is no JSON
     *                        object.
     */
    public JsonParser2(String token) throws ParseException {
        if (token == null)
            throw new ParseException("No token.", 0);
        // With limit -1, trailing empty parts are kept, so "a.b." has three parts with an empty
        // signature instead of two parts.
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3)
            throw new ParseException("A JWT has three parts separated by dots, this one has " + parts.length + ".", 0);
        this.header = parsePart(parts[0], "header");
        this.payload = parsePart(parts[1], "payload");
        try {
            // The URL decoder refuses '+' and '/' and does not require padding.
            this.signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            // The offset is where the signature starts in the trimmed token: both part lengths
            // plus two dots.
            throw new ParseException("The JWT signature is not Base64url encoded: " + e.getMessage(), parts[0].length() + parts[1].length() + 2);
        }
        // The signature covers the encoded parts as received, not the decoded JSON, so they are
        // kept in that form.
        this.signingInput = (parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII);
    }

    private static JsonObject parsePart(String part, String name) throws ParseException {
        try {
            // A top-level array is accepted too, wrapped under "array" as JsonParser.parse does
            // it.
            return JsonParser.parse(Base64.getUrlDecoder().decode(part));
        } catch (IllegalArgumentException e) {
            throw new ParseException("The JWT " + name + " is not Base64url encoded: " + e.getMessage(), 0);
        } catch (JsonParseException e) {
            throw new ParseException("The JWT " + name + " is no JSON object: " + e.getMessage(), 0);
        }
    }

    public JsonObject getHeader() {
        return header;
    }

    public JsonObject getPayloadObject() {
        return payload;
    }

    /**
     * @return the payload as map, see JsonObject.toMap.
     */
    public Object parse() {
        return payload.toMap();
    }

    /**
     * @return a payload claim as string, null if it is missing.
     */
    public String getClaim(String name) {
        return payload.getString(name);
    }

    public String getValue(String name) {
        return getClaim(name);
    }

    public byte[] getSignature() {
        // The copy keeps callers from changing the bytes that verify checks.
        return signature.clone();
    }

    /**
     * @return the signed part: the encoded header and payload joined by a dot, as ASCII bytes.
     */
    public byte[] getSigningInput() {
        return signingInput.clone();
    }

    /**
     * The data the signature covers, as getSigningInput.
     */
    public byte[] getPayload() {
        return getSigningInput();
    }

    /**
     * Verifies the signature with one JSON Web Key.
     *
     * @param algorithms the accepted "alg" values of the header, e.g. RS256.
     * @param jwk        the key as JSON text.
     * @return false if the algorithm is not accepted, the key does not fit it or the signature is
     *         wrong.
     * @throws JsonParseException if the key is no JSON object.
     */
    public boolean verify(List<String> algorithms, String jwk) throws JsonParseException {
        return verifyWith(algorithms, JsonParser.parse(jwk));
    }

    /**
     * Verifies the signature with a key of a JSON Web Key Set: the key named by the header's "kid",
     * or, without a kid, any key that verifies it.
     */
    public boolean verifySignature(List<String> algorithms, JsonArray keys) {
        if (keys == null)
            return false;
        String kid = header.getString("kid");
        for (NodeBase node : keys) {
            if (!(node instanceof JsonObject))
                continue;
            JsonObject key = (JsonObject) node;
            // With a header kid, only keys carrying the same kid are tried. Without one, every key
            // is tried.
            if (kid != null && !kid.equals(key.getString("kid")))
                continue;
            if (verifyWith(algorithms, key))
                return true;
        }
        return false;
    }

    private boolean verifyWith(List<String> algorithms, JsonObject jwk) {
        String alg = header.getString("alg");
        // The algorithm must be in the caller's list, so the header alone cannot choose it. A null
        // list always fails.
        if (alg == null || algorithms == null || !algorithms.contains(alg))
            return false;
        String jwkAlg = jwk.getString("alg");
        // A key that names its own alg must match the header.
        if (jwkAlg != null && !jwkAlg.equals(alg))
            return false;
        try {
            String javaAlg;
            PublicKey key;
            switch (alg) {
            case "RS256": case "RS384": case "RS512":
            case "PS256": case "PS384": case "PS512":
                if (!"RSA".equals(jwk.getString("kty")))
                    return false;
                key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    unsigned(jwk.getString("n")), unsigned(jwk.getString("e"))));
                // RS256 gives SHA256withRSA. The PS names use RSASSA-PSS, whose parameters are set
                // below.
                javaAlg = alg.startsWith("RS") ? "SHA" + alg.substring(2) + "withRSA" : "RSASSA-PSS";
                break;
            case "ES256": case "ES384": case "ES512":
                if (!"EC".equals(jwk.getString("kty")))
                    return false;
                String curve = curveName(alg);
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                params.init(new ECGenParameterSpec(curve));
                key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                    new ECPoint(unsigned(jwk.getString("x")), unsigned(jwk.getString("y"))),
                    params.getParameterSpec(ECParameterSpec.class)));
                // JWS ECDSA signatures are the raw r and s joined, which the P1363 format reads,
                // not DER. An ES256 signature has 64 bytes.
                javaAlg = "SHA" + alg.substring(2) + "withECDSAinP1363Format";
                break;
            default:
                return false;
            }
            Signature verifier = Signature.getInstance(javaAlg);
            if (alg.startsWith("PS")) {
                int bits = Integer.parseInt(alg.substring(2));
                // The salt length equals the hash length in bytes (PS256 gives 32), with the
                // trailer field 1.
                verifier.setParameter(new java.security.spec.PSSParameterSpec("SHA-" + bits, "MGF1",
                    new java.security.spec.MGF1ParameterSpec("SHA-" + bits), bits / 8, 1));
            }
            verifier.initVerify(key);
            verifier.update(signingInput);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.logException(e);
            return false;
        }
    }

    private static String curveName(String alg) {
        switch (alg) {
        case "ES256": return "secp256r1";
        case "ES384": return "secp384r1";
        // Only reached for ES512, since verifyWith calls this just for the three ES names.
        default: return "secp521r1";
        }
    }

    private static BigInteger unsigned(String base64Url) {
        if (base64Url == null)
            throw new IllegalArgumentException("A JWK member is missing.");
        // Signum 1 reads the bytes as a positive big-endian number, so a first byte of 0x80 or
        // more does not make it negative.
        return new BigInteger(1, Base64.getUrlDecoder().decode(base64Url));
    }
}
