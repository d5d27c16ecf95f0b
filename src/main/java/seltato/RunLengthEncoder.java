package seltato;

/**
 * Run-length format: a negative count byte -(n-1) is followed by one byte repeated n times. A
 * non-negative count c is followed by c+1 literal bytes.
 */
public class RunLengthEncoder extends Codec {

    /**
     * Compresses the given data using Run-Length encoding.
     *
     * @param data The data to be compressed.
     * @return the encoded data, or {@code null} if the data is {@code null}.
     */
    public static byte[] encode(byte[] data) {
        byte[] outBuffer, compressed;
        byte currByte;

        int currPos, outPos, length;
        int lastIx;
        byte currIx;

        // A null input gives null, not an empty array.
        if (data == null) return null;

        // Worst case is all literals with one count byte per 127 data bytes; 254 input bytes give
        // room for 256.
        outBuffer = new byte[data.length + (data.length + 126) / 127];

        for (currPos = 0, outPos = 0, length = data.length; currPos < length; ) {

            // count repeated bytes

            for (currByte = data[currPos], currIx = 1;
                 (currIx < 127) && (currPos < length - 1 && data[currPos] == data[currPos + 1]);
                 currIx++, currPos++)
                ;

            // store a run of repeated bytes

            if (currIx > 1) {
                // Mark a block of repeated values
                outBuffer[outPos++] = (byte) -(currIx - 1);
                // Store repeated value
                outBuffer[outPos++] = currByte;
                // Step past the last byte of the run, which the counting loop left in place.
                currPos++;
            }

            // copy a block of distinct bytes

            for (currIx = 0, lastIx = outPos;
                 currIx < (1 << 7) && (currPos < length - 1 &&
                         data[currPos] != data[currPos + 1] ||
                         currPos < length - 2 && data[currPos] != data[currPos + 2]);
                 currIx++, currPos++)
                outBuffer[++outPos] = data[currPos];

            if (currIx > 0) {
                // The count byte reserved at lastIx holds the number of literals minus one.
                outBuffer[lastIx] = (byte) (currIx - 1);
                outPos++;
            }

            // check if last data byte is reached
            if (currPos == length - 1) {

                // If the literal block still has room, the final byte joins it instead of getting
                // its own count byte.
                if (currIx > 0 && currIx < 1 << 7) {
                    // one more byte can be safely stored
                    outBuffer[lastIx]++;
                    outBuffer[outPos++] = data[currPos++];
                } else {
                    // store single byte
                    outBuffer[outPos++] = 0;
                    outBuffer[outPos++] = data[currPos++];
                }
            }
        }

        // copy compressed data to resulting buffer
        compressed = new byte[outPos];
        System.arraycopy(outBuffer, 0, compressed, 0, compressed.length);

        return compressed;
    }
}
