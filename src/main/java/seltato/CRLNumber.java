/*
 * Wraps the INTEGER of the CRL number extension. One constructor encodes a BigInteger as a
 * non-critical extension, the other takes an already decoded INTEGER, and both keep the same
 * object as the extension value.
 */
package seltato;

import java.math.BigInteger;

/**
 * Holds a CRL number extension.
 *
 */
public class CRLNumber extends CertificateExtension {

    private AsnInteger number;

    public CRLNumber(BigInteger crlNumber) {
        this.extensionId = Asn1ObjectId.of(Asn1ObjectId.CRL_NUMBER);
        this.critical = false;
        this.number = new AsnInteger(crlNumber);
        this.extensionValue = this.number;
    }

    public CRLNumber(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;
        // A value of any other type fails here with a ClassCastException.
        this.number = (AsnInteger) extensionValue;
    }

    /**
     * Decimal text of the number; for example, a CRL number of 255 gives "255".
     */
    public String getNumber() {
        return(this.number.getBigInteger().toString());
    }
    /**
     * Returns the formatted certificateExtension information.
     *
     * @return String.
     */
    @Override
    public String toIndentedString(String indent, boolean showIndentation) {
        return(this.number.toIndentedString(indent, showIndentation));
    }
}
