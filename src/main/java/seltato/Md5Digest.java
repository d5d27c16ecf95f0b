package seltato;

/**
 * MD5 (RFC 1321). Collisions are known; not suitable for anything made after 2004.
 */
public class Md5Digest extends Digest {

    public Md5Digest() {
        // The fifth argument gives MD5 its XML signature identifier; the fourth stays null.
        super("MD5", "1.2.840.113549.2.5", "1.2.840.113549.1.1.4", null,
                "http://www.w3.org/2001/04/xmldsig-more#md5", endOf(2004, 12, 31));
    }
}
