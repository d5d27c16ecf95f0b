/*
 * Decodes PDFDocEncoding bytes one for one into characters through PdfDocCharset.charMap,
 * declaring one char per byte both on average and at most.
 */
package seltato;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class PdfDocDecoder extends CharsetDecoder {

    protected PdfDocDecoder(Charset cs) {
        super(cs, 1, 1);
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer byteBuffer, CharBuffer charBuffer) {
        while (byteBuffer.hasRemaining()) {
            // Output space is checked before a byte is read, so on OVERFLOW the pending byte stays
            // in the input for the next call.
            if (!charBuffer.hasRemaining()) {
                return CoderResult.OVERFLOW;
            }
            // Masking turns the signed byte into 0 to 255, so every value indexes the 256-entry
            // table and no input is reported as malformed.
            int b = byteBuffer.get() & 0xFF;
            charBuffer.append(PdfDocCharset.charMap[b]);
        }
        return CoderResult.UNDERFLOW;
    }
}
