package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CodecTest {

    /**
     * Covers both ends of the signed byte range and the 0x7F/0x80 boundary.
     */
    private static final byte[] DATA = { 0x00, 0x01, 0x7F, (byte) 0x80, (byte) 0xAB, (byte) 0xFF };

    @Test
    void hexRoundTripAndMalformedInputRefused() {
        assertEquals("00017F80ABFF", HexUtil.toHex(DATA));
        // Decoding accepts either letter case.
        assertArrayEquals(DATA, HexUtil.fromHex("00017f80abFF"));
        // Little endian (the first GUID groups): bytes reversed both ways.
        assertEquals("04030201", HexUtil.toHex(new byte[] { 1, 2, 3, 4 }, 0, 4, false));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, HexUtil.fromHex("04030201", false));

        // Odd length, a non-hex digit and an embedded space are all refused.
        assertThrows(IllegalArgumentException.class, () -> HexUtil.fromHex("ABC"));
        assertThrows(IllegalArgumentException.class, () -> HexUtil.decode("0G"));
        assertThrows(IllegalArgumentException.class, () -> HexUtil.fromHex("1 23"));
    }

    @Test
    void base64RoundTripAndMalformedInputRefused() {
        // Six bytes encode to eight characters with no padding.
        assertEquals("AAF/gKv/", Base64Codec.encode(DATA));
        assertArrayEquals(DATA, Base64Codec.decode("AAF/gKv/"));
        // Line breaks are skipped when decoding.
        assertArrayEquals(DATA, Base64Codec.decode("AAF/\r\ngKv/"));
        assertEquals("AAF_gKv_", Base64Codec.encodeUrlSafe(DATA));
        assertArrayEquals(DATA, Base64Codec.decodeBase64Url("AAF_gKv_"));
        // Padding may be left out, and "YQ" is one byte.
        assertArrayEquals(new byte[] { 'a' }, Base64Codec.decode("YQ"));

        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("AA*A"));
        // One character carries six bits, too few for a byte.
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("A"));
    }
}
