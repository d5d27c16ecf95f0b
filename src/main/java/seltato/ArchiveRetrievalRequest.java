/*
 * Parses a retrieval request in its constructor into AOID entries, each paired with the VersionID
 * elements that follow it up to the next AOID. It then reads whether the optional inputs ask for
 * evidence records to be included. Child elements with other names are skipped. A VersionID before
 * any AOID, or no AOID at all, raises RequestException with codes 1 and 5. buildResponse creates a
 * response that carries no retrieval results.
 */
package seltato;

import java.util.LinkedList;

public class ArchiveRetrievalRequest extends ArchiSafeRequest {

    /* Fields */
    private AoidVersions[] archiveEntries;
    private boolean includeErs;

    /* Methods */
    public ArchiveRetrievalRequest(boolean isVersion12, XmlElement tresorXmlElement) throws RequestException {
        super(isVersion12, tresorXmlElement, true);
        XmlElement[] aoids = tresorXmlElement.getChildElements(null);
        LinkedList<AoidVersions> result = new LinkedList<AoidVersions>();
        // currentAoid holds the entry being built, and its versions are added to result only when
        // the next AOID or the end of the loop is reached; for example AOID a, VersionID 1,
        // VersionID 2, AOID b yields a with [1, 2] and b with null.
        String currentAoid = null;
        LinkedList<String> versionIds = null;
        for (XmlElement aoid : aoids) {
            String id = aoid.getText();
            String elementName = aoid.getLocalName();
            if (elementName.equalsIgnoreCase("AOID")) {
                if (null != currentAoid) {
                    result.add(new AoidVersions(
                            currentAoid,
                            versionIds == null
                                    ? null // all versions
                                    : versionIds.toArray(new String[0])));
                }
                currentAoid = id;
                // Null rather than an empty list marks that no VersionID has been named yet for
                // the new AOID.
                versionIds = null; // reset for next
            } else if (elementName.equalsIgnoreCase("VersionID")) {
                if (null != currentAoid) {
                    if (null == versionIds) {
                        versionIds = new LinkedList<String>();
                    }
                    versionIds.add(id);
                } else {
                    throw new RequestException(
                            1,
                            5,
                            "ArchiveRetrievalRequest contains a VersionID node before a AOID node.");
                }
            }
        }
        // No AOID among the children means there is nothing to retrieve.
        if (null == currentAoid) {
            throw new RequestException(
                    1,
                    5,
                    "ArchiveRetrievalRequest contains no AOID nodes. It must contain at least 1.");
        }
        // The last AOID is still pending after the loop, because entries are only flushed when a
        // later AOID arrives, so it is added here.
        result.add(new AoidVersions(
                currentAoid,
                (versionIds == null) ? null : versionIds.toArray(new String[0])));
        archiveEntries = result.toArray(new AoidVersions[0]);
        // Check for optional inputs
        XmlElement optionalInputs = getOptionalInputs();
        if (null != optionalInputs) {
            XmlElement[] includeErsNodes = optionalInputs.getChildElements(
                    "IncludeERS");
            // Stays false when OptionalInputs is absent; one or more IncludeERS children make it
            // true.
            includeErs = (null == includeErsNodes ? 0 : includeErsNodes.length) > 0;
        }
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveRetrievalRequest";
    }

    @Override
    public TresorResponse buildResponse(String verificationStatusExplanation, int majorResultCode0) {
        return new ArchiveRetrievalResponse(
                isSecure(),
                getRequestId(),
                getProfile(),
                1,
                majorResultCode0,
                verificationStatusExplanation, null); // no data shall be sent to the client
    }

}
