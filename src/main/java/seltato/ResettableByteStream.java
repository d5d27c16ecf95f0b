/*
 * Lets a closed stream drop its byte array. After close, count and pos are zero, so reads report
 * end of stream.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Releases the wrapped byte array when closed.
 */
public class ResettableByteStream extends ByteArrayInputStream {
    public ResettableByteStream(byte[] certBytes) {
        super(certBytes);
    }
    
    @Override
    public void close() throws IOException {
        super.close();
        super.buf  = null;
        super.count = 0;
        super.pos  = 0;
        super.mark = 0;
    }
    
}
