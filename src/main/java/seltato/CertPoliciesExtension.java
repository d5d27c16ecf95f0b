/*
 * Holds a certificate-policies extension as its raw ASN.1 value plus a string rendering fixed at
 * construction; rendering only puts the indent in front of that string.
 */
package seltato;

/** <i>Richtlinien-Erweiterung</i>.
 */
public class CertPoliciesExtension extends CertificateExtension {

    /** Textdarstellung des Erweiterungswerts. */
    private String value;

    /** @param extensionId Erweiterungs-OID
     *  @param critical kritisch oder nicht
     *  @param extensionValue Werte    */
    public CertPoliciesExtension(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;
        // The text is taken once here through toString, so later changes to the value object do
        // not show in the output, and a null value fails at this point.
        this.value = extensionValue.toString();
    }

    /** @see seltato.CertificateExtension#getExtensionId() */
    @Override
    public Asn1ObjectId getExtensionId() {
        // Returns the fixed policies OID, not the extensionId passed to the constructor.
        return Asn1ObjectId.getInstance(Asn1ObjectId.CERT_POLICIES);
    }

    /** @see seltato.CertificateExtension#toIndentedString(java.lang.String, boolean) */    
    @Override
    public String toIndentedString(String indent, boolean tab) {

        StringBuilder b = new StringBuilder();
        if (tab) {
            b.append(indent);
        }

        b.append(value);

        return b.toString();
    }
}
