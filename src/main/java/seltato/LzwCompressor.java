/*
 * Compresses a byte array with variable-width LZW codes of 9 to 12 bits and packs them
 * most-significant-bit first. Codes 0 to 255 stand for single bytes, and new strings get codes
 * from 258 upward. Each string is kept as a prefix code plus its final byte, and an open-addressed
 * hash table finds it. When the 12-bit table fills, code 256 is written and the table is rebuilt.
 * All working state lives in fields that compress reinitializes at the start of each call, so
 * concurrent calls on one instance would share it.
 */
package seltato;

import java.io.ByteArrayOutputStream;

public class LzwCompressor extends Codec {

    /**
     * Size of the open-addressed hash table; probes wrap modulo this value.
     */
    private final static int TABLE_SIZE = 9973;
    /**
     * First code handed out to a new string; the 258 codes below it are reserved.
     */
    private final static short INITIAL_CODE = 0x102;

    private final int[] codeLimits;

    /**
     * Code for the next new string, and codeBits is the current output width, from 9 to 12 bits.
     */
    private short nextCode;
    private int codeBits;

    private int maxCode;
    /**
     * hashTable maps a probe slot to a code or -1; prefixTable and charTable give each code's
     * prefix code and last byte, and both hold 4096 entries, enough for every 12-bit code.
     */
    private short[] hashTable;
    private short[] prefixTable;
    private byte[] charTable;

    /**
     * Pending output bits, left-aligned at bit 31; bitCount is how many of them are valid.
     */
    private int bitBuffer;
    private int bitCount;

    public LzwCompressor() {
        codeLimits = new int[]{
                (1 << 9) - 1,
                (1 << 10) - 1,
                (1 << 11) - 1,
                (1 << 12) - 1,
        };
    }

    public byte[] compress(byte[] buffer) {
        ByteArrayOutputStream outStream;

        int inPos;
        short prevCode;
        short currCode;
        byte currByte;
        int index;

        inPos = 0;
        prevCode = -1;

        outStream = new ByteArrayOutputStream();
        this.bitBuffer = 0;
        this.bitCount = 0;

        resetTable(true);
        // At 9 bits this is 511; when nextCode passes it, the code width grows.
        this.maxCode = (1 << this.codeBits) - 1;

        // Code 256 is written first, and is written again before each table reset.
        writeCode(outStream, 256);

        while (inPos < buffer.length) {
            currByte = buffer[inPos++];
            // The first byte, and the first byte after each emitted code, is its own single-byte
            // code and needs no lookup.
            if (prevCode == -1) {
                currCode = (short) (currByte & 0xFF);
            }
            else {
                // probe the hash table with a fixed step until a match or a free slot is found
                index = ((short) (prevCode ^ (short) (currByte << 8)) & 0xFFFF) % TABLE_SIZE;
                while (true) {
                    currCode = this.hashTable[index];
                    // A slot of -1 means the string is new; a match needs both the same prefix
                    // code and the same last byte, since different strings can hash to one slot.
                    if (currCode == -1 ||
                            (this.prefixTable[currCode] == prevCode && this.charTable[currCode] == currByte))
                        break;
                    // For prevCode 65 and byte 66 the start slot is (65 ^ 16896) % 9973 = 6988,
                    // and the next probe is 9027.
                    index = (index + 2039) % TABLE_SIZE;
                }
            }

            // A known string keeps growing, so no code is written until the string plus the next
            // byte is new.
            if (currCode != -1) {
                prevCode = currCode;
                continue;
            }

            // The longest known string is written before the new entry is added, so the reader can
            // build its table in the same order.
            writeCode(outStream, prevCode);

            // The mask keeps the slot non-negative even when the byte is 0x80 or above and its
            // sign bit spreads into the shifted value.
            index = ((short) (prevCode ^ (short) (currByte << 8)) & 0xFFFF) % TABLE_SIZE;
            while (this.hashTable[index] != -1)
                index = (index + 2039) % TABLE_SIZE;
            // The probe stops at the free slot found by the failed lookup, since nothing has been
            // inserted in between.
            this.hashTable[index] = this.nextCode;

            this.charTable[this.nextCode] = currByte;
            this.prefixTable[this.nextCode] = prevCode;
            this.nextCode++;

            // At 9 bits, reaching 512 moves to 10 bits; at 12 bits, passing 4095 writes 256 and
            // resets to 9 bits and code 258.
            if (this.nextCode > this.maxCode) {
                if (this.codeBits == 12) {
                    writeCode(outStream, INITIAL_CODE - 2);
                    resetTable(false);
                }
                else this.codeBits++;
                this.maxCode = (1 << this.codeBits) - 1;
            }

            // The byte that broke the match starts the next string.
            prevCode = (short) (currByte & 0xFF);
        }
        // Flushes the string still being matched when input ends; an empty input writes only the
        // leading 256.
        if (prevCode != -1) writeCode(outStream, prevCode);
        // The final partial byte is padded with zero bits on the right.
        if (this.bitCount > 0) outStream.write(this.bitBuffer >> 24);
        return outStream.toByteArray();
    }

    private void resetTable(boolean initHashOnly) {

        // Only the first call allocates arrays; resets during compression reuse them and just
        // refill the entries.
        if (initHashOnly) this.hashTable = new short[TABLE_SIZE];

        for (int index = 0; index < TABLE_SIZE; index++)
            this.hashTable[index] = -1;

        this.codeBits = 9;
        this.nextCode = INITIAL_CODE;

        if (initHashOnly) {
            this.prefixTable = new short[1 << 12];
            this.charTable = new byte[1 << 12];
        }

        // Entries 0 to 257 get no prefix and their own low byte, so each single-byte code decodes
        // to that byte.
        for (int code = 0; code < this.nextCode; code++) {
            this.prefixTable[code] = -1;
            this.charTable[code] = (byte) code;
        }
    }

    private void writeCode(ByteArrayOutputStream byteStream, int bitCode) {
        // The code sits just below the bits already pending; for 256 at 9 bits with nothing
        // pending, it is shifted left 23 bits to give 0x80000000.
        this.bitBuffer |= bitCode << 32 - this.codeBits - this.bitCount;
        this.bitCount += this.codeBits;
        while (this.bitCount >= 8) {
            // Only the low 8 bits are written, so the sign extension from the arithmetic shift
            // does not matter.
            byteStream.write(this.bitBuffer >> 24);
            this.bitBuffer <<= 8;
            this.bitCount -= 8;
        }
    }

}
