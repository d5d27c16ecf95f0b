package seltato;

/**
 * SHA-384 (FIPS 180-4), the second member of the SHA-256 family in the signature algorithm lists.
 */
public class Sha256Digest2 extends Digest {

    public Sha256Digest2() {
        super("SHA-384", "2.16.840.1.101.3.4.2.2", "1.2.840.113549.1.1.12", "1.2.840.10045.4.3.3",
                "http://www.w3.org/2001/04/xmldsig-more#sha384", null);
    }
}
