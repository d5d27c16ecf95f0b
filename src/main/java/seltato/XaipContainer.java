package seltato;

/**
 * An XAIP container, the XML archive information package of TR-ESOR in version 1.1 or 1.2, as an
 * archive submission request or an eCard verify request carries it. Its evidence records are
 * marked for the import into the hash tree archive when the request asks for it.
 */
public class XaipContainer {

    private final boolean version12;

    private final XmlElement xaip;

    private final boolean importEvidenceData;

    /**
     * @param version12 whether the container is of version 1.2, else 1.1
     * @param xaip the XAIP element
     * @param requestName the request that carries the container, for messages
     * @param importEvidenceData whether the evidence records of the container are imported into
     *            the hash tree archive
     * @throws RequestException when the element is no XAIP
     */
    public XaipContainer(boolean version12, XmlElement xaip, String requestName, boolean importEvidenceData)
            throws RequestException {
        // Only the local name is checked, not the namespace, so the caller alone decides the
        // version.
        if (xaip == null || !"XAIP".equals(xaip.getLocalName())) {
            throw new RequestException(1, 5, "The " + requestName + " contains no XAIP container.");
        }
        this.version12 = version12;
        this.xaip = xaip;
        this.importEvidenceData = importEvidenceData;
    }

    /**
     * The binary content of an element: its text, Base64 encoded.
     *
     * @param location where the element stands, for messages
     * @throws RequestException when the element has no text or the text is no Base64
     */
    public static byte[] readBinaryContent(XmlElement element, String location) throws RequestException {
        String text = element == null ? null : element.getText();
        // Null, empty and whitespace-only text are all rejected before decoding.
        if (StringUtils.isBlank(text)) {
            throw new RequestException(1, 5, location + " contains an empty " + (element == null ? "element" : element.getLocalName()) + ".");
        }
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped content is accepted.
            return java.util.Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            // The element is not null here, because a null element already failed the blank check.
            throw new RequestException(1, 5, location + " contains " + element.getLocalName() + " that is not Base64 encoded.", e);
        }
    }

    /** The container as an XML element. */
    public XmlElement toXml() {
        // This is the element itself, not a copy. Changes made to it change the container.
        return xaip;
    }
}
