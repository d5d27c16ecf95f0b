package seltato;

/**
 * One certificate read from a PEM block ("-----BEGIN CERTIFICATE-----"), kept in its DER form.
 */
public class PemCertificate {

    private final byte[] encoded;

    public PemCertificate(byte[] encoded) {
        // Copied on the way in and out, so callers cannot change the stored bytes.
        this.encoded = encoded.clone();
    }

    /**
     * @return the DER encoding of the certificate
     */
    public byte[] getEncoded() {
        return encoded.clone();
    }
}
