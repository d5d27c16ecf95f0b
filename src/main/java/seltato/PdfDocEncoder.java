/*
 * Encodes characters into PDFDocEncoding by scanning PdfDocCharset.charMap for each character and
 * writing the first matching index as one byte.
 */
package seltato;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class PdfDocEncoder extends CharsetEncoder {

    protected PdfDocEncoder(Charset cs) {
        super(cs, 2, 2);
    }

    @Override
    protected CoderResult encodeLoop(CharBuffer charBuffer, ByteBuffer byteBuffer) {
        while (charBuffer.hasRemaining()) {
            char c = charBuffer.get();
            // characters without a mapping are skipped
            for (int i = 0; i < PdfDocCharset.charMap.length; i++) {
                if (PdfDocCharset.charMap[i] == c) {
                    if (!byteBuffer.hasRemaining()) {
                        // The character was already taken from the input, so the position steps
                        // back one to leave it for the next call once the caller has drained the
                        // output.
                        charBuffer.position(charBuffer.position() - 1);
                        return CoderResult.OVERFLOW;
                    }
                    byteBuffer.put((byte)i);
                    break;
                }
            }
        }
        return CoderResult.UNDERFLOW;
    }
}
