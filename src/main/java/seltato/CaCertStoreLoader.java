package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads the CA certificates shipped with the program (the PEM list cacert.pem) as a certificate
 * store: from the resource archive, or from the code base when there is no archive.
 */
public class CaCertStoreLoader {

    private static final String CA_CERTS_ENTRY = "cacert.pem";

    private final JarArchive resourceLoader;

    /**
     * @param resourceLoader the resource archive, or null to read from the code base
     */
    public CaCertStoreLoader(JarArchive resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /**
     * A missing list gives an empty store; certificates that cannot be parsed are logged and left
     * out.
     */
    public CaCertStore load() {
        // If an archive is given, only the archive is read; there is no fallback to the code base.
        byte[] pem = null == resourceLoader
                ? SecureFileUtil.readResourceBytes(CA_CERTS_ENTRY)
                : resourceLoader.getEntry(CA_CERTS_ENTRY);
        if (null == pem) {
            Logger.logWarning("Can't load CA list because " + CA_CERTS_ENTRY + " is not found");
            // An empty store rather than null, so callers need not test for a missing list.
            return new CaCertStore(new HashMap<>(), null, null);
        }
        return parse(pem, CA_CERTS_ENTRY);
    }

    /**
     * The certificates of a PEM list as a store; those that cannot be parsed are logged and left
     * out.
     *
     * @param name what the list is, for the log
     */
    public static CaCertStore parse(byte[] pem, String name) {
        Map<CertId2, X509CertImpl[]> certsBySubject = new HashMap<>();
        Set<BinaryData> added = new HashSet<>();
        for (PemCertificate certInDer : CertificateHashUtil.parseCertificates(pem)) {
            try {
                // The catch is inside the loop, so one unreadable certificate is logged and the
                // rest are still added.
                CertStoreHelper.addToMap(certsBySubject, new X509CertImpl(certInDer.getEncoded(), true), null, null, added);
            } catch (ParseException | IOException e) {
                Logger.logException(e, "Can't read a certificate of the " + name);
            }
        }
        // The count is the size of the set that addToMap filled, not the number of PEM blocks
        // read.
        Logger.logVerbose("Loaded " + added.size() + " certificates from " + name);
        return new CaCertStore(certsBySubject, null, null);
    }
}
