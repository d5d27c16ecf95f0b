package seltato;

/**
 * A certificate issued by the server's CA: the certificate and, when the server generated the key,
 * the key with its chain as PKCS#12 and the key store's password.
 */
public class CertCreationResult {

    private final byte[] certificate;
    private final byte[] pkcs12;
    private final String password;

    public CertCreationResult(byte[] certificate, byte[] pkcs12, String password) {
        // The arrays are stored as given, not copied, so changes to the caller's arrays show
        // through the getters.
        this.certificate = certificate;
        this.pkcs12 = pkcs12;
        this.password = password;
    }

    /** @return the DER encoded certificate */
    public byte[] getCertificate() {
        return certificate;
    }

    /** @return the generated key with its chain, null for a certificate of a request (CSR) */
    public byte[] getPkcs12() {
        return pkcs12;
    }

    /** @return the password of the PKCS#12 key store, null without one */
    public String getPassword() {
        return password;
    }
}
