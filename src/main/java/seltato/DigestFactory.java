package seltato;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Creates the {@link Digest} for a hash algorithm given by name ("SHA-256", "sha256", "SHA3-256",
 * ...) or by OID (dotted string or {@link Asn1ObjectId}).
 */
public final class DigestFactory {

    /** One instance of every known hash algorithm, to match names and OIDs against. */
    private static final Supplier<?>[] KNOWN = {
        Sha1Digest::new, Sha224Algorithm::new, Sha256Digest::new, Sha384Digest::new,
        Sha512Digest::new, Sha3224Digest::new, Sha3256Digest::new, Sha3384Digest::new,
        Sha3512Digest::new, Md5Digest::new, Digest2::new, Md2Digest::new, RipeMdDigest::new
    };

    private DigestFactory() {
    }

    /** Upper case without '-', '_', ' ' and '/': "sha-256" and "SHA256" match. */
    private static String normalize(String name) {
        // Locale.ROOT keeps the case mapping independent of the default locale. Example: "sha-256"
        // and "SHA 256" both become "SHA256".
        return name.toUpperCase(Locale.ROOT).replaceAll("[-_ /]", "");
    }

    /**
     * The digest for a hash algorithm name or dotted OID.
     *
     * @throws CertificateException2 if the algorithm is null or unknown
     */
    public static Digest create(String algorithm) throws CertificateException2 {
        if (null != algorithm) {
            // Each lookup builds one instance per entry of KNOWN and returns the first match. The
            // order therefore decides between entries with the same name or OID, and every caller
            // gets its own digest.
            String wanted = normalize(algorithm.trim());
            for (Supplier<?> s : KNOWN) {
                Digest d = (Digest) s.get();
                // Names are compared normalized, OIDs only trimmed and exact.
                if (wanted.equals(normalize(d.getName())) || algorithm.trim().equals(d.getAlgorithm())) {
                    return d;
                }
            }
        }
        // A null algorithm also lands here, with "null" in the message.
        throw new CertificateException2("Unsupported hash algorithm: " + algorithm, algorithm);
    }

    /**
     * The digest for a hash algorithm OID.
     *
     * @throws CertificateException2 if the OID is null or unknown
     */
    public static Digest create(Asn1ObjectId oid) throws CertificateException2 {
        // Checked here because oid.getIdentifier() needs an object.
        if (null == oid) {
            throw new CertificateException2("Unsupported hash algorithm: null", null);
        }
        return create(oid.getIdentifier());
    }

    public static Digest createDigest(String algorithm) throws CertificateException2 {
        return create(algorithm);
    }

    public static Digest createDigest(Asn1ObjectId oid) throws CertificateException2 {
        return create(oid);
    }

    public static Digest getDigest(String algorithm) throws CertificateException2 {
        return create(algorithm);
    }

    public static Digest getInstance(String algorithm) throws CertificateException2 {
        return create(algorithm);
    }

    public static Digest getInstance(Asn1ObjectId oid) throws CertificateException2 {
        return create(oid);
    }

    public static Digest forName(String algorithm) throws CertificateException2 {
        return create(algorithm);
    }

    public static Digest forAlgorithm(Asn1ObjectId oid) throws CertificateException2 {
        return create(oid);
    }
}
