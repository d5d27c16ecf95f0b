package seltato;

/**
 * Signature format types of a stored signature (signatureFormatId), as the sign units number
 * them: 0 the default CMS signature, 3 a PDF (PAdES) signature, 4 an XML (XAdES) signature.
 */
public final class SignatureTypes
{
    /**
     * Integer objects: compare them with equals, since == on Integer compares references.
     */
    public static final Integer DEFAULT = Integer.valueOf(0);

    public static final Integer PDF = Integer.valueOf(3);

    public static final Integer XML = Integer.valueOf(4);

    private SignatureTypes()
    {
    }
}
