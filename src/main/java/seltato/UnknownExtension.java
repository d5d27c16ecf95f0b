package seltato;

/** <i>Unbekannte Zertifikatserweiterung</i>.
 */
public class UnknownExtension extends CertificateExtension {

    /** @param extensionId Erweiterungs-OID
     *  @param critical kritisch oder nicht
     *  @param extensionValue Werte    */
    public UnknownExtension(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
        this.extensionId = extensionId;
        this.critical = critical;
        // The value is kept unparsed, so any ASN.1 type is accepted.
        this.extensionValue = extensionValue;
    }

    /** @see seltato.CertificateExtension#toIndentedString(java.lang.String, boolean) */    
    @Override
    public String toIndentedString(String indent, boolean tab) {
        // Always empty, even when tab is set, so unknown extensions add no text to the indented
        // output.
        return "";
    }
}
