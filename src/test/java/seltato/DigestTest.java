/*
 * Checks SHA-256 of "abc" against its standard value through the class itself, through the factory
 * by name with the input split over two updates, and through the factory by OID, plus the SHA-384
 * length and the refusal of an unknown name.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DigestTest {

    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    private static final String ABC_SHA256 = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";

    @Test
    void sha256OfAbcIsTheStandardValueByClassNameAndOid() throws Exception {
        assertEquals(ABC_SHA256, HexUtil.toHex(new Sha256Digest().digest(ABC)));

        Digest byName = DigestFactory.create("sha-256");
        // One byte then two bytes must hash the same as the three bytes in one call.
        byName.update(ABC, 0, 1);
        byName.update(ABC, 1, 2);
        assertEquals(ABC_SHA256, HexUtil.toHex(byName.digest()));
        // The algorithm is reported as its dotted OID, not as the name it was created with.
        assertEquals("2.16.840.1.101.3.4.2.1", byName.getAlgorithm());

        Digest byOid = DigestFactory.create(Asn1ObjectId.of(Asn1ObjectId.SHA256));
        assertEquals(ABC_SHA256, HexUtil.toHex(byOid.digest(ABC)));
        // 48 bytes is 384 bits.
        assertEquals(48, DigestFactory.create("SHA-384").getDigestLength());

        assertThrows(CertificateException2.class, () -> DigestFactory.create("SHA-999"));
    }
}
