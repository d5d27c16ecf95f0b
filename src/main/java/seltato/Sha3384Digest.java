package seltato;

/**
 * SHA3-384 (FIPS 202): the algorithm lists map id-rsassa-pkcs1-v1_5-with-sha3-384 and ecdsa-with-SHA3-384 to this class.
 */
public class Sha3384Digest extends Digest {

    public Sha3384Digest() {
        // Hash OID, RSA PKCS#1 v1.5 and ECDSA signature OIDs, XML Signature URI, then null.
        super("SHA3-384", "2.16.840.1.101.3.4.2.9", "2.16.840.1.101.3.4.3.15", "2.16.840.1.101.3.4.3.11",
                "http://www.w3.org/2007/05/xmldsig-more#sha3-384", null);
    }
}
