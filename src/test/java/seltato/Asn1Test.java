/*
 * Checks that an ASN.1 sequence written as DER has the exact expected bytes and parses back to
 * equal values, and that object identifiers convert between named byte constants, dotted strings
 * and short names.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class Asn1Test {

    @Test
    void sequenceWrittenAsDerIsReadBackToEqualValues() throws Exception {
        // The millisecond part is zero, so the time survives an encoding that keeps only whole
        // seconds and compares equal after parsing.
        Date time = new Date(1_765_554_607_000L);
        Asn1Sequence sequence = new Asn1Sequence(true);
        sequence.addElement(Asn1ObjectId.of(Asn1ObjectId.SHA256));
        sequence.addElement(new AsnUtf8String("Grüße"));
        sequence.addElement(new Asn1TaggedObject(new AsnUtf8String("inner"), 0, false));
        sequence.addElement(new Asn1Time(time, false));

        byte[] der = sequence.getEncoded();

        // Outer tag 30 with 0x2C = 44 content bytes: 11 for the OID, 9 for the UTF8String (tag 0C,
        // 7 bytes because ü and ß take two each), 9 for the context tag A0 wrapping the inner
        // string, 15 for the UTCTime (tag 17).
        assertEquals("302C" + "0609608648016503040201" + "0C074772C3BCC39F65" + "A0070C05696E6E6572"
            + "170D3235313231323135353030375A", HexUtil.toHex(der));

        Asn1Sequence read = (Asn1Sequence) Asn1Parser.parse(der);
        assertEquals(4, read.size());
        assertEquals("2.16.840.1.101.3.4.2.1", ((Asn1ObjectId) read.getElement(0)).getIdentifier());
        assertEquals("Grüße", read.getElement(1).toString());
        Asn1TaggedObject tagged = (Asn1TaggedObject) read.getElement(2);
        assertEquals(0, tagged.getTagNumber());
        assertEquals(Asn1Parser.CLASS_CONTEXT, tagged.getTagClass());
        assertEquals("inner", tagged.getObject().toString());
        assertEquals(time, ((Asn1Time) read.getElement(3)).getDate());
        // Re-encoding the parsed tree gives byte for byte the original, so nothing is lost in
        // parsing.
        assertArrayEquals(der, read.getEncoded());

        // Without its last byte the buffer is shorter than the outer length announces, and parsing
        // fails.
        assertThrows(ParseException.class, () -> Asn1Parser.parse(Arrays.copyOf(der, der.length - 1)));
    }

    @Test
    void namedIdentifiersGiveTheirStandardDottedForm() {
        assertEquals("2.5.29.15", Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE).getIdentifier());
        assertEquals("1.2.840.113549.1.1.11", Asn1ObjectId.of(Asn1ObjectId.SHA256_WITH_RSA).getIdentifier());
        assertEquals("1.2.840.10045.4.3.2", Asn1ObjectId.of(Asn1ObjectId.ECDSA_WITH_SHA256).getIdentifier());
        assertEquals("2A864886F70D01010B", HexUtil.toHex(Asn1ObjectId.SHA256_WITH_RSA));
        assertEquals("CN", Asn1ObjectId.of(Asn1ObjectId.COMMON_NAME).getShortName());
        assertSame(Asn1ObjectId.of(Asn1ObjectId.SHA256), Asn1ObjectId.fromString("2.16.840.1.101.3.4.2.1"));

        // an arc beyond 64 bits, and first arcs that no identifier can have
        String uuid = "2.25.329800735698586629295641978511506172918";
        // The UUID arc is far larger than a long holds; it must survive the trip to encoded bytes
        // and back.
        assertEquals(uuid, new Asn1ObjectId(new Asn1ObjectId(uuid).getOidValue()).getIdentifier());
        // Under first arc 1 the second arc must be 0 to 39, so 1.40 cannot be encoded.
        assertThrows(IllegalArgumentException.class, () -> new Asn1ObjectId("1.40.1"));
    }
}
