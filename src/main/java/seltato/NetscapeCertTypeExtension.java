/*
 * Decodes a Netscape certificate-type bit string into client, server and CA flags during
 * construction, then renders the set flags as labels; only isCa exposes a flag directly.
 */
package seltato;

/** <i>Netscape-Zertifikatstyp</i>.
 */
public class NetscapeCertTypeExtension extends CertificateExtension {

    /** Gesetzte Zertifikatstyp-Bits. */
    private boolean clientCert, serverCert, caCert;

    /** @param extensionId Erweiterungs-OID
     *  @param critical kritisch oder nicht
     *  @param extensionValue Werte    */
    public NetscapeCertTypeExtension(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;

        // The value must be an AsnBitString, and only the first payload byte is read, so an empty
        // payload throws here.
        AsnBitString bs = (AsnBitString) extensionValue;
        int unusedBits = bs.getUnusedBits();
        byte b = bs.getPayload()[0];

        clientCert = (b & 0x80) > 0;

        // Bits werden nur ausgewertet, wenn sie nicht zu den ungenutzten gehören
        if (unusedBits < 7) {
            serverCert = (b & 0x40) > 0;
        }

        // Unused bits sit at the low end of the byte: 0x04 is the third-lowest bit, valid only
        // while at most two trailing bits are unused, e.g. unusedBits 2 keeps it and 3 drops it.
        if (unusedBits < 3) {
            caCert = (b & 0x04) > 0;
        }
    }

    /** @return ca-Flag */
    public boolean isCa() {
        return caCert;
    }

    /** @see seltato.CertificateExtension#getExtensionId() */
    @Override
    public Asn1ObjectId getExtensionId() {
        return Asn1ObjectId.getInstance(Asn1ObjectId.NETSCAPE_CERT_TYPE);
    }

    /** @see seltato.CertificateExtension#toIndentedString(java.lang.String, boolean) */
    @Override
    public String toIndentedString(String indent, boolean tab) {

        StringBuilder b = new StringBuilder();
        if (tab) {
            b.append(indent);
        }

        // Labels keep their trailing space, e.g. client and server set without CA gives
        // "SSL-client SSL-server ".
        if (clientCert) {
            b.append("SSL-client ");
        }

        if (serverCert) {
            b.append("SSL-server ");
        }

        if (caCert) {
            b.append("SSL-CA");
        }

        return b.toString();
    }
}
