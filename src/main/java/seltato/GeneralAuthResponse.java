package seltato;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * The answer of a card to a GENERAL AUTHENTICATE command of PACE (BSI TR-03110): the dynamic
 * authentication data object (tag 7C) with the data of the step, each under its own tag: 80
 * encrypted nonce, 82 mapping data, 84 ephemeral public key, 86 authentication token, 87 and 88
 * the current and previous certificate reference.
 */
public class GeneralAuthResponse {

    private final Map<Integer, byte[]> elements = new HashMap<>();
    private final int keyId;

    /**
     * @param data  the response without its status word
     * @param keyId the key reference the command was sent for
     */
    public GeneralAuthResponse(byte[] data, int keyId) throws ParseException {
        this.keyId = keyId;
        // With missing or empty data every getter returns null rather than the constructor
        // failing.
        if (data == null || data.length == 0) {
            return;
        }
        // A one-element array, so readLength can move the shared read position.
        int[] pos = {0};
        int tag = data[pos[0]++] & 0xFF;
        if (tag != 0x7C) {
            throw new ParseException("The GENERAL AUTHENTICATE response starts with tag " + Integer.toHexString(tag) + ", not 7C.", 0);
        }
        // end is the index just past the contents of 7C, and bytes after it are ignored. Example:
        // 7C 03 80 01 AA gives end 5.
        int end = readLength(data, pos) + pos[0];
        if (end > data.length) {
            throw new ParseException("The GENERAL AUTHENTICATE response is shorter than its length.", pos[0]);
        }
        while (pos[0] < end) {
            int elementTag = data[pos[0]++] & 0xFF;
            int length = readLength(data, pos);
            // Each element must fit inside the 7C contents. A repeated tag keeps its last value.
            if (pos[0] + length > end) {
                throw new ParseException("The element " + Integer.toHexString(elementTag) + " is longer than the response.", pos[0]);
            }
            byte[] value = new byte[length];
            System.arraycopy(data, pos[0], value, 0, length);
            elements.put(elementTag, value);
            pos[0] += length;
        }
    }

    /**
     * Reads a BER length. A first byte below 80 is the length itself. Otherwise its low seven bits
     * count the big-endian length bytes that follow. Example: 82 01 00 gives 256.
     */
    private static int readLength(byte[] data, int[] pos) throws ParseException {
        if (pos[0] >= data.length) {
            throw new ParseException("A length is missing in the GENERAL AUTHENTICATE response.", pos[0]);
        }
        int first = data[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        // The indefinite form (80) and more than three length bytes are refused. Three bytes at
        // most keeps the value within int range.
        if (count == 0 || count > 3 || pos[0] + count > data.length) {
            throw new ParseException("Bad length in the GENERAL AUTHENTICATE response.", pos[0]);
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (data[pos[0]++] & 0xFF);
        }
        return length;
    }

    public int getKeyId() {
        return keyId;
    }

    /** The nonce encrypted with the key from the password (tag 80), or null. */
    public byte[] getEncryptedNonce() {
        return elements.get(0x80);
    }

    /** The mapping data of the card (tag 82), or null. */
    public byte[] getMappingData() {
        return elements.get(0x82);
    }

    /** The ephemeral public key of the card (tag 84), or null. */
    public byte[] getEphemeralKey() {
        return elements.get(0x84);
    }

    /** The authentication token of the card (tag 86), or null. */
    public byte[] getAuthToken() {
        return elements.get(0x86);
    }

    /** The reference of the certificate the card trusts (tag 87), or null. */
    public byte[] getCertificateReference() {
        return elements.get(0x87);
    }

    /** The reference of the previous certificate the card trusts (tag 88), or null. */
    public byte[] getPreviousCertificateReference() {
        return elements.get(0x88);
    }
}
