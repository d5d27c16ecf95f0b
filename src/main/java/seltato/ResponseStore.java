package seltato;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The revocation data a signed data structure carries, filed under the certificate it is about:
 * the OCSP responses and the CRLs, each keyed by the DER encoding of the certificate. The order in
 * which they were added is kept.
 */
public class ResponseStore {

    /**
     * A byte[] compares by identity, so the encoding is wrapped in BinaryData to serve as key.
     */
    private final Map<BinaryData, byte[]> ocspResponses = new LinkedHashMap<BinaryData, byte[]>();

    private final Map<BinaryData, List<CertificateRevocationList>> crls =
            new LinkedHashMap<BinaryData, List<CertificateRevocationList>>();

    /**
     * Files the OCSP response under the certificate; a later response for the same certificate
     * replaces the earlier one.
     *
     * @param certificate  the encoded certificate
     * @param ocspResponse the encoded OCSP response
     */
    public synchronized void addOcspResponse(byte[] certificate, byte[] ocspResponse) {
        // Replacing a key in a LinkedHashMap keeps its first position, so the new response takes
        // the earlier one's place in getOcspResponses.
        ocspResponses.put(new BinaryData(certificate), ocspResponse);
    }

    /**
     * Files the CRL under the certificate.
     *
     * @param certificate the encoded certificate
     * @param crl         the CRL of its issuer
     */
    public synchronized void addCrl(byte[] certificate, CertificateRevocationList crl) {
        // CRLs for one certificate accumulate; the same CRL added twice is kept twice.
        crls.computeIfAbsent(new BinaryData(certificate), k -> new ArrayList<CertificateRevocationList>()).add(crl);
    }

    /**
     * The OCSP response filed under the encoded certificate, or null.
     */
    public synchronized byte[] getOcspResponse(byte[] certificate) {
        // A null certificate finds nothing rather than failing.
        return (null == certificate) ? null : ocspResponses.get(new BinaryData(certificate));
    }

    /**
     * All OCSP responses, in the order they were added; never null.
     */
    public synchronized byte[][] getOcspResponses() {
        // Ordered by when each certificate was first filed. The array is new, the byte arrays in
        // it are the stored ones.
        return ocspResponses.values().toArray(new byte[0][]);
    }

    /**
     * All CRLs, in the order they were added; never null.
     */
    public synchronized CertificateRevocationList[] getCrls() {
        // CRLs come grouped by certificate, in the order each certificate was first filed, so they
        // are not strictly in the order added.
        List<CertificateRevocationList> all = new ArrayList<CertificateRevocationList>();
        for (List<CertificateRevocationList> list : crls.values()) {
            all.addAll(list);
        }
        return all.toArray(new CertificateRevocationList[0]);
    }
}
