/*
 * Sends one RADIUS Access-Request over UDP to the started server's RADIUS port and returns the
 * code of the reply. The password is padded to whole 16-byte blocks and hidden block by block:
 * each block is XORed with MD5(secret + previous hidden block), and the first block uses the
 * random request authenticator. The reply is accepted only if it echoes identifier 42 and its
 * response authenticator equals MD5 over its header, the request authenticator, its attributes and
 * the secret.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/** A RADIUS client (RFC 2865): an Access-Request with User-Name and User-Password, and the code of the answer. */
final class RadiusClient {

    /**
     * The shared secret keys both the hiding of the password and the check of the reply's
     * authenticator.
     */
    static final byte[] SECRET = "radius-secret".getBytes(StandardCharsets.UTF_8);

    /** The code of the answer: 2 Access-Accept, 3 Access-Reject, 11 Access-Challenge. */
    static int request(String user, String password) throws Exception {
        // Sends from the loopback address and waits up to 60 seconds for the reply.
        return request(user, password, "127.0.0.1", 60_000);
    }

    /**
     * The code of the answer to a request sent from the local address, or -1 when none comes
     * within the timeout (milliseconds).
     */
    static int request(String user, String password, String from, int timeout) throws Exception {
        byte[] secret = SECRET;
        byte[] authenticator = new byte[16];
        // A fresh random request authenticator. It keys the first password block and is needed
        // again to check the reply.
        new SecureRandom().nextBytes(authenticator);
        // Zero-pads to the next multiple of 16 of the password's length in chars; for example,
        // "secret" (6 chars) becomes 16 bytes and takes one MD5 block, and a 17-char password
        // takes 32 bytes.
        byte[] plain = Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), (password.length() + 15) / 16 * 16);
        byte[] hidden = new byte[plain.length];
        // Chaining value: the request authenticator for the first block, then the previous hidden
        // block.
        byte[] last = authenticator;
        for (int i = 0; i < plain.length; i += 16) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(secret);
            md5.update(last);
            byte[] b = md5.digest();
            for (int j = 0; j < 16; j++) {
                hidden[i + j] = (byte) (plain[i + j] ^ b[j]);
            }
            // The next block is keyed with this hidden block, not the plain one, so the server can
            // undo the chain block by block.
            last = Arrays.copyOfRange(hidden, i, i + 16);
        }
        ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        byte[] name = user.getBytes(StandardCharsets.UTF_8);
        // Attribute type 1 (User-Name), whose length byte counts the two header bytes plus the
        // value.
        attributes.write(1);
        attributes.write(2 + name.length);
        attributes.write(name);
        // Attribute type 2 (User-Password), which carries the hidden bytes.
        attributes.write(2);
        attributes.write(2 + hidden.length);
        attributes.write(hidden);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The header is 20 bytes: code, identifier, a two-byte length and the 16-byte
        // authenticator. For example, user "bob" gives attributes of 5 + 18 = 23 bytes and a total
        // length of 43.
        int length = 20 + attributes.size();
        // Code 1 (Access-Request), identifier 42, then the length big-endian, high byte first.
        packet.write(new byte[] {1, 42, (byte) (length >> 8), (byte) length});
        packet.write(authenticator);
        packet.write(attributes.toByteArray());
        // Binds an ephemeral port on the given local address, so a caller can choose which source
        // address the server sees.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(from))) {
            socket.setSoTimeout(timeout);
            byte[] data = packet.toByteArray();
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), TestServer.port("secappserver.radius.port")));
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            try {
                socket.receive(answer);
            } catch (java.net.SocketTimeoutException e) {
                return -1;
            }
            // Trims the 4096-byte buffer to what was actually received before hashing.
            byte[] reply = Arrays.copyOf(answer.getData(), answer.getLength());
            // Response Authenticator = MD5(code, identifier, length, request authenticator, reply
            // attributes, secret).
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(reply, 0, 4);
            md5.update(authenticator);
            md5.update(reply, 20, reply.length - 20);
            md5.update(secret);
            // A wrong digest or identifier means the reply does not answer this request, so it is
            // rejected rather than returned as a code.
            if (!Arrays.equals(md5.digest(), Arrays.copyOfRange(reply, 4, 20)) || reply[1] != 42) {
                throw new IllegalStateException("The answer does not belong to the request.");
            }
            // Masks to read the code byte as unsigned (0 to 255).
            return reply[0] & 0xff;
        }
    }
}
