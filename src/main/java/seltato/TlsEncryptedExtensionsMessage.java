/*
 * Builds and parses the EncryptedExtensions handshake message. The byte-array constructor reads a
 * received body, which starts at the two-byte extensions length without the four-byte handshake
 * header, and keeps the first DNS name from a server name extension. writeTo serialises dnsName
 * and alpn with that header. Both directions use big-endian lengths, and the parser checks each
 * length against the bytes left before reading. No case in the parser reads ALPN, so alpn stays
 * null in a parsed message and writing it emits no ALPN extension.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Helper class to handle the TLS 1.3 server's EncryptedExtensions message.
class TlsEncryptedExtensionsMessage extends TlsHandshakeMessage {

    private String dnsName;
    private byte[] alpn;

    /**
     * Either field may be null, in which case writeTo leaves that extension out.
     */
    public TlsEncryptedExtensionsMessage(String dnsName, byte[] alpn) {
        this.dnsName = dnsName;
        this.alpn = alpn;
    }

    public TlsEncryptedExtensionsMessage(byte[] body) throws TlsAlertException {

        if (body == null || body.length < 2) {
            throw new TlsAlertException("EOF when reading TLS encrypted extensions.");
        }

        int length = ((body[0] & 255) << 8) | (body[1] & 255); // length of all TLS extensions
        // Bytes after the declared extensions are not read; only a length larger than what follows
        // is rejected. Example: body 00 04 00 0a 00 00 gives length 4 and end 6.
        if (length > body.length - 2) {
            throw new TlsAlertException("Invalid length of TLS encrypted extensions. Encrypted extensions=" + HexUtil.toHex(body));
        }
        final int end = 2 + length;
        int index = 2;
        // Invariant: length always equals end - index, since both move by each extension's 4
        // header bytes plus its data, so the loop stops exactly at end.
        while (length > 0) {

            if (index + 4 > end) {
                throw new TlsAlertException("Truncated TLS extension in encrypted extensions. Encrypted extensions=" + HexUtil.toHex(body));
            }

            int extensionType = ((body[index] & 255) << 8) | (body[index + 1] & 255);
            int extensionLength = ((body[index + 2] & 255) << 8) | (body[index + 3] & 255);

            // Example: with end 6 and index 2, a type 000a extension of length 0 passes (2 + 4 + 0
            // = 6) and is only logged.
            if (index + 4 + extensionLength > end) {
                throw new TlsAlertException("Invalid TLS extension length " + extensionLength + ". Encrypted extensions=" + HexUtil.toHex(body));
            }

            switch (extensionType) {
                case 0:

                    // Extensions with at most five data bytes are skipped without reading; six is
                    // the least that holds the two-byte list length, one three-byte entry header
                    // and a one-byte name.
                    if (extensionLength > 5) {
                        int listLength = ((body[index + 4] & 255) << 8) | (body[index + 5] & 255);
                        final int listEnd = index + 6 + listLength;
                        // Example: extension length 9 with list length 7 gives listEnd = index +
                        // 13 = index + 4 + 9, exactly the limit.
                        if (listEnd > index + 4 + extensionLength) {
                            throw new TlsAlertException("Invalid server name list length " + listLength + ". Encrypted extensions=" + HexUtil.toHex(body));
                        }
                        int i = 0;

                        // i is the offset of the current entry from the list start at index + 6;
                        // each entry is a one-byte type, a two-byte length and the name.
                        while (i < listLength) {

                            if (index + 9 + i > listEnd) {
                                throw new TlsAlertException("Truncated server name entry. Encrypted extensions=" + HexUtil.toHex(body));
                            }

                            byte nameType = body[index + 6 + i];
                            if (nameType != 0) {
                                throw new TlsAlertException("Unknown name type " + nameType + ". Encrypted extensions=" + HexUtil.toHex(body));
                            }

                            int nameLength = ((body[index + 7 + i] & 255) << 8) | (body[index + 8 + i] & 255);
                            if (index + 9 + i + nameLength > listEnd) {
                                throw new TlsAlertException("Invalid server name length " + nameLength + ". Encrypted extensions=" + HexUtil.toHex(body));
                            }

                            byte[] nameBytes = new byte[nameLength];
                            System.arraycopy(body, index + 9 + i, nameBytes, 0, nameLength);
                            try {
                                String name = new String(nameBytes, StandardCharsets.UTF_8);
                                // The first name wins; later names are logged and dropped.
                                if (null != this.dnsName) {
                                    Logger.logWarning("TLS encrypted extensions contains more than one DNS name. Ignoring " + name);
                                } else {
                                    this.dnsName = name;
                                }
                            }catch (Exception e){
                                throw new TlsAlertException(e.toString(), e);
                            }

                            // In the example, nameLength 4 moves i from 0 to 7, equal to
                            // listLength, which ends the loop.
                            i += 3 + nameLength;

                        }
                    }

                    // else the server name extension is empty
                    break;

                // This type and unknown types are logged and skipped; the shared step below still
                // moves past their data.
                case 10:
                    Logger.logVerbose("Received supported_groups in TLS 1.3 server's EncryptedExtensions ignored.");
                    break;

                default:
                    Logger.logVerbose("Received unknown extension type in TLS 1.3 server's EncryptedExtensions: " + extensionType);
            }
            index += extensionLength + 4;
            length -= extensionLength + 4;

        }
    }

    /**
     * Writes handshake type 8, a three-byte message length and a two-byte extensions length. After
     * them come the server name extension if dnsName is set and the ALPN extension if alpn is set,
     * in that order.
     */
    public void writeTo(OutputStream outStream) throws IOException {

        outStream.write(0x08);
        int bodyLength = 0;

        byte[] snihBytes = null;
        if (this.dnsName != null) {

            int length = 0;
            final byte[] dnsBytes = this.dnsName.getBytes(StandardCharsets.UTF_8);
            // Example: a 3-byte name gives length 6, so the extension declares 8 data bytes and
            // the list declares 6, 12 bytes in all with the 4-byte header.
            length += 3 + dnsBytes.length; // 3=name length (2 bytes) + leading byte giving the name type (0 = DNS name)

            ByteArrayOutputStream snihOutStream = new ByteArrayOutputStream();
            snihOutStream.write(0x00); // type 0000 (server name extension)
            snihOutStream.write(0x00);
            snihOutStream.write((length + 2) >> 8 & 255);
            snihOutStream.write((length + 2) & 255);
            snihOutStream.write((length) >> 8 & 255);
            snihOutStream.write((length) & 255);

            snihOutStream.write(0x00); // name type 0 = host name

            snihOutStream.write(dnsBytes.length >> 8 & 255);
            snihOutStream.write(dnsBytes.length & 255);
            snihOutStream.write(dnsBytes);

            snihBytes = snihOutStream.toByteArray();
            bodyLength += snihBytes.length;

        }

        byte[] alpnBytes = null;
        if (null != this.alpn) {
            // alpn is written as one protocol entry whose length takes one byte, so it must be at
            // most 255 bytes. Example: a 2-byte protocol gives alpnLength 3 and the block 00 10 00
            // 05 00 03 02 followed by its two bytes.
            int alpnLength = 1 + this.alpn.length; // plus 1 byte for the length of the single protocol entry
            ByteArrayOutputStream alpnOutStream = new ByteArrayOutputStream();
            alpnOutStream.write(0x00); // type 0x00/0x10 (ALPN extension)
            alpnOutStream.write(0x10);

            alpnOutStream.write((alpnLength + 2) >> 8 & 255);
            alpnOutStream.write((alpnLength + 2) & 255);

            alpnOutStream.write(alpnLength >> 8 & 255);
            alpnOutStream.write(alpnLength & 255);

            alpnOutStream.write(this.alpn.length & 255);
            alpnOutStream.write(this.alpn);
            alpnBytes = alpnOutStream.toByteArray();
            bodyLength += alpnBytes.length;
        }

        // With both example blocks (12 + 9 bytes), bodyLength is 21 and messageLength 23.
        int messageLength = 2 + bodyLength;

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write((bodyLength) >> 8 & 255);
        o.write((bodyLength) & 255);

        if (null != snihBytes) {
            o.write(snihBytes);
        }
        if (null != alpnBytes) {
            o.write(alpnBytes);
        }

        outStream.write(messageLength >> 16 & 255);
        outStream.write(messageLength >> 8 & 255);
        outStream.write(messageLength & 255);

        outStream.write(o.toByteArray());
    }

}
