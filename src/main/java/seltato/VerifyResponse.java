/*
 * Builds a dss VerifyResponse whose OptionalOutputs echo the verify-xaip signature policy. They
 * can also carry the updated XAIP container under Document/InlineXML and a
 * ValidatedSignaturesCount.
 */
package seltato;

import java.util.HashMap;

public class VerifyResponse extends TresorResponse {

    /* Fields */
    private XaipContainer xaipContainer;
    private Integer validatedSignaturesCount;

    public VerifyResponse(
            String requestId0,
            String profile0,
            int majorResultCode0,
            Integer minorResultCode,
            String responseMessage0,
            XaipContainer xaipContainer0,
            Integer validatedSignaturesCount) {
        super(false, requestId0, profile0, majorResultCode0, minorResultCode, responseMessage0);
        xaipContainer = xaipContainer0;
        this.validatedSignaturesCount = validatedSignaturesCount;
    }

    @Override
    public XmlElement toXml() {
        XmlElement xml = new XmlElement("dss", "VerifyResponse");
        XmlElement optionalOutputs = new XmlElement("dss", "OptionalOutputs");
        // The OptionalOutputs element is handed to writeCommonElements before its children exist;
        // the policy, XAIP and count are added to that same object afterwards.
        super.writeCommonElements(xml, optionalOutputs);
        // build the VerifiedUnderSignaturePolicy node
        XmlElement verifiedUnderSignaturePolicy = new XmlElement("dss", "VerifiedUnderSignaturePolicy");
        optionalOutputs.addChild(verifiedUnderSignaturePolicy);
        XmlElement defaultPolicy = new XmlElement("dss", "DefaultPolicy");
        verifiedUnderSignaturePolicy.addChild(defaultPolicy);
        XmlElement signaturePolicyId = new XmlElement("dss", "SignaturePolicyIdentifier");
        defaultPolicy.addChild(signaturePolicyId);
        signaturePolicyId.addText(new XmlText("http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip"));
        XmlElement xaip = null;
        if (null != xaipContainer) {
            XmlElement xml2 = xaipContainer.toXml();
            // The container's XML is serialized and parsed back into a new element; if either step
            // throws, the failure is logged and the response is built without the XAIP.
            try {
                xaip = XmlParser.parse(
                        xml2.serialize(null, new HashMap(), 0x03),
                        null,
                        null,
                        false);
            } catch (Exception e) {
                Logger.logException(e, "Cannot add the updated XAIP container to the VerifyResponse");
            }
        }
        // xaip is still null when there is no container or the round trip failed, and then no
        // Document element is written.
        if (null != xaip) {
            // add the updated XAIP container
            XmlElement inputDocuments = new XmlElement("dss", "Document");
            optionalOutputs.addChild(inputDocuments);
            XmlElement inlineXml = new XmlElement("dss", "InlineXML");
            inputDocuments.addChild(inlineXml);
            inlineXml.addChild(xaip);
        }
        // The count is written as its decimal string, for example the value 3 becomes the text 3.
        if (null != validatedSignaturesCount) {
            XmlElement valSigCount = new XmlElement("tresorplus", "ValidatedSignaturesCount");
            optionalOutputs.addChild(valSigCount);
            valSigCount.addText(new XmlText(validatedSignaturesCount.toString()));
        }
        return xml;
    }


}
