/*
 * Acts as a network socket whose reads come from the given in-memory input and whose writes
 * collect in the given output buffer, so socket-based code runs without a connection.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ByteArraySocket extends Socket {

    private final ByteArrayInputStream input;
    private final ByteArrayOutputStream output;

    public ByteArraySocket(ByteArrayInputStream input, ByteArrayOutputStream output) {
        this.input = input;
        this.output = output;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Reports keep-alive as off without querying the unconnected base socket.
     */
    @Override
    public boolean getKeepAlive() {
        return false;
    }
}
