package seltato;

/**
 * SHA-512 (FIPS 180-4): the algorithm lists map sha512WithRSAEncryption and ecdsa-with-SHA512 to this class.
 */
public class Sha512Digest extends Digest {

    public Sha512Digest() {
        // Hash OID, sha512WithRSAEncryption, ecdsa-with-SHA512, XML Signature URI, then null.
        super("SHA-512", "2.16.840.1.101.3.4.2.3", "1.2.840.113549.1.1.13", "1.2.840.10045.4.3.4",
                "http://www.w3.org/2001/04/xmlenc#sha512", null);
    }
}
