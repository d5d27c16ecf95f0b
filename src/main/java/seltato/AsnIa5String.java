package seltato;

/**
 * A class representing an IA5String ASN.1 object (universal tag 22), as used for e-mail addresses,
 * DNS names and URIs.
 */
public class AsnIa5String extends AsnCharacterString {

    /**
     * Construct an IA5String from its content bytes and universal tag number (22)
     */
    public AsnIa5String(byte[] bytes, byte tag) {
        // The tag is passed on as given; 22 is not enforced here.
        super(bytes, tag);
    }
}
