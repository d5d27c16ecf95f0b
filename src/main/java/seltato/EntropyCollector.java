package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Random numbers that mix the random bytes of a smart card (GET CHALLENGE) with those of the
 * system's SecureRandom and an optional further source, through SHA-256. The card's bytes are
 * fetched in blocks; when the card delivers none, the other sources carry on alone.
 */
public class EntropyCollector extends Random {

    private static final long serialVersionUID = 1L;

    /** Bytes asked from the card at a time. */
    private static final int CARD_BLOCK = 32;

    private final transient Random further;
    private final transient SmartCard card;
    private final transient SecureRandom system = new SecureRandom();
    /**
     * Once set, the card is never asked again for the life of this instance.
     */
    private transient boolean cardFailed;
    /**
     * Mixed into each block so that no two digests share their input, even if every other source
     * repeats.
     */
    private long counter;
    private final byte[] pool = new byte[32];
    /**
     * Starts at the end of the pool, so the first call to next fills it.
     */
    private int poolPos = pool.length;

    /**
     * @param further a further source mixed in, or null
     * @param card the card whose random bytes are used
     * @param callbacks the callbacks of the sign unit the card belongs to (may be null)
     */
    public EntropyCollector(Random further, SmartCard card, SignUnitCallbacks callbacks) {
        this.further = further;
        this.card = card;
    }

    private void refill() {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        // Big-endian, e.g. counter 1 gives seven zero bytes and then 0x01.
        sha.update(longBytes(counter++));
        if (null != card && !cardFailed) {
            try {
                sha.update(card.generateRandom(CARD_BLOCK));
            } catch (StatusException e) {
                cardFailed = true;
                Logger.logWarning("The card " + card.getCardName() + " delivers no random bytes: " + e.getMessage());
            }
        }
        byte[] systemBytes = new byte[32];
        system.nextBytes(systemBytes);
        sha.update(systemBytes);
        if (null != further) {
            byte[] furtherBytes = new byte[32];
            further.nextBytes(furtherBytes);
            sha.update(furtherBytes);
        }
        // A SHA-256 digest is 32 bytes, exactly the pool size.
        System.arraycopy(sha.digest(), 0, pool, 0, pool.length);
        poolPos = 0;
    }

    private static byte[] longBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    @Override
    protected synchronized int next(int bits) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            if (poolPos >= pool.length) {
                refill();
            }
            // A refill can fall inside this loop, so one int may take bytes from two digests.
            value = (value << 8) | (pool[poolPos++] & 0xff);
        }
        // Keeps the high bits, e.g. bits 8 returns the first of the four bytes.
        return bits >= 32 ? value : value >>> (32 - bits);
    }
}
