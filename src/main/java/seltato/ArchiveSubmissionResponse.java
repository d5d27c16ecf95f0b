/*
 * Serializes a submission result to a tresor ArchiveSubmissionResponse element. The common result
 * elements come first, with an OptionalOutputs holding ValidatedSignaturesCount built only when a
 * count was given. The AOID element is appended after them only when an AOID is set.
 */
package seltato;

public class ArchiveSubmissionResponse extends TresorResponse {

    /* Fields */
    private String aoid;
    private Integer validatedSignaturesCount;

    /* Methods */
    public ArchiveSubmissionResponse(
            boolean isVersion12,
            String requestId,
            String profile,
            int majorResultCode,
            Integer minorResultCode,
            String responseMessage,
            String aoid,
            Integer validatedSignaturesCount) {
        super(isVersion12, requestId, profile, majorResultCode, minorResultCode, responseMessage);
        this.aoid = aoid;
        this.validatedSignaturesCount = validatedSignaturesCount;
    }

    @Override
    public XmlElement toXml() {
        XmlElement xml = new XmlElement("tresor", "ArchiveSubmissionResponse");
        XmlElement optionalOutputs = null;
        // With a null count, null is passed on to writeCommonElements in place of an
        // OptionalOutputs element.
        if (null != validatedSignaturesCount) {
            optionalOutputs = new XmlElement("dss", "OptionalOutputs");
            XmlElement valSigCount = new XmlElement("tresorplus", "ValidatedSignaturesCount");
            optionalOutputs.addChild(valSigCount);
            valSigCount.addText(new XmlText(validatedSignaturesCount.toString()));
        }
        super.writeCommonElements(xml, optionalOutputs);
        // Added after writeCommonElements, so the AOID follows the common elements in the output.
        if (null != aoid) {
            XmlElement archiveId = new XmlElement("tresor", "AOID");
            xml.addChild(archiveId);
            archiveId.addText(new XmlText(aoid));
        }
        return xml;
    }


}
