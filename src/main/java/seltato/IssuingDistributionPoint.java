/*
 * Parses the issuing distribution point CRL extension, a SEQUENCE of tagged fields. Only the tag 4
 * field is stored, as onlyContainsAttributeCerts. A tag 0 field has its name choice checked, and
 * other tags are logged with a hex dump of the whole extension value. The text form prints the raw
 * extension value rather than the parsed field.
 */
package seltato;

import java.text.ParseException;

/**
 * Holds the IssuingDistributionPoint CRL extension.
 **/
public class IssuingDistributionPoint extends CertificateExtension {
    /**
     * False unless a tag 4 field is present and set to true.
     */
    private boolean onlyContainsAttributeCerts;

    public IssuingDistributionPoint(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
    throws ParseException {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;

        Asn1Sequence values = (Asn1Sequence) extensionValue;

        for(int i=0; i < values.size(); i++) {
            Asn1TaggedObject taggedValue = (Asn1TaggedObject) values.getElement(i);
            switch(taggedValue.getTagNo()) {
            case 0:
                // the distribution point name
                Asn1TaggedObject taggedIssuingDistP = (Asn1TaggedObject) taggedValue.getBaseObject();
                int distPointTag = taggedIssuingDistP.getTagNo();
                // Inner tag 0 is fullName and inner tag 1 is nameRelativeToCRLIssuer. Any other
                // inner tag is rejected with a ParseException at offset 0.
                switch(distPointTag) {
                case 0:
                    // there should be a sequence of general names inside here
                    Asn1Sequence generalNameSequence = (Asn1Sequence) taggedIssuingDistP.getObject(16);
                    for(int j=0; j < generalNameSequence.size(); j++) {
                        GeneralName dpName = new GeneralName((Asn1TaggedObject) generalNameSequence.getElement(j));
                    }
                    break;
                case 1:
                    // tag 1 is accepted without parsing
                    break;
                default:
                    throw new ParseException("Invalid tag " + distPointTag + " found in CRLIssuingDistributionPoint in DistributionPointName", 0);
                }
                break;
            case 4:
                // Universal tag 1 is BOOLEAN.
                this.onlyContainsAttributeCerts = ((AsnBoolean) taggedValue.getObject(1)).getValue();
                break;
            default:
                // Logging failures are swallowed, so an unknown field never stops the parse.
                try {
                    Logger.logInfo("CRLIssueDistP: [" + taggedValue.getTagNo() + "] " + 
                            HexUtil.toHexString(extensionValue.getEncoded()));
                } catch (Exception e) {
                    // purely for log file processing
                }
                break;
            }
        }
    }

    @Override
    public Asn1ObjectId getExtensionId() {
        // Fixed id, whatever id was passed in.
        return(Asn1ObjectId.of(Asn1ObjectId.ISSUING_DISTRIBUTION_POINT));
    }

    @Override
    public String toIndentedString(String indent, boolean showIndentation) throws ParseException {
        return(this.extensionValue.toIndentedString(indent, showIndentation));
    }
}
