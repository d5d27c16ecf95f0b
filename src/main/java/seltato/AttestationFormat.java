package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Objects;

/**
 * Base class for per-format attestation verifiers. Use forFormat to get the one that matches an
 * attestation statement's fmt value.
 */
public abstract class AttestationFormat {

    /**
     * Returns the AttestationFormat for the given String (case insensitive).
     * If the String does not map to any Format an exception is thrown
     *
     * @param fmt String with the format
     * @return AttestationFormat
     */
    public static AttestationFormat forFormat(String fmt) {
        // A null fmt throws NullPointerException, not the IllegalArgumentException used for
        // unknown names.
        Objects.requireNonNull(fmt);
        fmt = fmt.toLowerCase();
        // Every call returns a new verifier instance.
        switch (fmt) {
            case "packed":
                return new PackedAttestation();
            case "fido-u2f":
                return new FidoU2fAttestation();
            case "apple":
                return new AppleAttestationFormat();
            case "android-safetynet":
                return new AndroidSafetyNetAttestation();
            case "none":
                return new NoneAttestation();
            case "tpm":
                return new TpmAttestation();
            case "android-key":
                return new AndroidKeyAttestation();
            default:
                // Any other value, including an empty string, is rejected. The message shows the
                // lowercased value.
                throw new IllegalArgumentException("Could not verify the attestation statement as the format '" + fmt + "' is unknown.");
        }
    }

    /**
     * Refuses an attestation statement signed with RS1, whose hash is SHA-1, unless insecure hashes
     * are allowed.
     */
    protected static void refuseInsecureHash(AttestationStatement attStmt, boolean allowInsecureHashAlgs) {
        if (!allowInsecureHashAlgs && CoseAlgorithm.fromValue((int) attStmt.getAlg()) == CoseAlgorithm.RS1)
            throw new IllegalArgumentException("Can't verify attStmt because its algorithm RS1 uses the insecure hash SHA-1");
    }

    /**
     * Verifies the AttestationStatement
     *
     * @param attStmt the AttestationStatement
     * @param authenticatorData the receiving AuthenticationData
     * @param clientDataHash the hash of the client data
     * @param liveTest if not certain certificates and similar are used that are valid for production only
     * @return the created RegistrationOptions that can be added to the Users credential options
     * @throws ParseException
     * @throws AuthException2
     * @throws IOException
     * @throws CertException
     */
    public abstract RegistrationOptions verify(AttestationStatement attStmt, AuthenticatorData authenticatorData, BinaryData clientDataHash, boolean liveTest) throws ParseException, AuthException2, IOException, CertException;
}
