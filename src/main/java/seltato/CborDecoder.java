/*
 * Turns CBOR bytes or Base64 text into Java objects through CborInputStream, pulls integer-keyed
 * maps such as COSE keys out of them, and prints items in diagnostic notation for logs.
 * Verification builds a JCA PublicKey either from a COSE map (a named curve, or an RSA modulus and
 * exponent) or from the explicit domain parameters of a certificate's EC key. It then hands that
 * key and the algorithm to one shared verify step, which picks the JCA signature scheme. Both
 * public verifySignature methods turn exceptions from building the key and verifying into a logged
 * warning and false, so callers only get a boolean. digestFor is a separate lookup of the hash
 * function for an algorithm.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads COSE keys (RFC 8152) from CBOR data, as found in the attested credential data of
 * WebAuthn, and verifies the signatures of WebAuthn attestations with them or with the keys of
 * attestation certificates.
 */
public final class CborDecoder {

    /** COSE key parameter "kty" (key type: 2 = EC2, 3 = RSA). */
    public static final Long KEY_TYPE_KEY = Long.valueOf(1L);
    /** COSE key parameter "alg". */
    public static final Long ALGORITHM_KEY = Long.valueOf(3L);
    /** EC2 key parameter "crv" (1 = P-256, 2 = P-384, 3 = P-521). */
    public static final Long CURVE_KEY = Long.valueOf(-1L);
    /** EC2 key parameter "x": the x coordinate. */
    public static final Long X_COORDINATE_KEY = Long.valueOf(-2L);
    /** EC2 key parameter "y": the y coordinate. */
    public static final Long Y_COORDINATE_KEY = Long.valueOf(-3L);
    /** Same as {@link #X_COORDINATE_KEY}. */
    public static final Long KEY_X = X_COORDINATE_KEY;
    /** Same as {@link #Y_COORDINATE_KEY}. */
    public static final Long KEY_Y = Y_COORDINATE_KEY;
    /** RSA key parameter "n": the modulus. */
    public static final Long RSA_MODULUS_KEY = Long.valueOf(-1L);
    /** RSA key parameter "e": the public exponent. */
    public static final Long RSA_EXPONENT_KEY = Long.valueOf(-2L);

    /**
     * These kty values pick how verifySignature reads the map. The branch matters because the EC2
     * and RSA labels overlap: -1 is crv for EC2 and n for RSA, and -2 is x for EC2 and e for RSA.
     */
    private static final long KEY_TYPE_EC2 = 2L;
    private static final long KEY_TYPE_RSA = 3L;

    private CborDecoder() {
    }

    /**
     * Reads the next item of the stream, which must be a map with integer keys, such as a COSE
     * key.
     */
    public static Map<Long, Object> decodeMap(CborInputStream input) throws IOException, ParseException {
        // Reads exactly one item from the stream. An item that is not a map, including an absent
        // one reported as null, fails with a ParseException at offset 0.
        Object item = input.readItem();
        if (!(item instanceof Map)) {
            throw new ParseException("The CBOR data is no map but " + (item == null ? "empty" : item.getClass().getSimpleName()), 0);
        }
        // A LinkedHashMap keeps the order in which the decoded map iterates, so format prints the
        // keys in that order. Every key must already be a Long; text keys are rejected, not
        // converted.
        Map<Long, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
            if (!(entry.getKey() instanceof Long)) {
                throw new ParseException("The CBOR map has the key '" + entry.getKey() + "', which is no integer", 0);
            }
            result.put((Long) entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Decodes the first CBOR item of the data.
     */
    public static Object decode(byte[] cbor) throws IOException, ParseException {
        // Only the first item is read; any bytes after it are left unread and are not checked.
        return new CborInputStream(new ByteArrayInputStream(cbor)).readItem();
    }

    /**
     * Decodes the first CBOR item of Base64 (or Base64url) encoded data, as COSE keys are stored.
     */
    public static Object decode(String base64) throws IOException, ParseException {
        // Surrounding whitespace is removed first. '-' and '_' occur only in the URL-safe
        // alphabet, so either one marks Base64url, and '=' padding is stripped before that
        // decoder. Text with neither character is read by the standard decoder.
        String text = base64.trim();
        byte[] cbor;
        if (text.indexOf('-') >= 0 || text.indexOf('_') >= 0) {
            cbor = Base64.getUrlDecoder().decode(text.replace("=", ""));
        } else {
            cbor = Base64.getDecoder().decode(text);
        }
        return decode(cbor);
    }

    /**
     * The item in the diagnostic notation of CBOR, for example {1: 2, -2: h'0a0b'}.
     */
    public static String format(Object item) {
        StringBuilder sb = new StringBuilder();
        format(item, sb);
        return sb.toString();
    }

    private static void format(Object item, StringBuilder sb) {
        // Byte strings become h'..' in lower-case hex, and text strings are quoted with
        // backslashes and quotes escaped. Maps and lists recurse into their members, so a map of
        // 1L to 2L and -2L to the bytes 0x0a 0x0b prints as {1: 2, -2: h'0a0b'}.
        if (item instanceof byte[]) {
            sb.append("h'").append(HexUtil.toHexString((byte[]) item).toLowerCase()).append('\'');
        } else if (item instanceof String) {
            sb.append('"').append(((String) item).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        } else if (item instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                format(entry.getKey(), sb);
                sb.append(": ");
                format(entry.getValue(), sb);
            }
            sb.append('}');
        } else if (item instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object element : (List<?>) item) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                format(element, sb);
            }
            sb.append(']');
        } else {
            // Numbers, booleans and anything else use their toString, and a null item appends the
            // text null.
            sb.append(item);
        }
    }

    /**
     * The digest of the hash function of the COSE algorithm.
     *
     * @throws IllegalArgumentException for an algorithm without a supported hash function
     */
    public static Digest digestFor(CoseAlgorithm algorithm) {
        // Only the algorithms based on SHA-1, SHA-256 and SHA-384 get a digest here. ES512, RS512
        // and PS512, which verify handles, reach the default branch here and throw.
        if (algorithm == null) {
            throw new IllegalArgumentException("No COSE algorithm given.");
        }
        switch (algorithm) {
            case ES256:
            case RS256:
            case PS256:
                return new Sha256Digest();
            case ES384:
            case RS384:
            case PS384:
                return new Sha384Digest();
            case RS1:
                return new Sha1Digest();
            default:
                throw new IllegalArgumentException("The hash function of COSE algorithm " + algorithm + " is not supported.");
        }
    }

    /**
     * Verifies a signature with the key of an attestation certificate: its EC public key, or else
     * its RSA modulus and exponent.
     *
     * @return whether the signature is valid; false also for a key that does not fit the algorithm
     */
    public static boolean verifySignature(CoseAlgorithm algorithm, EcContentSigner ecPublicKey, byte[] rsaModulus,
            byte[] rsaExponent, byte[] data, byte[] signature) {
        try {
            PublicKey key;
            // An EC key takes precedence: the RSA parts are only looked at when no EC key is
            // given, and then both of them must be present.
            if (ecPublicKey != null) {
                key = ecKey(ecPublicKey);
            } else if (rsaModulus != null && rsaExponent != null) {
                key = rsaKey(rsaModulus, rsaExponent);
            } else {
                Logger.logWarning("Cannot verify the attestation signature: the certificate has no EC or RSA public key.");
                return false;
            }
            return verify(algorithm, key, data, signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.logWarning("Cannot verify the attestation signature with algorithm " + algorithm + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Verifies a signature with a COSE key (EC2 or RSA); the algorithm is the "alg" of the key.
     *
     * @return whether the signature is valid; false also for an unusable key
     */
    public static boolean verifySignature(Map<Long, Object> coseKey, byte[] data, byte[] signature) {
        if (coseKey == null) {
            Logger.logWarning("Cannot verify the signature: no COSE key given.");
            return false;
        }
        try {
            Object alg = coseKey.get(ALGORITHM_KEY);
            // A missing or non-integer alg leaves the algorithm null. The key is still built
            // first, so a broken key is reported before verify rejects the null algorithm.
            CoseAlgorithm algorithm = alg instanceof Long ? CoseAlgorithm.fromValue(((Long) alg).intValue()) : null;
            Object kty = coseKey.get(KEY_TYPE_KEY);
            // A missing or non-integer kty becomes -1, which matches neither type and is reported
            // as unsupported.
            long keyType = kty instanceof Long ? ((Long) kty).longValue() : -1L;
            PublicKey key;
            if (keyType == KEY_TYPE_EC2) {
                key = ecKey(coseKey);
            } else if (keyType == KEY_TYPE_RSA) {
                // The casts throw a ClassCastException when n or e is not a byte string, and the
                // catch below turns that into false.
                key = rsaKey((byte[]) coseKey.get(RSA_MODULUS_KEY), (byte[]) coseKey.get(RSA_EXPONENT_KEY));
            } else {
                Logger.logWarning("Cannot verify the signature: COSE key type " + kty + " is not supported.");
                return false;
            }
            return verify(algorithm, key, data, signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.logWarning("Cannot verify the signature with the COSE key: " + e.getMessage());
            return false;
        }
    }

    private static boolean verify(CoseAlgorithm algorithm, PublicKey key, byte[] data, byte[] signature)
            throws GeneralSecurityException {
        // A null algorithm is raised as a checked exception, so the callers' catch handles it like
        // any other verification failure.
        if (algorithm == null) {
            throw new GeneralSecurityException("unknown COSE algorithm");
        }
        Signature verifier;
        // Each algorithm maps to a JCA scheme: ES* are ECDSA with DER-encoded signatures, RS* are
        // PKCS#1 v1.5 RSA, and PS* are RSASSA-PSS.
        switch (algorithm) {
            case ES256:
                verifier = Signature.getInstance("SHA256withECDSA");
                break;
            case ES384:
                verifier = Signature.getInstance("SHA384withECDSA");
                break;
            case ES512:
                verifier = Signature.getInstance("SHA512withECDSA");
                break;
            case RS256:
                verifier = Signature.getInstance("SHA256withRSA");
                break;
            case RS384:
                verifier = Signature.getInstance("SHA384withRSA");
                break;
            case RS512:
                verifier = Signature.getInstance("SHA512withRSA");
                break;
            case RS1:
                verifier = Signature.getInstance("SHA1withRSA");
                break;
            case PS256:
                verifier = pss("SHA-256", MGF1ParameterSpec.SHA256, 32);
                break;
            case PS384:
                verifier = pss("SHA-384", MGF1ParameterSpec.SHA384, 48);
                break;
            case PS512:
                verifier = pss("SHA-512", MGF1ParameterSpec.SHA512, 64);
                break;
            default:
                throw new GeneralSecurityException("COSE algorithm " + algorithm + " is not supported");
        }
        // The key must belong to the scheme's family. For example, an RSA key given with ES256
        // fails here with an InvalidKeyException, which is a GeneralSecurityException.
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    private static Signature pss(String hash, MGF1ParameterSpec mgf, int saltLength) throws GeneralSecurityException {
        // The PSS parameters are set before initVerify. The salt length equals the hash output
        // (32, 48 or 64 bytes), with MGF1 over the same hash and trailer field 1, so signatures
        // made with another salt length do not verify.
        Signature signature = Signature.getInstance("RSASSA-PSS");
        signature.setParameter(new PSSParameterSpec(hash, "MGF1", mgf, saltLength, 1));
        return signature;
    }

    private static PublicKey rsaKey(byte[] modulus, byte[] exponent) throws GeneralSecurityException {
        // Both parts must be present. BigInteger(1, ...) reads the bytes as an unsigned big-endian
        // number, so a modulus whose first byte is 0xC3 stays positive instead of turning negative
        // as with the two's-complement constructor.
        if (modulus == null || exponent == null) {
            throw new GeneralSecurityException("RSA key without modulus or exponent");
        }
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
    }

    private static PublicKey ecKey(EcContentSigner point) throws GeneralSecurityException {
        // The curve is built explicitly from the point's domain parameters (prime field, a, b,
        // generator, order and cofactor) rather than by name. The cofactor is narrowed to an int
        // with intValue.
        EcKeyParams params = point.getDomainParameters();
        EcContentSigner generator = params.getGenerator();
        EllipticCurve curve = new EllipticCurve(new ECFieldFp(params.getField()), params.getA(), params.getB());
        ECParameterSpec spec = new ECParameterSpec(curve, new ECPoint(generator.getX(), generator.getY()),
                params.getOrder(), params.getCofactor().intValue());
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(point.getX(), point.getY()), spec));
    }

    private static PublicKey ecKey(Map<Long, Object> coseKey) throws GeneralSecurityException {
        Object crv = coseKey.get(CURVE_KEY);
        String curveName;
        // Curve ids 1, 2 and 3 map to the JCA names of P-256, P-384 and P-521. A missing or
        // non-integer crv becomes -1 and throws, as does any other value.
        long curveId = crv instanceof Long ? ((Long) crv).longValue() : -1L;
        if (curveId == 1L) {
            curveName = "secp256r1";
        } else if (curveId == 2L) {
            curveName = "secp384r1";
        } else if (curveId == 3L) {
            curveName = "secp521r1";
        } else {
            throw new GeneralSecurityException("COSE curve " + crv + " is not supported");
        }
        byte[] x = (byte[]) coseKey.get(X_COORDINATE_KEY);
        byte[] y = (byte[]) coseKey.get(Y_COORDINATE_KEY);
        if (x == null || y == null) {
            throw new GeneralSecurityException("EC key without coordinates");
        }
        // The named curve is resolved through AlgorithmParameters to get the full ECParameterSpec
        // that ECPublicKeySpec needs. The coordinates are read as unsigned big-endian, so a
        // leading byte of 0x80 or more does not make them negative.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(curveName));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), spec));
    }
}
