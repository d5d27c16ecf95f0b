package seltato;

/**
 * A PDF string read as raw bytes, such as the keys of an encryption dictionary.
 */
public interface PdfByteString
{
    /**
     * The string as raw bytes, for values such as keys that are not text.
     */
    byte[] getBytes ();
}
