package seltato;

/**
 * Certificate extension whose value is an Asn1Time, shown as a nested block.
 */
public class ObjectDigestExtension extends CertificateExtension {
    private Asn1Time digestInfo;

    public ObjectDigestExtension(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;

        // The value must be an Asn1Time, or the cast throws ClassCastException.
        this.digestInfo = (Asn1Time) extensionValue;
    }

    @Override
    public Asn1ObjectId getExtensionId() {
        // This always reports the OBJECT_DIGEST OID, whatever extensionId was passed in.
        return(Asn1ObjectId.of(Asn1ObjectId.OBJECT_DIGEST));
    }

    @Override
    public String toIndentedString(String indent, boolean showIndentation) {
        // Indentation to use in output
        String indentString = indent + "    ";

        StringBuilder sb = new StringBuilder();

        if (showIndentation) {
            sb.append(indent);
        }

        sb.append("{\n");

        // Basically the contents of the Time object
        sb.append(this.digestInfo.toIndentedString(indentString, true) + '\n');

        // Ends with an indent plus '}'
        sb.append(indent + "}");

        return(sb.toString());
    }
}
