package seltato;

/**
 * The content of a ContentInfo whose type this program does not interpret: its bytes, kept as
 * they are.
 */
public class OpaqueContent extends AsnOctetString {

    public OpaqueContent(byte[] content) {
        // The bytes are passed on uninterpreted. No content type is checked.
        super(content);
    }
}
