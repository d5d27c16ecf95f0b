/*
 * Parses the certificate issuer CRL entry extension, which must be a SEQUENCE holding exactly one
 * GeneralName of the directoryName kind. That name is kept, returned by getIssuerName and printed
 * by toIndentedString.
 */
package seltato;

import java.text.ParseException;

/**
 * Holds the CRL certificate issuer extension, which carries a single
 * GeneralName with a directory name.
 */
public class CRLIssuer extends CertificateExtension {

    /**
     * Never null once construction succeeds, because the constructor throws otherwise.
     */
    private DistinguishedName issuerName;
    
    public CRLIssuer(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
            throws ParseException {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;

        Asn1Sequence encoding = (Asn1Sequence) extensionValue;
        int n = encoding.size();
        // Any other count fails: two names give the message "CRLCertIssuer names 2", and an empty
        // sequence reports 0.
        if (n == 1) {
            GeneralName generalName = new GeneralName((Asn1TaggedObject) encoding.getElement(0));
            this.issuerName = generalName.getDirectoryName();
            // A single name of another kind, such as a URI, has no directory name and is rejected.
            if (null == this.issuerName) {
                throw new ParseException("CRLCertIssuer no name: "+generalName, 0);
            }
        } else {
            throw new ParseException("CRLCertIssuer names "+n, 0);
        }
    }


    @Override
    public Asn1ObjectId getExtensionId() {
        // Fixed id, whatever id was passed in.
        return Asn1ObjectId.of(Asn1ObjectId.CRL_CERT_ISSUER);
    }

    public DistinguishedName getIssuerName() {
        return this.issuerName;
    }

    /* (non-Javadoc)
     * @see seltato.CertificateExtension#toIndentedString(java.lang.String, boolean)
     */
    @Override
    public String toIndentedString(String indent, boolean showIndentation) throws ParseException {
        return this.issuerName.toIndentedString(indent, showIndentation);
    }

}
