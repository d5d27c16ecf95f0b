package seltato;

/**
 * Formats of XML signatures made for a document.
 */
public final class SignatureFormat
{
    /**
     * How an enveloped XML signature excludes signatures from the signed content.
     */
    public enum SignatureFormatType
    {
        /** The enveloped-signature transform: only the signature itself is excluded. */
        ENVELOPED_SIG,

        /** An XPath filter that excludes all signatures of the document, so more signatures can be added later. */
        XPATH_EXCLUDE_ALL_SIGS
    }

    private SignatureFormat()
    {
    }
}
