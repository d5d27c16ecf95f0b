package seltato;

/**
 * MD2 (RFC 1319): the algorithm lists map md2WithRSAEncryption to this class.
 */
public class Md2Digest extends Digest {

    public Md2Digest() {
        // The fourth and fifth arguments are null here. The fifth is the one that carries an XML
        // signature URI for MD5.
        super("MD2", "1.2.840.113549.2.2", "1.2.840.113549.1.1.2", null,
                null, endOf(2004, 12, 31));
    }
}
