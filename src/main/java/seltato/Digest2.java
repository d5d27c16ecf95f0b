package seltato;

/**
 * MD5 (RFC 1321) as the PDF standard security handler uses it for its keys. The signature
 * algorithm lists also map md4WithRSAEncryption here: the JDK has no MD4, so such signatures do
 * not verify.
 */
public class Digest2 extends Digest {

    public Digest2() {
        // Has no ECDSA OID, so getEcSignatureAlgorithm throws for this hash; the endOf limit makes
        // checkSuitability refuse later check times.
        super("MD5", "1.2.840.113549.2.5", "1.2.840.113549.1.1.4", null,
                "http://www.w3.org/2001/04/xmldsig-more#md5", endOf(2004, 12, 31));
    }
}
