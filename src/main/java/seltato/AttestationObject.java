/*
 * Decodes the CBOR encoding of a WebAuthn attestation object into its format, attestation
 * statement and authenticator data. parse reads one CBOR item and requires it to be a map holding
 * a byte string under "authData", which it hands to AuthenticatorData.parse. The format is kept
 * only if it is a text string. toStatement copies each known statement field that has the expected
 * CBOR type and leaves the others unset, using binary to wrap byte strings. A read failure, a
 * non-map item or a missing authData becomes an IllegalArgumentException.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The attestation object of a WebAuthn registration: a CBOR map of the attestation format
 * ("fmt"), the attestation statement ("attStmt") and the authenticator data ("authData").
 */
public class AttestationObject {

    private final String format;
    private final AttestationStatement statement;
    private final AuthenticatorData authenticatorData;

    public AttestationObject(String format, AttestationStatement statement, AuthenticatorData authenticatorData) {
        this.format = format;
        this.statement = statement;
        this.authenticatorData = authenticatorData;
    }

    /**
     * Reads an attestation object from its CBOR encoding.
     *
     * @throws IllegalArgumentException if the bytes are no attestation object
     */
    public static AttestationObject parse(byte[] encoded) {
        Object decoded;
        try {
            // Only the first CBOR item is read; any bytes after it are not looked at here.
            decoded = new CborInputStream(new ByteArrayInputStream(encoded)).readItem();
        } catch (IOException | ParseException e) {
            throw new IllegalArgumentException("The attestation object cannot be read: " + e.getMessage(), e);
        }
        if (!(decoded instanceof Map)) {
            throw new IllegalArgumentException("The attestation object is no CBOR map.");
        }
        Map<?, ?> map = (Map<?, ?>) decoded;
        Object authData = map.get("authData");
        if (!(authData instanceof byte[])) {
            throw new IllegalArgumentException("The attestation object has no authData.");
        }
        // A missing or non-text "fmt" gives a null format rather than an error, unlike a missing
        // authData.
        Object fmt = map.get("fmt");
        return new AttestationObject(fmt instanceof String ? (String) fmt : null, toStatement(map.get("attStmt")),
                AuthenticatorData.parse((byte[]) authData));
    }

    private static AttestationStatement toStatement(Object attStmt) {
        AttestationStatement statement = new AttestationStatement();
        // A missing or non-map attStmt yields a statement with none of its fields set.
        if (!(attStmt instanceof Map)) {
            return statement;
        }
        Map<?, ?> map = (Map<?, ?>) attStmt;
        // Any CBOR number is accepted and widened with longValue, e.g. -7 stays -7.
        if (map.get("alg") instanceof Number) {
            statement.setAlg(((Number) map.get("alg")).longValue());
        }
        statement.setSig(binary(map.get("sig")));
        if (map.get("x5c") instanceof List) {
            List<BinaryData> chain = new ArrayList<>();
            // Entries that are not byte strings are dropped, so the chain may be shorter than the
            // array; an x5c that is no array leaves the chain unset.
            for (Object cert : (List<?>) map.get("x5c")) {
                BinaryData data = binary(cert);
                if (data != null) {
                    chain.add(data);
                }
            }
            statement.setX5c(chain);
        }
        if (map.get("ver") instanceof String) {
            statement.setVer((String) map.get("ver"));
        }
        statement.setResponse(binary(map.get("response")));
        statement.setCertInfo(binary(map.get("certInfo")));
        statement.setPubArea(binary(map.get("pubArea")));
        return statement;
    }

    /**
     * Any other type, or an absent key, gives null, so the setters receive null for missing
     * fields.
     */
    private static BinaryData binary(Object value) {
        return value instanceof byte[] ? new BinaryData((byte[]) value) : null;
    }

    /**
     * @return the attestation format, e.g. "packed" or "none"
     */
    public String getFormat() {
        return format;
    }

    public AttestationStatement getStatement() {
        return statement;
    }

    public AuthenticatorData getAuthenticatorData() {
        return authenticatorData;
    }
}
