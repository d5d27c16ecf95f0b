/*
 * Keeps the inhibit anyPolicy extension value as a decoded ENUMERATED object and exposes it as an
 * int and as text.
 */
package seltato;

public class InhibitAnyPolicy extends CertificateExtension {

    private AsnEnumerated enumValue;

    public InhibitAnyPolicy(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;
        this.enumValue = (AsnEnumerated) extensionValue;
    }

    public int getValue() {
        // BigInteger.intValue keeps only the low 32 bits, so values beyond the int range wrap.
        return(this.enumValue.getValue().intValue());
    }

    @Override
    public String toIndentedString(String indent, boolean showIndentation) {
        return(this.enumValue.toIndentedString(indent, showIndentation));
    }
}
