package seltato;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The CA certificates of the resource archive, for the chain validation, and the names of their
 * trust centers by CA subject, for the messages of the revocation checks.
 */
public class CertStoreProvider {

    private CaCertStore caCertStore;

    private Map<CertId2, NamedText> trustCenterNames;

    /**
     * @param resourceLoader the resource archive, or null to read from the code base
     */
    public CertStoreProvider(JarArchive resourceLoader) {
        apply(new CaCertStoreLoader(resourceLoader).load());
    }

    /**
     * Reads the CA certificates of a PEM list and uses them from now on.
     *
     * @param name what the list is, for the log
     */
    public CaCertStore loadCaCertStore(byte[] pem, String name) {
        apply(CaCertStoreLoader.parse(pem, name));
        // The new store replaces the previous one for every later caller.
        return caCertStore;
    }

    private void apply(CaCertStore store) {
        Map<CertId2, NamedText> names = new HashMap<>();
        // A trust center is named by the organization of its CA, else by the CA's common name.
        Iterator<Map.Entry<CertId2, X509CertImpl[]>> entries = store.getCaCertsMap().entryIterator();
        while (entries.hasNext()) {
            Map.Entry<CertId2, X509CertImpl[]> entry = entries.next();
            // Only the first certificate of each subject gives the name, and an empty array would
            // throw here.
            DistinguishedName subject = entry.getValue()[0].getSubject();
            NamedText name = new NamedText();
            // When both the organization and the common name are null, the name's value is null.
            name.setValue(null != subject.getOrganization() ? subject.getOrganization() : subject.getCommonName());
            names.put(entry.getKey(), name);
        }
        // Store and names are set together after the loop, so an exception in the loop leaves the
        // previous pair in use.
        this.caCertStore = store;
        this.trustCenterNames = names;
    }

    public CaCertStore getCaCertStore() {
        return caCertStore;
    }

    /** The names of the trust centers by the subject of their CA certificates. */
    public Map<CertId2, NamedText> getStore() {
        return trustCenterNames;
    }
}
