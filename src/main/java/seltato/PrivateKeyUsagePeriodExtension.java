/*
 * Reads the optional not-before and not-after dates of a private-key usage period from a sequence
 * of tagged elements, tag 0 and tag 1, and renders them inside braces, one per line.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

/** <i>Privater Schlüssel-Nutzungsperiode</i>.
 */
public class PrivateKeyUsagePeriodExtension extends CertificateExtension {

    /**
     * Both stay null when the matching tag is absent and are then left out of the output.
     */
    private Date notBefore;
    private Date notAfter;
    
    /** @param extensionId Erweiterungs-OID
     *  @param critical kritisch oder nicht
     *  @param extensionValue Werte    */
    public PrivateKeyUsagePeriodExtension(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) throws ParseException {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;

        Asn1Sequence s = (Asn1Sequence) extensionValue;
        for (int i = 0; i < s.size(); ++i) {
            Asn1TaggedObject tagged = (Asn1TaggedObject) s.getElement(i);
            int tag = tagged.getTagNumber();
            // 24 = GeneralizedTime
            Asn1Time gt = (Asn1Time) tagged.getObject(24);
            switch (tag) {
                case 0: // not before tag
                    notBefore = gt.getDate();
                    break;

                case 1: // not after tag
                    notAfter = gt.getDate();
                    break;
                default:
                    throw new ParseException("Unknown tag in PrivKeyPeriod: " + tag, 0);
            }
        }
    }

    /** @see seltato.CertificateExtension#toIndentedString(java.lang.String, boolean) */    
    @Override
    public String toIndentedString(String indent, boolean tab) {

        StringBuilder b = new StringBuilder();
        String nextIndent = indent + "    ";
        
        if (tab) {
            b.append(indent);
        }
        
        b.append("{\n");
        if (notBefore != null) {
            b.append(nextIndent);
            b.append("not before = ");
            // Dates are printed with Date.toString, in the JVM default time zone.
            b.append(notBefore);
            b.append('\n');
        }

        if (notAfter != null) {
            b.append(nextIndent);
            b.append("not after = ");
            b.append(notAfter);
            b.append('\n');
        }
                
        // The closing brace always carries the indent, even when tab left the opening brace
        // unindented.
        b.append(indent + "}");
        
        return b.toString();
    }
}
