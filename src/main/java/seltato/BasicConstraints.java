package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Holds a BasicConstraints extension.
 */
public class BasicConstraints extends CertificateExtension {
    private boolean isCa;
    private Integer pathLenConstraint;

    /**
     * For outbound
     * @param ca flag for this being for a CA key.
     * @param pathLenConstraint notional limit
     */
    public BasicConstraints(boolean ca, Integer pathLenConstraint) {
        this.isCa = ca;
        this.pathLenConstraint = pathLenConstraint;
        
        Asn1Sequence encoding = new Asn1Sequence(true);
        // cA is written only when true, because DER leaves out a BOOLEAN that equals its DEFAULT
        // FALSE.
        if (ca) {
            encoding.addElement(AsnBoolean.valueOf(true));
        }
        if (null != pathLenConstraint) {
            // If pathLenConstraint is null, the field is left out.
            encoding.addElement(new AsnInteger(BigInteger.valueOf(pathLenConstraint.intValue())));
        }
        this.extensionId = Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS);
        // Extensions built here are always marked critical.
        this.critical = true;
        this.extensionValue = encoding;
    }
    
    /**
     * For parsing
     * @param extensionId oid
     * @param critical flag
     * @param extensionValue the ASN.1
     * @throws ParseException
     */
    public BasicConstraints(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
            throws ParseException {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;
        
        Asn1Sequence encoding = (Asn1Sequence) extensionValue;
        int element = 0;
        
        if (encoding.size() > element) {
            AsnObject asnElement = encoding.getElement(element);
            // The BOOLEAN is optional. When it is absent, isCa stays false and element 0 is read
            // as the path length.
            if (asnElement instanceof AsnBoolean) {
                this.isCa = ((AsnBoolean) asnElement).getValue();
                // finished with element 0
                element++;
            }
        }
        if (encoding.size() > element) {
            // intValue keeps only the low 32 bits. For example, 2^32 gives 0 and is accepted,
            // while 2^31 gives a negative value and is rejected below.
            int pathLen = ((AsnInteger) encoding.getElement(element)).getBigInteger().intValue();
            if (0 > pathLen) {
                throw new ParseException("max path len must not be negative", 0);
            }
            this.pathLenConstraint = pathLen;
        }
    }
    
    /**
     * Returns true if the certificate is for a CA (certification authority).
     * 
     * @return boolean
     */
    public boolean getCa() {
        return this.isCa;
    }
    
    public Integer getPathLenConstraint() {
        return this.pathLenConstraint;
    }

    /* (non-Javadoc)
     * @see seltato.CertificateExtension#toIndentedString(java.lang.String, boolean)
     */
    @Override
    public String toIndentedString(String indent, boolean showIndentation) {
        // The indent is not used here.
        StringBuilder sb = new StringBuilder();
        sb.append("Certificate ");
        if (this.isCa) {
            sb.append("belongs to a CA. Maximum allowed path length = ");
            // For a CA without a constraint, this prints "null".
            sb.append(this.pathLenConstraint);
        } else {
            sb.append("does not belong to a CA.");
        }
        return sb.toString();
    }

}
