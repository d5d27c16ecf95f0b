/*
 * Holds a Finished message body as given and writes it as handshake type 0x14, then the body's
 * three-byte big-endian length, then the body itself.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

// Helper class for TLS Finished message.
class TlsFinishedMessage extends TlsHandshakeMessage {

    private byte[] body;

    public TlsFinishedMessage(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return this.body;
    }
    
    public void writeTo(OutputStream outStream) throws IOException {

        outStream.write(0x14);

        final int bodyLength = this.body.length;
        outStream.write(bodyLength >> 16 & 255);
        outStream.write(bodyLength >> 8 & 255);
        outStream.write(bodyLength & 255);

        outStream.write(this.body);

    }

}
