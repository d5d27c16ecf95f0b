package seltato;

/**
 * Serializes an archive retrieval result. The layout depends on whether the response is for
 * TR-ESOR 1.2.
 */
public class ArchiveRetrievalResponse extends TresorResponse {

    /* Fields */
    private RetrievalResult[] responses;

    /* Methods */
    public ArchiveRetrievalResponse(
            boolean isVersion12,
            String requestId,
            String profile,
            int majorResultCode,
            Integer minorResultCode,
            String responseMessage,
            RetrievalResult[] responses0) {
        super(isVersion12, requestId, profile, majorResultCode, minorResultCode, responseMessage);
        responses = responses0;
    }

    @Override
    public XmlElement toXml() {
        XmlElement xml = new XmlElement("tresor", "ArchiveRetrievalResponse");
        // The common elements are written before any result data.
        super.writeCommonElements(xml, null); // no optional outputs required
        // build the rest of the XML response
        if (null != responses) {
            if (isVersion12()) {
                // In the 1.2 form only one result may be embedded. More than one fails here during
                // serialization, not in the constructor.
                if (responses.length > 1) {
                    // only a single response is allowed
                    throw new IllegalStateException(
                            "TR-ESOR 1.2.1 ArchiveRetrievalResponse has " + responses.length + " single responses.");
                } else if (responses.length == 1) {
                    // embed single response data
                    XmlElement content = responses[0].getContent();
                    // A single result with null content leaves the response without data.
                    if (null != content) {
                        xml.addChild(content);
                    }
                } // no else: if there are no responses, then we simply do not add data to the response.
            } else {
                // add a ResponseDataSequence for multiple responses
                XmlElement responseDataSequence = new XmlElement("tresor", "ResponseDataSequence");
                // In the other form every result gets its own ResponseData inside
                // ResponseDataSequence, each with its own result codes.
                xml.addChild(responseDataSequence);
                for (RetrievalResult response : responses) {
                    XmlElement responseData = new XmlElement("tresor", "ResponseData");
                    responseDataSequence.addChild(responseData);
                    addResult(responseData, response.getResultMajor(), response.getResultMinor(), response.getResultMessage());
                    // A non-null AOID marks success and is sent as text. Otherwise the result's
                    // content is added as the error description.
                    if (null != response.getAoid()) {
                        // SUCCESS. send archived data
                        XmlElement aoid = new XmlElement("tresor", "AOID");
                        responseData.addChild(aoid);
                        aoid.addText(new XmlText(response.getAoid()));
                    } else {
                        // NOT SUCCESS. add ERROR description
                        responseData.addChild(response.getContent());
                    }
                }
            }
        } // No else: If there is no response, the response shall carry no AOID and no ERROR node.
        // When responses is null, only the common elements are present.
        return xml;
    }

}
