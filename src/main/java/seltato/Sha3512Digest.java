package seltato;

/**
 * SHA3-512 (FIPS 202): the algorithm lists map id-rsassa-pkcs1-v1_5-with-sha3-512 and ecdsa-with-SHA3-512 to this class.
 */
public class Sha3512Digest extends Digest {

    public Sha3512Digest() {
        // Hash OID, RSA PKCS#1 v1.5 and ECDSA signature OIDs, XML Signature URI, then null.
        super("SHA3-512", "2.16.840.1.101.3.4.2.10", "2.16.840.1.101.3.4.3.16", "2.16.840.1.101.3.4.3.12",
                "http://www.w3.org/2007/05/xmldsig-more#sha3-512", null);
    }
}
