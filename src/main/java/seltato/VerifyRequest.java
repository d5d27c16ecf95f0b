/*
 * Parses and validates a VerifyRequest element in its constructor, accepting a single layout and
 * throwing RequestException with codes 1 and 5 at the first deviation. It walks OptionalInputs
 * down to one SignaturePolicyIdentifier that must equal the verify-xaip policy URL. It then checks
 * InputDocuments for at most one Document whose InlineXML holds one XAIP of namespace version 1.1
 * or 1.2. That XAIP is wrapped in an XaipContainer, the only state this class keeps, while
 * Base64XML, TransformedData, DocumentHash and Other content is refused. The constructor ends by
 * requiring that the container was built.
 */
package seltato;

public class VerifyRequest extends ArchiSafeRequest {

    /* Fields */
    private XaipContainer xaipContainer;

    /* Methods */
    public VerifyRequest(XmlElement verifyReqElement) throws RequestException {
        // Passes false as the version flag for the request itself; the XAIP version used later is
        // read from the XAIP's own namespace instead.
        super(false, verifyReqElement, true);
        // Only this policy URL is accepted, matched with String.equals so the text must equal it
        // exactly, case included; VerifyResponse echoes the same URL back.
        final String verifyXaipSignaturePolicy = "http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip";
        // Appended to each error about the OptionalInputs chain, so the client learns the one
        // accepted policy layout whichever step fails.
        final String verifyXaipSupportMessage = "This implementation of the VerifyRequests only supports XAIP containers. " +
                "Therefore a node OptionalInputs/DefaultPolicy/SignaturePolicyIdentifier with the value " +
                verifyXaipSignaturePolicy +
                " is required.";

        // Get all nodes of the VerifyRequest
        // 1. Check optional inputs
        XmlElement optionalInputsElement = getOptionalInputs();
        // OptionalInputs is mandatory here because the policy identifier it carries decides
        // whether the request is supported at all.
        if (optionalInputsElement == null) {
            throw new RequestException(
                    1,
                    5,
                    "Missing OptionalInputs in VerifyRequest." + verifyXaipSupportMessage);
        }
        XmlElement[] verifyUnderSignaturePoliciesXmlElements = optionalInputsElement.getChildElements(
                "VerifyUnderSignaturePolicy");
        // A null lookup counts as zero, so both a missing and a repeated
        // VerifyUnderSignaturePolicy fail this exact-one check; the same pattern guards
        // DefaultPolicy and SignaturePolicyIdentifier below.
        if ((null == verifyUnderSignaturePoliciesXmlElements ? 0 : verifyUnderSignaturePoliciesXmlElements.length) != 1) {
            throw new RequestException(
                    1,
                    5,
                    "Missing VerifyUnderSignaturePolicy in VerifyRequest." + verifyXaipSupportMessage);
        }
        // Index zero is safe because the check above proved the array holds exactly one element.
        XmlElement verifyUnderSignaturePoliciesXmlElement = verifyUnderSignaturePoliciesXmlElements[0];
        XmlElement[] availablePolicies = verifyUnderSignaturePoliciesXmlElement.getChildElements("DefaultPolicy");
        if ((null == availablePolicies ? 0 : availablePolicies.length) != 1) {
            throw new RequestException(
                    1,
                    5,
                    "Missing DefaultPolicy in VerifyRequest." + verifyXaipSupportMessage);
        }
        XmlElement policy = availablePolicies[0];
        XmlElement[] policyIds = policy.getChildElements("SignaturePolicyIdentifier");
        if ((null == policyIds ? 0 : policyIds.length) != 1) {
            throw new RequestException(
                    1,
                    5,
                    "Missing SignaturePolicyIdentifier in VerifyRequest." + verifyXaipSupportMessage);
        }
        XmlElement policyId = policyIds[0];
        // Any other identifier text ends parsing here; a null text also fails, because equals
        // returns false for null.
        if (!verifyXaipSignaturePolicy.equals(policyId.getText())) {
            throw new RequestException(
                    1,
                    5,
                    "Unsupported signature policy URL in SignaturePolicyIdentifier in VerifyRequest." + verifyXaipSupportMessage);
        }
        // all OptionalInputs already handled
        // 2. Check InputDocuments - find Document
        XmlElement[] inputDocumentsNodes = verifyReqElement.getChildElements("InputDocuments");
        // InputDocuments is optional at this step, but when it is missing no container is set and
        // the final check rejects the request anyway.
        int numInputDocNodes = null == inputDocumentsNodes ? 0 : inputDocumentsNodes.length;
        if (numInputDocNodes > 1) {
            throw new RequestException(
                    1,
                    5,
                    "VerifyRequest contains " +
                            numInputDocNodes +
                            " InputDocuments nodes. It may contain at most 1.");
        }
        if (numInputDocNodes > 0) {
            XmlElement inputDocuments = inputDocumentsNodes[0];
            XmlElement[] documentNodes = inputDocuments.getChildElements("Document");

            // Document is optional inside InputDocuments as well; with none, only the
            // TransformedData, DocumentHash and Other checks below run.
            int numDocNodes = null == documentNodes ? 0 : documentNodes.length;
            if (numDocNodes > 1) {
                throw new RequestException(
                        1,
                        5,
                        "VerifyRequest contains " +
                                numDocNodes +
                                " InputDocuments.Document nodes. It may contain at most 1.");
            }
            if (numDocNodes > 0) {
                // only one Document allowed in the VerifyRequest but there may be one InputDocuments node and one Document node
                XmlElement document = documentNodes[0];
                document.getAttribute("ID");
                // Records which content form was found, so the Base64XML check can tell whether a
                // second form is being added; it stays null when no InlineXML is present.
                String kind = null; // InlineXML or Base64XML
                XmlElement[] inlineXmls = document.getChildElements("InlineXML");
                int numInlineXml = null == inlineXmls ? 0 : inlineXmls.length;
                if (numInlineXml > 1) {
                    throw new RequestException(
                            1,
                            5,
                            "VerifyRequest contains " +
                                    numInlineXml +
                                    " InputDocuments.Document.InlineXML nodes. It may contain at most 1.");
                }
                if (numInlineXml > 0) {
                    kind = "InlineXML";
                    XmlElement inlineXML = inlineXmls[0];
                    XmlElement[] xmlData = inlineXML.getChildElements(null);
                    // InlineXML must wrap exactly one child element; for example two sibling XAIPs
                    // give the error with 2 child element nodes.
                    if (xmlData == null || xmlData.length < 1) {
                        // error: no child node
                        throw new RequestException(
                                1,
                                5,
                                "VerifyRequest contains an empty InputDocuments.Document.InlineXML node.");
                    } else if (xmlData.length > 1) {
                        // error: more than 1 child nodes
                        throw new RequestException(
                                1,
                                5,
                                "VerifyRequest contains an InputDocuments.Document.InlineXML node with " +
                                        xmlData.length +
                                        " child element nodes.");
                    }
                    // 3. Get all possible XML based content
                    { // Simple Inline XML
                        // Together with the single-child rule above, the one child of InlineXML
                        // has to be the XAIP itself.
                        XmlElement[] xaips = inlineXML.getChildElements("XAIP");
                        int numXaip = null == xaips ? 0 : xaips.length;
                        if (numXaip != 1) {
                            throw new RequestException(
                                    1,
                                    5,
                                    "VerifyRequest is missing a InputDocuments.Document.InlineXML.XAIP node.");
                        }
                        XmlElement xaipElement = xaips[0];
                        // The version is taken from the namespace URI bound to the XAIP's prefix,
                        // not from the request, and only the two URIs tested below are accepted.
                        String namespaceUri = xaipElement.getNamespaceUri(xaipElement.getPrefix());
                        boolean isVersion12_1 = "http://www.bsi.bund.de/tr-esor/xaip/1.2".equals(namespaceUri);
                        // Evaluated only when the 1.2 test failed, so at most one of the two flags
                        // is true; isVersion11 serves only the acceptance test.
                        boolean isVersion11 = !isVersion12_1 && "http://bsi.bund.de/tr-esor/xaip/1.1".equals(namespaceUri);
                        if (!(isVersion12_1 || isVersion11)) {
                            throw new RequestException(
                                    1,
                                    5,
                                    "A received XAIP container found in an eCard VerifyRequest is neither version 1.1 nor 1.2. It has the unsupported name space URI: " +
                                            namespaceUri);
                        }
                        // The last argument is false here, whereas ArchiveSubmissionRequest passes
                        // its ImportEvidenceData flag in that position.
                        xaipContainer = new XaipContainer(
                                isVersion12_1,
                                xaipElement,
                                "VerifyRequest",
                                false
                        );
                    }
                    // End Simple Inline XML
                }
                XmlElement[] base64Xmls = document.getChildElements("Base64XML");
                // The limit is zero after an InlineXML and one otherwise, so this step chooses the
                // message; for example one Base64XML without InlineXML passes here, since 1 is not
                // above 1, and is rejected by the next check.
                if ((null == base64Xmls ? 0 : base64Xmls.length) > (kind == null ? 1 : 0)) {
                    throw new RequestException(
                            1,
                            5,
                            "VerifyRequest contains " +
                                    (null == base64Xmls ? 0 : base64Xmls.length) +
                                    " InputDocuments.Document.Base64XML nodes. " +
                                    (kind == null
                                            ? "It may contain at most one."
                                            : "It must not contain any, since it contains a " + kind + " already."));
                }
                // Any Base64XML left after the check above is refused outright.
                if ((null == base64Xmls ? 0 : base64Xmls.length) > 0) {
                    // not supported for now
                    throw new RequestException(
                            1,
                            5,
                            "VerifyRequest contains " +
                                    (base64Xmls == null ? 0 : base64Xmls.length) +
                                    " InputDocuments.Document.Base64XML nodes. They are not supported.");
                }
                // Only counts above one raise an error here; Base64Data and AttachmentReference
                // below use the same threshold.
                XmlElement[] escapedXmls = document.getChildElements("EscapedXML");
                if ((null == escapedXmls ? 0 : escapedXmls.length) > 1) {
                    // not supported for now
                    throw new RequestException(
                            1,
                            5,
                            "VerifyRequest contains " +
                                    (null == escapedXmls ? 0 : escapedXmls.length) +
                                    " InputDocuments.Document.EscapedXML nodes. They are not supported.");
                }
                XmlElement[] base64Data = document.getChildElements("Base64Data");
                if ((null == base64Data ? 0 : base64Data.length) > 1) {
                    // not supported for now
                    throw new RequestException(
                            1,
                            5,
                            "VerifyRequest contains " +
                                    (null == base64Data ? 0 : base64Data.length) +
                                    " InputDocuments.Document.Base64Data nodes. They are not supported.");
                }
                XmlElement[] atrefs = document.getChildElements(
                        "AttachmentReference");
                if ((null == atrefs ? 0 : atrefs.length) > 1) {
                    // not supported for now
                    throw new RequestException(
                            1,
                            5,
                            "VerifyRequest contains " +
                                    (null == atrefs ? 0 : atrefs.length) +
                                    " InputDocuments.Document.AttachmentReference nodes. They are not supported.");
                }
            }
            // These InputDocuments children are checked whether or not a Document was present, and
            // any occurrence of TransformedData, DocumentHash or Other ends the request.
            XmlElement[] transformedDatas = inputDocuments.getChildElements("TransformedData");
            if ((null == transformedDatas ? 0 : transformedDatas.length) > 0) {
                // not supported for now
                throw new RequestException(
                        1,
                        5,
                        "VerifyRequest contains " +
                                (null == transformedDatas ? 0 : transformedDatas.length) +
                                " InputDocuments.TransformedData nodes. They are not supported.");
            }
            XmlElement[] documentHashes = inputDocuments.getChildElements("DocumentHash");
            if ((null == documentHashes ? 0 : documentHashes.length) > 0) {
                // not supported for now
                throw new RequestException(
                        1,
                        5,
                        "VerifyRequest contains " +
                                (null == documentHashes ? 0 : documentHashes.length) +
                                " InputDocuments.DocumentHash nodes. They are not supported.");
            }
            XmlElement[] other = inputDocuments.getChildElements("Other");
            if ((null == other ? 0 : other.length) > 0) {
                // not supported for now
                throw new RequestException(
                        1,
                        5,
                        "VerifyRequest contains " +
                                (null == other ? 0 : other.length) +
                                " InputDocuments.Other nodes. They are not supported.");
            }
        }

        XmlElement[] signatureObjects = verifyReqElement.getChildElements("SignatureObject");
        int numSignatureObjects = null == signatureObjects ? 0 : signatureObjects.length;
        // SignatureObject is looked up on the request element itself, and only a count above one
        // is rejected here.
        if (numSignatureObjects > 1) {
            throw new RequestException(
                    1,
                    5,
                    "VerifyRequest contains " +
                            numSignatureObjects +
                            " SignatureObject nodes. It must not contain any. " +
                            "Signatures are only expected in an XAIP node in an InputDocuments.Document.InlineXML node.");
        }
        // The container is only built inside the InlineXML branch, so it is still null here
        // whenever InputDocuments, Document or InlineXML was absent; this makes the inline XAIP
        // mandatory.
        if (xaipContainer == null) {
            throw new RequestException(
                    1,
                    5,
                    "VerifyRequest is missing a InputDocuments.Document.InlineXML.XAIP node which is the only supported option of the VerifyRequest..");
        }


    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processECardVerifyRequest";
    }

    /**
     * Builds a reply from the given explanation and code with no XAIP container and no validated
     * signature count, so VerifyResponse.toXml adds only the common elements and the policy echo.
     */
    @Override
    public TresorResponse buildResponse(String verificationStatusExplanation, int majorResultCode0) {
        return new VerifyResponse(
                getRequestId(),
                getProfile(),
                1,
                majorResultCode0,
                verificationStatusExplanation,
                null, // no XAIP container
                null // no ValidatedSignatureCount
        );
    }

}
