package seltato;

/**
 * Formats of signatures made for a document.
 */
public final class SignatureFormat
{
    /**
     * How an enveloped XML signature excludes signatures from the signed content, or the format
     * of a signed PDF or XML document.
     */
    public enum SignatureFormatType
    {
        /** The enveloped-signature transform: only the signature itself is excluded. */
        ENVELOPED_SIG,

        /** An XPath filter that excludes all signatures of the document, so more signatures can be added later. */
        XPATH_EXCLUDE_ALL_SIGS,

        /** A signature embedded in a PDF document. */
        PDF,

        /** An XML signature (XML-DSig) document. */
        XML_DSIG
    }

    /**
     * The class only holds the nested enum, and the private constructor keeps it from being
     * instantiated.
     */
    private SignatureFormat()
    {
    }
}
