/*
 * Tests the hex and Base64 codecs and LZW decoding with a PNG predictor through a PDF stream
 * dictionary. DATA covers the byte values where sign handling matters: 0x00, 0x7F, 0x80 and 0xFF.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CodecTest {

    private static final byte[] DATA = { 0x00, 0x01, 0x7F, (byte) 0x80, (byte) 0xAB, (byte) 0xFF };

    @Test
    void hexRoundTripAndMalformedInputRefused() {
        // Encoding gives upper case, and decoding accepts mixed case, as the second call shows.
        assertEquals("00017F80ABFF", HexUtil.toHex(DATA));
        assertArrayEquals(DATA, HexUtil.fromHex("00017f80abFF"));
        // Little endian (the first GUID groups): bytes reversed both ways.
        assertEquals("04030201", HexUtil.toHex(new byte[] { 1, 2, 3, 4 }, 0, 4, false));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, HexUtil.fromHex("04030201", false));

        // An odd number of digits, a non-hex digit and an embedded space are each refused.
        assertThrows(IllegalArgumentException.class, () -> HexUtil.fromHex("ABC"));
        assertThrows(IllegalArgumentException.class, () -> HexUtil.decode("0G"));
        assertThrows(IllegalArgumentException.class, () -> HexUtil.fromHex("1 23"));
    }

    @Test
    void base64RoundTripAndMalformedInputRefused() {
        assertEquals("AAF/gKv/", Base64Codec.encode(DATA));
        assertArrayEquals(DATA, Base64Codec.decode("AAF/gKv/"));
        // Line breaks inside the text are skipped. The URL-safe form differs only in having _
        // where the standard form has /.
        assertArrayEquals(DATA, Base64Codec.decode("AAF/\r\ngKv/"));
        assertEquals("AAF_gKv_", Base64Codec.encodeUrlSafe(DATA));
        assertArrayEquals(DATA, Base64Codec.decodeBase64Url("AAF_gKv_"));
        // Unpadded input decodes, YQ giving one byte, while a single character or a character
        // outside the alphabet is refused.
        assertArrayEquals(new byte[] { 'a' }, Base64Codec.decode("YQ"));

        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("AA*A"));
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("A"));
    }

    @Test
    void lzwStreamWithPngPredictorDecodesItsRows() throws Exception {
        // Clear, the bytes 00 01 02 03 02 01 01 01 as 9-bit codes, end: two rows of three columns,
        // the first unfiltered, the second filtered Up.
        byte[] lzw = { (byte) 0x80, 0x00, 0x00, 0x20, 0x20, 0x18, 0x08, 0x02, 0x01, 0x00, (byte) 0xC0, 0x40 };
        // Predictor 12 makes each row the 3 column bytes plus a leading filter byte, so the eight
        // decoded bytes are two rows. Row one, with filter 0, gives 1, 2, 3. Row two, with filter
        // 2 (Up), adds each byte to the one above: 1+1, 1+2, 1+3 gives 2, 3, 4.
        PdfDictionary stream = new PdfDictionary(null).put("Filter", "LZWDecode")
                .put("DecodeParms", new PdfDictionary(null).put("Predictor", 12).put("Columns", 3));
        stream.setRawData(lzw);

        assertArrayEquals(new byte[] { 1, 2, 3, 2, 3, 4 }, stream.getBytes());
    }
}
