package seltato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates certificate chains against a store of trusted CA certificates. A chain is built from
 * the certificate up through the intermediate certificates handed in and the trusted CA
 * certificates, each link found by the issuer name and proven by the issuer's signature; every
 * certificate of the chain has to be valid at the time of the validation.
 * <p>
 * The results of the validate methods: {@link #VALID} (1) for a chain that ends at a trusted CA,
 * {@link #INVALID} (0) for a certificate that is not valid at that time or a signature that does not
 * verify, {@link #NO_TRUSTED_ISSUER} (-2) when no chain to a trusted CA is found.
 */
public class CertChainValidator2 {

    public static final int VALID = 1;
    public static final int INVALID = 0;
    public static final int NO_TRUSTED_ISSUER = -2;

    /** The longest chain that is followed; longer ones are taken for loops. */
    private static final int MAX_CHAIN_LENGTH = 16;

    private final CaCertStore caCerts;
    /**
     * This is fixed when the validator is made, and isOlderThan counts from it.
     */
    private final long creationTime = System.currentTimeMillis();
    /**
     * The key holds only the subject name, so every certificate of one name is listed together.
     * All access is under the lock on this.
     */
    private final Map<CertId2, List<X509CertImpl>> intermediates = new HashMap<>();

    public CertChainValidator2(CaCertStore caCerts) {
        this.caCerts = caCerts;
    }

    /**
     * The trusted CA certificates.
     */
    public CaCertStore getCaCerts() {
        return caCerts;
    }

    /** The same as {@link #getCaCerts()}. */
    public CaCertStore getMap() {
        return caCerts;
    }

    /**
     * The type indexes of the trusted issuers (qualified, advanced, ...), see
     * {@link CaCertStore#isQualifiedType(int)}.
     */
    public IssuerRegistry getIssuerRegistry() {
        // The store is read at each lookup. Without a store, every key gives null.
        return key -> caCerts != null ? caCerts.getIssuerIndex(key) : null;
    }

    /**
     * Looks up the type index of a trusted issuer.
     */
    @FunctionalInterface
    public interface IssuerRegistry {
        /**
         * @return the type index of the issuer, or null when it has none
         */
        Integer lookup(CertId2 issuerKey);
    }

    /**
     * Whether this validator was made more than the given number of seconds ago.
     */
    public boolean isOlderThan(int seconds) {
        // The product is computed as a long because an int would overflow. For example, 3,000,000
        // seconds is 3,000,000,000 ms, which is above 2,147,483,647.
        return System.currentTimeMillis() - creationTime > seconds * 1000L;
    }

    // ================= intermediate certificates =====================================================

    /**
     * Adds untrusted intermediate certificates that chains may pass through.
     */
    public synchronized void addIntermediates(X509CertImpl[] certs) {
        if (certs != null) {
            for (X509CertImpl cert : certs) {
                // A certificate without a subject could never be found by issuer name, so it is
                // skipped. The same certificate added twice is listed twice.
                if (cert != null && cert.getSubject() != null) {
                    intermediates.computeIfAbsent(new CertId2(cert.getSubject(), null), k -> new ArrayList<>()).add(cert);
                }
            }
        }
    }

    public void addCertificates(X509CertImpl[] certs) {
        addIntermediates(certs);
    }

    /**
     * Replaces the intermediate certificates.
     */
    public synchronized void setIntermediates(X509CertImpl[] certs) {
        // Both methods take the same reentrant lock, so other synchronized readers never see the
        // map cleared but not yet refilled.
        intermediates.clear();
        addIntermediates(certs);
    }

    public void setIntermediateCerts(X509CertImpl[] certs) {
        setIntermediates(certs);
    }

    /**
     * Sets the further certificates a server sent with its own; they serve as untrusted
     * intermediates, not as trust anchors.
     */
    public void setTrustedCerts(X509CertImpl[] certs) {
        setIntermediates(certs);
    }

    // ================= issuers =======================================================================

    private synchronized List<X509CertImpl> untrustedCandidates(DistinguishedName issuer) {
        List<X509CertImpl> list = intermediates.get(new CertId2(issuer, null));
        // The list is copied under the lock, so callers can iterate it while intermediates are
        // being added.
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    private List<X509CertImpl> trustedCandidates(DistinguishedName issuer) {
        X509CertImpl[] certs = caCerts != null ? caCerts.getCaCerts(new CertId2(issuer, null)) : null;
        // Arrays.asList gives a fixed-size list, so callers copy it before adding to it.
        return certs != null ? Arrays.asList(certs) : new ArrayList<>();
    }

    private static boolean signedBy(AbstractCertificate cert, X509CertImpl issuer) {
        // An X509CertImpl is checked with its own isSignedBy. Any other type goes through verify,
        // where any exception counts as "not signed".
        if (cert instanceof X509CertImpl) {
            return ((X509CertImpl) cert).isSignedBy(issuer);
        }
        try {
            return cert.verify(issuer);
        } catch (Exception e) {
            Logger.logVerbose("Signature not verified with the key of " + issuer.getSubjectText() + ": " + e);
            return false;
        }
    }

    /**
     * The trusted or intermediate certificate of the given issuer name whose key verifies the
     * certificate's signature (any certificate of that name when cert is null).
     *
     * @throws CertException when no such certificate is known
     */
    public X509CertImpl findIssuerCert(X509CertImpl cert, DistinguishedName issuer) throws CertException {
        // Trusted certificates come first, so one of them wins over an intermediate of the same
        // name.
        List<X509CertImpl> candidates = new ArrayList<>(trustedCandidates(issuer));
        candidates.addAll(untrustedCandidates(issuer));
        for (X509CertImpl candidate : candidates) {
            // Without a certificate to verify, the first known certificate of the issuer name is taken.
            if (null == cert || signedBy(cert, candidate)) {
                return candidate;
            }
        }
        throw new CertException("No issuer certificate found for " + issuer);
    }

    /**
     * The known certificates of the issuer name; with an authority key identifier that names a
     * key, only those of that key.
     */
    public X509CertImpl[] getChain(DistinguishedName issuer, AuthorityKeyIdentifier keyId) {
        List<X509CertImpl> candidates = new ArrayList<>(trustedCandidates(issuer));
        candidates.addAll(untrustedCandidates(issuer));
        // Without a key identifier the candidates are returned unfiltered.
        byte[] wanted = keyId != null ? keyId.getKeyIdentifier() : null;
        if (wanted == null) {
            return candidates.toArray(new X509CertImpl[0]);
        }
        List<X509CertImpl> matching = new ArrayList<>();
        for (X509CertImpl candidate : candidates) {
            try {
                if (Arrays.equals(wanted, candidate.getSubjectKeyIdentifier())) {
                    matching.add(candidate);
                }
            } catch (java.text.ParseException e) {
                Logger.logVerbose("Subject key identifier of " + candidate.getSubjectText() + " not readable: " + e);
            }
        }
        return matching.toArray(new X509CertImpl[0]);
    }

    // ================= validation ====================================================================

    /**
     * Validates the chain of the certificate at the given time.
     *
     * @param cert     the certificate
     * @param date     the time the chain has to be valid at
     * @param messages receives a message for each failure
     * @param chain    receives the chain found: the certificate itself, then its issuers, the nearest
     *                 first (a trusted self-signed certificate once); may be null
     * @return {@link #VALID}, {@link #INVALID} or {@link #NO_TRUSTED_ISSUER}
     */
    public int validateChain(AbstractCertificate cert, Date date, List<? super String> messages,
                             List<? super X509CertImpl> chain) {
        // messages must not be null, because it is used before any other check.
        if (cert == null) {
            messages.add("No certificate to validate.");
            return INVALID;
        }
        // A null date means the time of this call.
        Date at = date != null ? date : new Date();
        // The certificate's own validity is checked before any issuer is looked up.
        if (!isValidAt(cert, at, messages)) {
            return INVALID;
        }
        AbstractCertificate current = cert;
        List<X509CertImpl> found = new ArrayList<>();
        for (int depth = 0; depth < MAX_CHAIN_LENGTH; depth++) {
            DistinguishedName issuer = current.getIssuer();
            X509CertImpl trusted = null;
            // At each level a trusted issuer is tried before the intermediates, so the chain ends
            // at the first trusted CA reached.
            for (X509CertImpl candidate : trustedCandidates(issuer)) {
                if (signedBy(current, candidate)) {
                    trusted = candidate;
                    break;
                }
            }
            if (trusted != null) {
                // The trusted certificate is only checked for its validity at the time; it is not
                // followed further up.
                if (!isValidAt(trusted, at, messages)) {
                    return INVALID;
                }
                found.add(trusted);
                if (chain != null) {
                    // The certificate goes first in the chain. An attribute certificate is not
                    // added, and a trusted self-signed certificate is added only once.
                    if (cert instanceof X509CertImpl && !found.contains(cert)) {
                        chain.add((X509CertImpl) cert);
                    }
                    // The chain is written only on VALID; after any failure it stays untouched.
                    chain.addAll(found);
                }
                return VALID;
            }
            X509CertImpl next = null;
            for (X509CertImpl candidate : untrustedCandidates(issuer)) {
                // Skipping the current certificate and the ones already found keeps a loop of
                // intermediates from being followed again.
                if (candidate != current && !found.contains(candidate) && signedBy(current, candidate)) {
                    next = candidate;
                    break;
                }
            }
            // This is also reached when certificates of the issuer name are known but none of
            // their signatures verifies.
            if (next == null) {
                messages.add("No trusted issuer certificate found for " + describe(current) + " (issuer " + issuer + ").");
                return NO_TRUSTED_ISSUER;
            }
            if (!isValidAt(next, at, messages)) {
                return INVALID;
            }
            found.add(next);
            current = next;
        }
        // After 16 levels the result is INVALID, not NO_TRUSTED_ISSUER.
        messages.add("The certificate chain of " + describe(cert) + " is longer than " + MAX_CHAIN_LENGTH + " certificates.");
        return INVALID;
    }

    private static String describe(AbstractCertificate cert) {
        return cert instanceof X509CertImpl ? ((X509CertImpl) cert).getSubjectText()
                : "the certificate with serial number " + cert.getSerialNumber();
    }

    /**
     * Both bounds are inclusive: the certificate is valid exactly at notBefore and exactly at
     * notAfter. A null bound sets no limit.
     */
    private static boolean isValidAt(AbstractCertificate cert, Date at, List<? super String> messages) {
        Date notBefore = cert.getNotBefore();
        Date notAfter = cert.getNotAfter();
        if (notBefore != null && at.before(notBefore)) {
            messages.add("The certificate " + describe(cert) + " is not valid before " + notBefore + ".");
            return false;
        }
        if (notAfter != null && at.after(notAfter)) {
            messages.add("The certificate " + describe(cert) + " expired at " + notAfter + ".");
            return false;
        }
        return true;
    }

    /**
     * Validates the chain; the messages go to {@code errors}. The second list and the options are
     * those of the callers' checks around this one (revocation, key algorithms, pseudonyms) and do
     * not change the path check.
     */
    public int validate(AbstractCertificate cert, Date date, List<? super String> errors, List<?> others,
                        boolean option1, boolean option2, boolean option3, boolean option4) {
        // The others list and the options are ignored here.
        return validateChain(cert, date, errors, null);
    }

    /**
     * As {@link #validate(AbstractCertificate, Date, List, List, boolean, boolean, boolean, boolean)};
     * the issuer certificates of the chain go to {@code chain}.
     */
    public int validate(AbstractCertificate cert, Date date, List<? super String> errors, List<?> others,
                        List<? super X509CertImpl> chain, Object extra,
                        boolean option1, boolean option2, boolean option3, boolean option4) {
        return validateChain(cert, date, errors, chain);
    }

    public int validate(AbstractCertificate cert, Date date, List<? super String> errors, List<?> others,
                        List<? super X509CertImpl> chain, Object extra,
                        boolean option1, boolean option2, boolean option3, Boolean option4, boolean option5) {
        return validateChain(cert, date, errors, chain);
    }

    public int validateChain(AbstractCertificate cert, Date date, List<? super String> errors, List<?> others,
                             List<? super X509CertImpl> chain, Object extra,
                             boolean option1, boolean option2, boolean option3, boolean option4) {
        return validateChain(cert, date, errors, chain);
    }

    public int validateChain(AbstractCertificate cert, Date date, List<? super String> errors, List<?> others,
                             List<? super X509CertImpl> chain, Object extra,
                             boolean option1, boolean option2, boolean option3, Boolean option4, boolean option5) {
        return validateChain(cert, date, errors, chain);
    }

    /**
     * Validates an attribute certificate: its validity at the date and the chain of its issuer, as
     * {@link #validateChain(AbstractCertificate, Date, List, List)}; the issuer certificates go to
     * {@code chain}.
     */
    public int validateAttributeCertificate(AttributeCertificate cert, Date date, List<? super String> errors,
                                            List<?> others, List<? super X509CertImpl> chain, Object extra,
                                            boolean option1, boolean option2, boolean option3, boolean option4) {
        return validateChain(cert, date, errors, chain);
    }

    public int validateCertificate(AbstractCertificate cert, Date date, List<? super String> errors, List<?> warnings,
                                   boolean useCrl, boolean allowCa, boolean useOcsp, boolean checkDate) {
        // This goes through the validate method that collects no chain.
        return validate(cert, date, errors, warnings, useCrl, allowCa, useOcsp, checkDate);
    }

    public int validateWithMessages(AbstractCertificate cert, Date date, List<? super String> errors, List<?> warnings,
                                    List<? super X509CertImpl> chain, Object extra,
                                    boolean option1, boolean option2, boolean option3, boolean option4) {
        return validateChain(cert, date, errors, chain);
    }
}
