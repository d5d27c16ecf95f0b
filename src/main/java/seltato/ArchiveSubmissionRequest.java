/*
 * Validates an archive submission in its constructor and keeps the single XAIP it carries as an
 * XaipContainer, throwing RequestException with codes 1 and 5 when a rule fails. Optional inputs
 * are checked first: a client-chosen AOID and ReturnVerificationReport are refused,
 * ImportEvidenceData sets a flag that is later handed to the container, and one ImportEvidence
 * block yields deduplicated evidence records and credential IDs. Then ArchiveData is refused and
 * exactly one XAIP is required. buildResponse turns the request's identity into a response with no
 * AOID and no signature count.
 */
package seltato;

import java.util.HashSet;

public class ArchiveSubmissionRequest extends ArchiSafeRequest {

    /* Fields */
    private XaipContainer xaipContainer;
    private boolean importEvidenceData;
    private String[] credentialIds;
    private BinaryData[] evidenceRecords;

    /* Methods */
    public ArchiveSubmissionRequest(boolean isVersion12, XmlElement tresorXmlElement) throws RequestException {
        super(isVersion12, tresorXmlElement, true);
        // Check for optional inputs
        XmlElement optionalInputs = getOptionalInputs();
        if (null != optionalInputs) {
            XmlElement[] aoids = optionalInputs.getChildElements("AOID");
            // A null lookup counts as zero, the convention used for every optional element in this
            // constructor.
            int numAoid = null == aoids ? 0 : aoids.length;
            if (numAoid > 0) {
                // Any AOID option fails: more than one gives a count error, and exactly one gives
                // an unsupported-option error quoting the requested value, so only zero AOIDs lets
                // parsing continue.
                if (numAoid != 1) {
                    throw new RequestException(
                            1,
                            5,
                            "ArchiveSubmissionRequest contains optional " +
                                    numAoid +
                                    " AOID nodes. It must contain 0 or 1.");
                } else {
                    String aoid = aoids[0].getText();
                    throw new RequestException(
                            1,
                            5,
                            "This ArchiveSubmissionRequest determines that the AOID shall be '" +
                                    aoid +
                                    "'. Please contact WelroRen if you need support for this option.");
                }
            }
            XmlElement[] returnVerificationReport = optionalInputs.getChildElements("ReturnVerificationReport");
            // Presence alone leads to rejection; the number of ReturnVerificationReport elements
            // is not reported.
            if ((null == returnVerificationReport ? 0 : returnVerificationReport.length) > 0) {
                throw new RequestException(
                        1,
                        5,
                        "This ArchiveSubmissionRequest contains the optional element ReturnVerificationReport. Please contact WelroRen if you need support for this option.");
            }
            XmlElement[] importEvidenceData1 = optionalInputs.getChildElements("ImportEvidenceData");
            if ((null == importEvidenceData1 ? 0 : importEvidenceData1.length) > 0) {
                // Only the presence of ImportEvidenceData matters, and the flag must be set here
                // because it is handed to the XaipContainer constructor at the end of this
                // constructor.
                importEvidenceData = true;
                Logger.logInfo(
                        "If this ArchiveSubmissionRequest contains evidence records they will be removed from the XAIP container " +
                        "and then be imported into SecPKI's hash tree archive since this ArchiveSubmissionRequest contains the " +
                        "OptionalInputs flag ImportEvidenceData.");
            }
            XmlElement[] importEvidence = optionalInputs.getChildElements(
                    "ImportEvidence");
            // At most one ImportEvidence block is allowed; with none, evidenceRecords and
            // credentialIds stay null.
            int numImportEvidence = null == importEvidence ? 0 : importEvidence.length;
            if (numImportEvidence > 0) {
                if (numImportEvidence != 1) {
                    throw new RequestException(
                            1,
                            5,
                            "ArchiveSubmissionRequest contains optional " +
                                    numImportEvidence +
                                    " ImportEvidence nodes. It must contain 0 or 1.");
                } else {
                    // if the number is 1:
                    XmlElement importEvidenceXmlElement = importEvidence[0];
                    // get all included Evidence Record templates
                    XmlElement[] eRs = importEvidenceXmlElement.getChildElements(
                            "evidenceRecord");
                    if ((null == eRs ? 0 : eRs.length) > 0) {
                        // Collecting into a HashSet drops duplicates as BinaryData equality
                        // defines them, and the array then follows the set's iteration order, not
                        // the document order.
                        HashSet<BinaryData> eRsSet = new HashSet<BinaryData>();
                        for (XmlElement er : eRs) {
                            byte[] binary = XaipContainer.readBinaryContent(
                                    er, "Optional ImportEvidence in ArchiveSubmissionRequest");
                            eRsSet.add(new BinaryData(binary));
                        }
                        evidenceRecords = eRsSet.toArray(new BinaryData[0]);
                    }
                    // get all embedded credentials
                    XmlElement[] credentialIds1 = importEvidenceXmlElement.getChildElements(
                            "CredentialID");
                    if ((null == credentialIds1 ? 0 : credentialIds1.length) > 0) {
                        // Duplicate CredentialID texts collapse: for example c1, c1, c2 yields a
                        // two-element array in unspecified order.
                        HashSet<String> credSet = new HashSet<String>();
                        for (XmlElement crED : credentialIds1) {
                            credSet.add(crED.getText());
                        }
                        credentialIds = credSet.toArray(new String[0]);
                    }
                }
            }
        }
        // 1. Get ArchiveData from ArchiveSubmissionRequest
        if (null != tresorXmlElement.getChildElements("ArchiveData")) {
            // we do not support ArchiveData elements
            throw new RequestException(
                    1,
                    5,
                    "ArchiveSubmissionRequest contains ArchiveData. Only XAIP is supported.");
        }
        // Check XAIP inputs
        XmlElement[] xaips = tresorXmlElement.getChildElements("XAIP");
        // Exactly one XAIP is required; a missing XAIP gives the message with 0 nodes, two XAIPs
        // give it with 2.
        int numXaip = null == xaips ? 0 : xaips.length;
        if (numXaip != 1) {
            throw new RequestException(
                    1,
                    5,
                    "ArchiveSubmissionRequest contains " +
                            numXaip +
                            " XAIP nodes. It must contain exactly 1.");
        }
        XmlElement xaip = xaips[0];
        // The container is built only after all optional inputs were read, so importEvidenceData
        // already holds its final value.
        xaipContainer = new XaipContainer(
                isVersion12,
                xaip,
                "ArchiveSubmissionRequest",
                importEvidenceData);
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveSubmissionRequest";
    }

    @Override
    public TresorResponse buildResponse(String verificationStatusExplanation, int majorResultCode0) {
        // Both AOID and validated signature count are null, so ArchiveSubmissionResponse.toXml
        // adds no AOID element and builds no OptionalOutputs.
        return new ArchiveSubmissionResponse(
                isSecure(),
                getRequestId(),
                getProfile(),
                1,
                majorResultCode0,
                verificationStatusExplanation,
                null, // no AOID
                null // no ValidatedSignatureCount
        );
    }

}
