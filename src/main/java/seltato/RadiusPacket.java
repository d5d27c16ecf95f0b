package seltato;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A RADIUS packet (RFC 2865): code, identifier, authenticator and attributes, read from a received
 * datagram, and the replies the authentication server sends.
 */
public class RadiusPacket {

    /** Packet code Access-Request. */
    public static final int ACCESS_REQUEST = 1;
    /** Packet code Access-Accept. */
    public static final int ACCESS_ACCEPT = 2;
    /** Packet code Access-Reject. */
    public static final int ACCESS_REJECT = 3;
    /** Packet code Access-Challenge. */
    public static final int ACCESS_CHALLENGE = 11;

    /** Attribute User-Name. */
    public static final int USER_NAME = 1;
    /** Attribute User-Password. */
    public static final int USER_PASSWORD = 2;
    /** Attribute NAS-IP-Address. */
    public static final int NAS_IP_ADDRESS = 4;
    /** Attribute Framed-IP-Address. */
    public static final int FRAMED_IP_ADDRESS = 8;
    /** Attribute Reply-Message. */
    public static final int REPLY_MESSAGE = 18;
    /** Attribute State. */
    public static final int STATE = 24;
    /** Attribute Called-Station-Id. */
    public static final int CALLED_STATION_ID = 30;
    /** Attribute Calling-Station-Id. */
    public static final int CALLING_STATION_ID = 31;
    /** Attribute NAS-Identifier. */
    public static final int NAS_IDENTIFIER = 32;
    /** Attribute Proxy-State. */
    public static final int PROXY_STATE = 33;

    /**
     * The header is code (1 byte), identifier (1), length (2) and authenticator (16).
     */
    private static final int HEADER_LENGTH = 20;

    /**
     * One attribute: its type and its value.
     */
    public static final class Attribute {
        private final int type;
        private final byte[] value;

        public Attribute(int type, byte[] value) {
            this.type = type;
            // Keeps the given array without copying it. Changing it afterwards changes the parsed
            // packet or the built reply.
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public byte[] getValue() {
            return value;
        }
    }

    private final InetAddress address;
    private final int port;
    private final int code;
    private final int identifier;
    private final byte[] authenticator;
    private final byte[] requestAuthenticator;
    /**
     * Attributes are kept in received order. Repeated types all stay, and getAttribute returns the
     * first of them.
     */
    private final LinkedList<Attribute> attributes = new LinkedList<>();
    private final byte[] encoded;
    private String password;

    /**
     * Reads a received packet.
     *
     * @param packet
     *            the datagram
     * @param requestAuthenticator
     *            (can be null) for a reply, the authenticator of the request it answers
     * @throws StatusException
     *             if the datagram is no valid RADIUS packet
     */
    public RadiusPacket(DatagramPacket packet, byte[] requestAuthenticator) throws StatusException {
        this.address = packet.getAddress();
        this.port = packet.getPort();
        this.requestAuthenticator = requestAuthenticator;
        // Copies only the received bytes, because the datagram buffer is larger than the packet.
        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        if (data.length < HEADER_LENGTH) {
            throw new StatusException("RADIUS packet of " + data.length + " bytes is too short.");
        }
        this.code = data[0] & 0xFF;
        this.identifier = data[1] & 0xFF;
        // The length is big-endian in bytes 2 and 3. For example, 0x00 0x2C gives 44. Datagram
        // bytes past this length are ignored.
        int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        if (length < HEADER_LENGTH || length > data.length) {
            throw new StatusException("RADIUS packet has the invalid length " + length + ".");
        }
        this.authenticator = Arrays.copyOfRange(data, 4, HEADER_LENGTH);
        int pos = HEADER_LENGTH;
        // Each attribute is type, length and value, and the length counts its own two header
        // bytes. For example, type 1 with length 7 carries a 5-byte user name.
        while (pos < length) {
            if (pos + 2 > length) {
                throw new StatusException("RADIUS attribute at offset " + pos + " is truncated.");
            }
            int type = data[pos] & 0xFF;
            int attrLength = data[pos + 1] & 0xFF;
            // A length below 2 would never advance pos and the loop would not end. A length past
            // the packet end would read outside it.
            if (attrLength < 2 || pos + attrLength > length) {
                throw new StatusException("RADIUS attribute " + type + " has the invalid length " + attrLength + ".");
            }
            attributes.add(new Attribute(type, Arrays.copyOfRange(data, pos + 2, pos + attrLength)));
            pos += attrLength;
        }
        // Keeps only the first length bytes, so any trailing datagram bytes are dropped.
        this.encoded = Arrays.copyOf(data, length);
    }

    /**
     * Decrypts the User-Password attribute (RFC 2865, 5.2).
     *
     * @param secret
     *            the shared secret
     * @param authenticator
     *            (can be null) the authenticator the password was hidden with; this packet's own if
     *            null
     */
    public void decrypt(byte[] secret, byte[] authenticator) throws StatusException {
        byte[] hidden = getAttribute(USER_PASSWORD);
        // A hidden password is a non-empty multiple of 16 bytes. For any other value nothing is
        // decrypted and the password keeps its previous value (null at first).
        if (hidden == null || hidden.length == 0 || hidden.length % 16 != 0) {
            return;
        }
        // Each block is c(i) XOR MD5(secret + previous). The previous value is the authenticator
        // for the first block and the ciphertext block before it for every later block.
        byte[] last = authenticator != null ? authenticator : this.authenticator;
        byte[] plain = new byte[hidden.length];
        for (int i = 0; i < hidden.length; i += 16) {
            MessageDigest md5 = md5();
            md5.update(secret);
            md5.update(last);
            byte[] b = md5.digest();
            for (int j = 0; j < 16; j++) {
                plain[i + j] = (byte) (hidden[i + j] ^ b[j]);
            }
            last = Arrays.copyOfRange(hidden, i, i + 16);
        }
        // Strips the zero padding. A 5-byte password arrives as 16 bytes and loses its 11 trailing
        // zeros. A password that itself ends in zero bytes loses those too.
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        this.password = new String(plain, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * @return the packet as received
     */
    public byte[] encode() {
        // A copy, so callers cannot change the stored bytes.
        return encoded.clone();
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getIdentifier() {
        return identifier;
    }

    /**
     * @return the packet code, e.g. {@link #ACCESS_ACCEPT} for a reply
     */
    public int getResultCode() {
        return code;
    }

    public byte[] getAuthenticator() {
        return authenticator.clone();
    }

    /**
     * @return the attributes in their order
     */
    public List<Attribute> getAttributes() {
        // The live list, not a copy: adding or removing attributes changes this packet.
        return attributes;
    }

    /**
     * @return the attributes in their order
     */
    public LinkedList<Attribute> getAttributeList() {
        return attributes;
    }

    /**
     * @return the value of the first attribute of this type, null if there is none
     */
    public byte[] getAttribute(int type) {
        for (Attribute attribute : attributes) {
            if (attribute.getType() == type) {
                return attribute.getValue();
            }
        }
        return null;
    }

    private String getTextAttribute(int type) {
        byte[] value = getAttribute(type);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * @return the State attribute, null if the request answers no challenge
     */
    public byte[] getState() {
        return getAttribute(STATE);
    }

    public String getUserName() {
        return getTextAttribute(USER_NAME);
    }

    /**
     * @return the password, null before {@link #decrypt} or without User-Password
     */
    public String getPassword() {
        return password;
    }

    public String getCallingStationId() {
        return getTextAttribute(CALLING_STATION_ID);
    }

    /**
     * @return the address of the user's machine (Framed-IP-Address), else of the network access
     *         server (NAS-IP-Address); null if the packet has neither
     */
    public InetAddress getSourceAddress() {
        byte[] ip = getAttribute(FRAMED_IP_ADDRESS);
        if (ip == null) {
            ip = getAttribute(NAS_IP_ADDRESS);
        }
        // Only a 4-byte IPv4 value is used. A Framed-IP-Address of any other length gives null
        // without trying NAS-IP-Address, because the fallback happens only when the attribute is
        // absent.
        if (ip == null || ip.length != 4) {
            return null;
        }
        try {
            return InetAddress.getByAddress(ip);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * @return the name of the service the user logs in to: the NAS-Identifier, else the
     *         Called-Station-Id, else the address of the network access server
     */
    public String getServerUrl() {
        String name = getTextAttribute(NAS_IDENTIFIER);
        if (name == null) {
            name = getTextAttribute(CALLED_STATION_ID);
        }
        if (name == null && address != null) {
            name = address.getHostAddress();
        }
        return name;
    }

    /**
     * Builds an Access-Challenge that asks the client to answer with the given state.
     *
     * @param replyMessage
     *            (can be null) the Reply-Message shown to the user
     * @param state
     *            the State the client sends back
     * @param requestAuthenticator
     *            the authenticator of the request
     * @param requestAttributes
     *            the attributes of the request; its Proxy-State attributes are copied
     * @param identifier
     *            the identifier of the request
     * @param secret
     *            the shared secret with the client
     */
    public static byte[] buildReply(String replyMessage, byte[] state, byte[] requestAuthenticator,
            List<Attribute> requestAttributes, int identifier, byte[] secret) throws StatusException {
        // Reply-Message comes first, then State, then the Proxy-State attributes in their request
        // order.
        List<Attribute> reply = new LinkedList<>();
        if (replyMessage != null) {
            reply.add(new Attribute(REPLY_MESSAGE, replyMessage.getBytes(StandardCharsets.UTF_8)));
        }
        reply.add(new Attribute(STATE, state));
        reply.addAll(proxyStates(requestAttributes));
        return build(ACCESS_CHALLENGE, identifier, requestAuthenticator, reply, secret);
    }

    /**
     * Builds an Access-Accept with the given reply attributes.
     */
    public static byte[] buildReply(byte[] requestAuthenticator, List<Attribute> replyAttributes, int identifier,
            byte[] secret) throws StatusException {
        // A null list is sent as an Access-Accept without attributes.
        return build(ACCESS_ACCEPT, identifier, requestAuthenticator,
                replyAttributes == null ? new LinkedList<Attribute>() : replyAttributes, secret);
    }

    /**
     * Builds an Access-Reject; the Proxy-State attributes of the request are copied.
     */
    public static byte[] buildRejectReply(byte[] requestAuthenticator, List<Attribute> requestAttributes, int identifier,
            byte[] secret) throws StatusException {
        // An Access-Reject carries nothing but the copied Proxy-State attributes.
        return build(ACCESS_REJECT, identifier, requestAuthenticator, proxyStates(requestAttributes), secret);
    }

    private static List<Attribute> proxyStates(List<Attribute> attributes) {
        List<Attribute> result = new LinkedList<>();
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                if (attribute.getType() == PROXY_STATE) {
                    result.add(attribute);
                }
            }
        }
        return result;
    }

    /**
     * Encodes a reply with its Response Authenticator MD5(Code+ID+Length+RequestAuth+Attributes+Secret).
     */
    private static byte[] build(int code, int identifier, byte[] requestAuthenticator, List<Attribute> attributes,
            byte[] secret) throws StatusException {
        ByteArrayOutputStream attrs = new ByteArrayOutputStream();
        for (Attribute attribute : attributes) {
            byte[] value = attribute.getValue();
            // The single length byte also counts type and length, so 253 + 2 = 255 is the largest
            // attribute.
            if (value.length > 253) {
                throw new StatusException("RADIUS attribute " + attribute.getType() + " is too long.");
            }
            // write(int) keeps only the low 8 bits of the type.
            attrs.write(attribute.getType());
            attrs.write(value.length + 2);
            attrs.write(value, 0, value.length);
        }
        byte[] attrBytes = attrs.toByteArray();
        int length = HEADER_LENGTH + attrBytes.length;
        // 4096 bytes is the largest RADIUS packet. For example, one 16-byte State gives 20 + 18 =
        // 38 bytes.
        if (length > 4096) {
            throw new StatusException("RADIUS reply of " + length + " bytes is too long.");
        }
        byte[] packet = new byte[length];
        packet[0] = (byte) code;
        // Only the low byte of the identifier is written, matching the 0..255 range of the
        // request.
        packet[1] = (byte) identifier;
        packet[2] = (byte) (length >>> 8);
        packet[3] = (byte) length;
        // The request authenticator is placed first so the digest covers it, then it is
        // overwritten by the digest. It must have at least 16 bytes, or arraycopy throws.
        System.arraycopy(requestAuthenticator, 0, packet, 4, 16);
        System.arraycopy(attrBytes, 0, packet, HEADER_LENGTH, attrBytes.length);
        MessageDigest md5 = md5();
        md5.update(packet);
        md5.update(secret);
        System.arraycopy(md5.digest(), 0, packet, 4, 16);
        return packet;
    }

    private static MessageDigest md5() throws StatusException {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new StatusException("MD5 is not available for RADIUS: " + e.getMessage(), e);
        }
    }

    /**
     * Packets are equal when they come from the same address and port with the same identifier
     * and authenticator, so a retransmission counts as duplicate.
     */
    @Override
    public boolean equals(Object obj) {
        // Code and attributes are ignored, and hashCode uses the same four fields, so the two stay
        // consistent.
        if (!(obj instanceof RadiusPacket)) {
            return false;
        }
        RadiusPacket other = (RadiusPacket) obj;
        return identifier == other.identifier && port == other.port && Objects.equals(address, other.address)
                && Arrays.equals(authenticator, other.authenticator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, port, identifier) * 31 + Arrays.hashCode(authenticator);
    }
}
