/*
 * Configures SHA-224 for the Digest base by name, three object identifiers and an XML signature
 * URI.
 */
package seltato;

/**
 * SHA-224 (FIPS 180-4).
 */
public class Sha224Algorithm extends Digest {

    public Sha224Algorithm() {
        super("SHA-224", "2.16.840.1.101.3.4.2.4", "1.2.840.113549.1.1.14", "1.2.840.10045.4.3.1",
                "http://www.w3.org/2001/04/xmldsig-more#sha224", null);
    }
}
