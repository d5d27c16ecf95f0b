package seltato;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Fills the maps a {@link CaCertStore} is made of: CA certificates by their subject.
 */
public final class CertStoreHelper {

    private CertStoreHelper() {
    }

    /**
     * Adds the certificate under its subject; certificates of the same subject are kept side by
     * side.
     *
     * @param certsBySubject the certificates by subject
     * @param cert           the certificate
     * @param issuerIndex    the type indexes by subject (see {@link CaCertStore#isQualifiedType(int)}),
     *                       or null
     * @param index          the type index of the certificate's issuer entry, or null
     * @param added          the encodings of the certificates added so far, to leave out one given
     *                       twice; or null
     */
    public static void addToMap(Map<CertId2, X509CertImpl[]> certsBySubject, X509CertImpl cert,
                                Map<CertId2, Integer> issuerIndex, Integer index, Set<BinaryData> added) {
        // A certificate without a subject has no key and is skipped, and so it is not recorded in
        // added either.
        if (cert == null || cert.getSubject() == null) {
            return;
        }
        // A certificate whose encoding was added before is skipped entirely, so its index does not
        // replace the one recorded the first time.
        if (added != null && !added.add(new BinaryData(cert.getEncoded()))) {
            return;
        }
        // The null second part matches the lookups by subject name alone.
        CertId2 key = new CertId2(cert.getSubject(), null);
        X509CertImpl[] present = certsBySubject.get(key);
        if (present == null) {
            certsBySubject.put(key, new X509CertImpl[] { cert });
        } else {
            // A new array is made each time, so arrays handed out earlier do not change. The order
            // of addition is kept.
            X509CertImpl[] more = Arrays.copyOf(present, present.length + 1);
            more[present.length] = cert;
            certsBySubject.put(key, more);
        }
        if (issuerIndex != null && index != null) {
            // There is one index per subject, so the last certificate added under a subject sets
            // it.
            issuerIndex.put(key, index);
        }
    }
}
