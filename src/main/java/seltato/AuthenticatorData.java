/*
 * Parses a binary authenticator data blob. Its layout is a 32-byte RP ID hash, one flags byte and
 * a 4-byte sign count, then, if the flags say so, an attested credential block (16-byte AAGUID,
 * 2-byte length, credential ID, CBOR public key) and after it CBOR extensions. parse is the only
 * way to build an instance, because the constructor is private. The result is read through getters
 * and summarized by toString, and every parse failure, including leftover bytes, surfaces as
 * IllegalArgumentException.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;

public class AuthenticatorData {

    private BinaryData rpIdHash;
    private boolean extensionDataIncluded;
    private boolean attestedCredentialIncluded;
    private boolean userVerified;
    private boolean userPresent;
    private long signCount;
    private BinaryData aaguid;
    private BinaryData credentialId;
    private Map<Long, Object> publicKey;
    private BinaryData publicKeyCose;
    private BinaryData extensions;
    private BinaryData rawData;

    private AuthenticatorData() {
    }

    /**
     * dest is the offset of the next unread byte and advances after each field. A source shorter
     * than the fields it announces makes an arraycopy throw, and the outer catch rethrows that as
     * IllegalArgumentException.
     */
    public static AuthenticatorData parse(final byte[] source) {
        AuthenticatorData data = new AuthenticatorData();

        try {
            data.rawData = new BinaryData(source);
            int dest = 0;

            byte[] rpIdHash = new byte[32];
            System.arraycopy(source, 0, rpIdHash, dest, 32);
            data.rpIdHash = new BinaryData(rpIdHash);
            dest += 32;

            // Bit 0x01 sets userPresent, 0x04 userVerified, 0x40 the attested credential block and
            // 0x80 the extensions; for example flags 0x45 set UP, UV and AT but not ED.
            int flags = Byte.toUnsignedInt(source[dest]);
            dest += 1;

            data.userPresent = (flags & 0x01) > 0;
            data.userVerified = (flags & 0x04) > 0;
            data.attestedCredentialIncluded = (flags & 0x40) > 0;
            data.extensionDataIncluded = (flags & 0x80) > 0;

            byte[] signCount = new byte[4];
            System.arraycopy(source, dest, signCount, 0, 4);
            // The next four bytes hold the sign count, decoded with ByteUtils.toLong.
            data.signCount = (int) ByteUtils.toLong(signCount);
            dest += 4;

            int credIdLen;
            if (data.attestedCredentialIncluded) {
                byte[] aaguid = new byte[16];
                System.arraycopy(source, dest, aaguid, 0, 16);
                data.aaguid = new BinaryData(aaguid);
                dest += 16;

                byte[] credentialIdLength = new byte[2];
                System.arraycopy(source, dest, credentialIdLength, 0, 2);
                // The two length bytes, decoded with ByteUtils.toInt, set the size of the
                // credential ID copy that follows.
                credIdLen = ByteUtils.toInt(credentialIdLength);
                dest += 2;

                byte[] credentialId = new byte[credIdLen];
                System.arraycopy(source, dest, credentialId, 0, credIdLen);
                data.credentialId = new BinaryData(credentialId);
                dest += credIdLen;

                // All remaining bytes go to the CBOR decoder, which reads one map, and the code
                // takes the drop in available() as that map's length. For example, 100 bytes left
                // before and 23 after means the key took 77 bytes.
                byte[] publicKeyBytes = new byte[source.length - (dest)];
                System.arraycopy(source, dest, publicKeyBytes, 0, publicKeyBytes.length);
                ByteArrayInputStream byteInput = new ByteArrayInputStream(publicKeyBytes);
                int cborLength = byteInput.available();

                CborInputStream cborInput = new CborInputStream(byteInput);
                data.publicKey = CborDecoder.decodeMap(cborInput);

                // The array named extensions here holds the encoded key bytes just decoded, copied
                // from source at the same offset, so publicKeyCose keeps the exact encoding and
                // dest moves past it.
                final byte[] extensions = new byte[cborLength - byteInput.available()];
                System.arraycopy(source, dest, extensions, 0, extensions.length);
                data.publicKeyCose = new BinaryData(extensions);
                dest += extensions.length;
            }

            // read stays 0 when the extension flag is clear, so the expected length is then just
            // dest.
            int read = 0;
            if (data.extensionDataIncluded) {
                byte[] cbor = new byte[source.length - dest];
                System.arraycopy(source, dest, cbor, 0, cbor.length);
                ByteArrayInputStream byteInput = new ByteArrayInputStream(cbor);
                int cborLength = byteInput.available();
                int endLength = 0;

                CborInputStream cborInput = new CborInputStream(byteInput);
                try {
                    // Reads CBOR items until readItem returns null. If reading throws, the error
                    // is only logged and endLength stays 0, so read counts every remaining byte as
                    // extensions; for example, 10 bytes left gives read = 10 either way.
                    while (cborInput.readItem() != null) {
                    }
                    endLength = byteInput.available();
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.logWarning("Can't read auth data extensions");
                }
                read = cborLength - endLength;
                // Trims the copy to the bytes counted as consumed.
                data.extensions = new BinaryData(Arrays.copyOf(cbor, read));
            }

            // dest already covers the fixed fields and any credential block, so adding read gives
            // the offset where the blob should end.
            int expectedLength = dest + read;

            // Only surplus bytes are rejected here, because a short source has already failed at
            // an arraycopy. For example, a 37-byte source with neither AT nor ED set expects 32 +
            // 1 + 4 = 37 and passes, while 38 bytes throws.
            if (source.length > expectedLength) {
                throw new IllegalArgumentException("AuthData has size of " + source.length + " but the expected size is " + expectedLength + ".");
            }
        } catch (final Exception ex) {
            Logger.logVerbose("Could not parse the authData object: " + HexUtil.toHex(source));
            throw new IllegalArgumentException("Parsing FIDO authData failed: " + ex);
        }

        return data;
    }

    public BinaryData getRpIdHash() {
        return this.rpIdHash;
    }

    public boolean isUserVerified() {
        return this.userVerified;
    }

    public long getSignCount() {
        return this.signCount;
    }

    public BinaryData getAaguid() {
        return this.aaguid;
    }

    public BinaryData getCredentialId() {
        return this.credentialId;
    }

    public Map<Long, Object> getPublicKey() {
        return this.publicKey;
    }

    /** The encoded COSE public key, as it follows the credential ID. */
    public BinaryData getPublicKeyCose() {
        return this.publicKeyCose;
    }

    public BinaryData getExtensions() {
        return this.extensions;
    }

    public BinaryData getRawData() {
        return this.rawData;
    }

    @Override
    public String toString() {
        // Always writes the four flags and the sign count, writes AAGUID, credential ID and RP ID
        // hash in Base64 when set, and writes public key entries as key:value. Only Long and
        // byte[] values print a value, so any other type leaves just "key:".
        String output = "[";

        output = output + "ED:" + this.extensionDataIncluded + ", ";
        output = output + "AT:" + this.attestedCredentialIncluded + ", ";
        output = output + "UV:" + this.userVerified + ", ";
        output = output + "UP:" + this.userPresent + ", ";
        output = output + "SignCount:" + this.signCount + ", ";
        if (this.aaguid != null) {
            output = output + "AAGUID:" + Base64Codec.encode(this.aaguid.getBytes()) + ", ";
        }
        if (this.credentialId != null) {
            output = output + "credentialId:" + Base64Codec.encode(this.credentialId.getBytes()) + ", ";
        }
        if (this.rpIdHash != null) {
            output = output + "rpIdHash:" + Base64Codec.encode(this.rpIdHash.getBytes()) + ", ";
        }
        if (this.publicKey != null && !this.publicKey.isEmpty()) {
            output = output + "publicKey: [";
            for (Map.Entry<Long, Object> entry : this.publicKey.entrySet()) {
                output = output + entry.getKey() + ":";
                Object value = entry.getValue();
                if (value instanceof Long) {
                    output = output + value + ";";
                } else if (value instanceof byte[]) {
                    output = output + Base64Codec.encode((byte[]) value) + ";";
                }
            }
            output = output + "]";
        }
        output = output + "]";
        return output;
    }
}
