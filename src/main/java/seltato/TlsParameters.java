package seltato;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The negotiated parameters of a TLS connection: the role, the master secret, the randoms and the
 * key block derived from them (TLS 1.2 PRF with HMAC-SHA256, RFC 5246 section 6.3). The cipher
 * subclasses set up record protection from the keys in {@link #runHandshakeKeying()}.
 */
public abstract class TlsParameters {

    protected boolean server;
    protected int cipherSuite;
    protected byte[] masterSecret;
    protected byte[] clientRandom;
    protected byte[] serverRandom;

    protected byte[] clientMacKey;
    protected byte[] serverMacKey;
    protected byte[] clientWriteKey;
    protected byte[] serverWriteKey;
    protected byte[] clientIv;
    protected byte[] serverIv;

    protected ByteArrayOutputStream clientCipherOut = new ByteArrayOutputStream();
    protected ByteArrayOutputStream serverCipherOut = new ByteArrayOutputStream();
    protected ByteArrayOutputStream clientPlainOut = new ByteArrayOutputStream();
    protected ByteArrayOutputStream serverPlainOut = new ByteArrayOutputStream();

    public boolean isServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    public int getCipherSuite() {
        return cipherSuite;
    }

    public void setCipherSuite(int cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    public byte[] getMasterSecret() {
        return masterSecret;
    }

    /** @return The registered identifier of the cipher suite. */
    public abstract int getId();

    /** @return The length of the MAC of a record. */
    public abstract int getMacSize();

    /** @return A new digest of the MAC. */
    public abstract Digest createMac();

    /** @return The block size of the cipher (the IV length of CBC ciphers). */
    public abstract int getBlockSize();

    /** @return The padding added to a record. */
    public abstract int getPaddingSize();

    /** @return True for AEAD ciphers. */
    public abstract boolean isAead();

    /** @return The length of a write key; 16 for AES-128, 32 for AES-256. */
    public int getKeySize() {
        return 16;
    }

    /** Sets up encryption and decryption from the derived keys. */
    protected abstract void runHandshakeKeying() throws TlsAlertException;

    /**
     * Derives the key block from the master secret and both randoms, then sets up the record
     * protection.
     */
    public void setKeys(byte[] masterSecret, byte[] clientRandom, byte[] serverRandom, boolean server) throws TlsAlertException {
        // Copies, so later changes to the caller's arrays cannot alter the stored secret and
        // randoms.
        this.masterSecret = masterSecret.clone();
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.server = server;
        // AEAD suites have no separate MAC key, and only a 4-byte IV is taken from the block.
        int macLen = isAead() ? 0 : getMacSize();
        int keyLen = getKeySize();
        int ivLen = isAead() ? 4 : getBlockSize();
        // Key expansion seeds with the server random first (RFC 5246 section 6.3). Swapping them
        // derives keys the peer does not share.
        byte[] seed = concat(serverRandom, clientRandom);
        // Example: an AEAD suite with AES-128 needs 2 * (0 + 16 + 4) = 40 bytes. A 20-byte MAC
        // with 16-byte key and block needs 104 bytes.
        byte[] block = prf(masterSecret, "key expansion", seed, 2 * (macLen + keyLen + ivLen));
        int pos = 0;
        // The slicing order (MAC keys, write keys, IVs, client before server) is fixed by the RFC.
        // Changing it breaks interoperation.
        clientMacKey = Arrays.copyOfRange(block, pos, pos += macLen);
        serverMacKey = Arrays.copyOfRange(block, pos, pos += macLen);
        clientWriteKey = Arrays.copyOfRange(block, pos, pos += keyLen);
        serverWriteKey = Arrays.copyOfRange(block, pos, pos += keyLen);
        clientIv = Arrays.copyOfRange(block, pos, pos += ivLen);
        serverIv = Arrays.copyOfRange(block, pos, pos += ivLen);
        // Runs last, since the subclasses need every key and IV set.
        runHandshakeKeying();
    }

    /**
     * The TLS 1.2 pseudo random function P_SHA256(secret, label + seed), cut to length bytes.
     */
    public static byte[] prf(byte[] secret, String label, byte[] seed, int length) throws TlsAlertException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // SecretKeySpec rejects an empty key array, so an empty secret is replaced by one zero
            // byte.
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, "HmacSHA256"));
            byte[] labelSeed = concat(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII), seed);
            byte[] out = new byte[length];
            byte[] a = labelSeed;
            int pos = 0;
            while (pos < length) {
                // A(i) = HMAC(A(i-1)), starting from A(0) = label + seed. Each output chunk is
                // HMAC(A(i) + label + seed).
                a = mac.doFinal(a);
                mac.update(a);
                byte[] chunk = mac.doFinal(labelSeed);
                // The last 32-byte chunk is cut: 40 bytes take one full chunk and 8 bytes of a
                // second.
                int n = Math.min(chunk.length, length - pos);
                System.arraycopy(chunk, 0, out, pos, n);
                pos += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new TlsAlertException("Cannot derive the TLS keys: " + e.getMessage(), e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
