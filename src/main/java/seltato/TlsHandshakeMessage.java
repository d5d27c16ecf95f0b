/*
 * Base type of handshake messages. create turns a handshake type number and its body into the
 * matching message object, readVector reads length-prefixed fields from a body with a cursor, and
 * parseVersion checks a two-byte version. Parsing problems are reported as TlsAlertException,
 * which the create switch also throws for the types it does not handle.
 */
package seltato;

import java.util.Arrays;

abstract class TlsHandshakeMessage {

    public static TlsHandshakeMessage create(int type, byte[] body, boolean isDigestCipherSuite,
                                             boolean isEccCipherSuite, EcKeyParams ecKeyParams) throws TlsAlertException {
        // The three flags go only to the subclasses that take them; type 14 returns null without
        // reading the body, so callers must allow a null result.
        switch (type) {
            case -2:
                throw new TlsAlertException("TLS 1.3 message_hash is a virtual message type that is only used for transscript hash calculation and never actually sent.");
            case 0:
                throw new TlsAlertException("hello request not implemented.");
            case 1:
                return new TlsClientHelloMessage(body);
            case 2:
                return new TlsServerHelloMessage(body);
            case 4:
                return new TlsNewSessionTicketMessage(body);
            case 5:
                throw new TlsAlertException("end of early data not implemented yet (TLS 1.3).");
            case 8:
                return new TlsEncryptedExtensionsMessage(body);
            case 11:
                return new TlsCertificateMessage(body, isEccCipherSuite);
            case 12:
                return new TlsServerKeyExchangeMessage(body, isDigestCipherSuite);
            case 13:
                return new TlsCertificateRequestMessage(body, isDigestCipherSuite, isEccCipherSuite);
            case 14:
                return null;
            case 15:
                return new TlsCertificateVerifyMessage(body, isDigestCipherSuite);
            case 16:
                return new TlsClientKeyExchangeMessage(body, ecKeyParams);
            case 20:
                return new TlsFinishedMessage(body);
            case 24:
                throw new TlsAlertException("key update not implemented yet (TLS 1.3).");
            default:
                throw new TlsAlertException("Unknown handshake message type: " + type);
        }
    }

    /**
     * Reads a vector of the body at the position: its length in lengthBytes bytes, then its
     * content, and moves the position behind it.
     */
    static byte[] readVector(byte[] body, int[] position, int lengthBytes, String what) throws TlsAlertException {
        // position is a one-element array used as an in-out cursor. Example: body 00 02 aa bb cc
        // at position 0 with lengthBytes 2 gives length 2, returns aa bb and leaves position at 4.
        int p = position[0];
        // A null body is reported with the same EOF alert as one too short for the length bytes.
        if (body == null || p + lengthBytes > body.length) {
            throw new TlsAlertException("EOF when reading the length of the " + what + ".");
        }
        int length = 0;
        for (int i = 0; i < lengthBytes; i++) {
            length = (length << 8) | (body[p + i] & 255);
        }
        p += lengthBytes;
        if (p + length > body.length) {
            throw new TlsAlertException("Invalid length " + length + " of the " + what + ".");
        }
        position[0] = p + length;
        return Arrays.copyOfRange(body, p, p + length);
    }

    public static int parseVersion(byte[] body) throws TlsAlertException {

        if (body == null || body.length < 2) {
            throw new TlsAlertException("EOF when reading TLS version.");
        }

        byte major = body[0];
        byte minor = body[1];
        // Only major version 3 is accepted; the minor byte is then returned, so 03 03 gives 3.
        if (major != 3) {
            throw new TlsAlertException("TLS version " + major + "." + minor + " not supported.");
        }

        return minor;
    }

}
