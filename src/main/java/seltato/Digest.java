package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A hash algorithm with its OIDs: the running hash (on the JDK's MessageDigest), the OID of the
 * hash itself, the OIDs of the RSA and ECDSA signature algorithms over it, and the date from which
 * it is no longer suitable for new signatures.
 */
public abstract class Digest {

    /** Name of the algorithm, as the JDK knows it, e.g. "SHA-256". */
    private final String name;

    /** Dotted OID of the hash algorithm. */
    private final String oid;

    /** Dotted OID of RSA (PKCS#1 v1.5) with this hash, or null. */
    private final String rsaSignatureOid;

    /** Dotted OID of ECDSA with this hash, or null. */
    private final String ecdsaSignatureOid;

    /** XML signature digest method URI, or null. */
    private final String uri;

    /** Signatures made after this date are not accepted with this hash; null: no limit. */
    private final Date notSuitableAfter;

    /**
     * Created on first use, so building a Digest, as DigestFactory does for every lookup, needs no
     * engine for the algorithm.
     */
    private MessageDigest md;

    /** The value of the last finished hash, until the next update or reset. */
    private byte[] result;

    protected Digest(String name, String oid, String rsaSignatureOid, String ecdsaSignatureOid,
            String uri, Date notSuitableAfter) {
        this.name = name;
        this.oid = oid;
        this.rsaSignatureOid = rsaSignatureOid;
        this.ecdsaSignatureOid = ecdsaSignatureOid;
        this.uri = uri;
        this.notSuitableAfter = notSuitableAfter;
    }

    /** End of the given day (UTC), for the suitability limits of the subclasses. */
    protected static Date endOf(int year, int month, int day) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds. The month is 1-based here but 0-based in Calendar, so
        // 12 becomes 11; the result is the day's last second, 23:59:59.000 UTC.
        cal.clear();
        cal.set(year, month - 1, day, 23, 59, 59);
        return cal.getTime();
    }

    /** Creates the engine; the subclasses whose hash the JDK lacks override this. */
    protected MessageDigest createEngine() {
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Hash algorithm " + name + " is not available: " + e.getMessage(), e);
        }
    }

    private MessageDigest engine() {
        if (null == md) {
            md = createEngine();
        }
        return md;
    }

    /** A new digest of the same algorithm, with no data. */
    public Digest newInstance() {
        try {
            // Every subclass needs a no-argument constructor reachable by reflection; otherwise
            // newInstance and copy throw IllegalStateException.
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a digest of class " + getClass().getName(), e);
        }
    }

    /** A digest of the same algorithm that continues from the data given to this one so far. */
    public Digest copy() {
        Digest other = newInstance();
        try {
            // newInstance has not created an engine yet, so this clone, holding the data hashed so
            // far, becomes the engine of the copy.
            other.md = (MessageDigest) engine().clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("Cannot copy the state of hash algorithm " + name, e);
        }
        // Cloned so that the two digests never share the result array.
        other.result = (null == result) ? null : result.clone();
        return other;
    }

    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    public void update(byte[] data, int offset, int length) {
        // Clears the cached hash so that getDigest finishes anew instead of returning the old
        // value.
        result = null;
        engine().update(data, offset, length);
    }

    /** Hashes the stream up to its end; does not close it. */
    public void update(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at the end; a read of 0 bytes just loops again.
        while (0 <= (read = in.read(buffer))) {
            update(buffer, 0, read);
        }
    }

    public void reset() {
        result = null;
        // Without an engine there is no state to reset, and none is created.
        if (null != md) {
            md.reset();
        }
    }

    /** Finishes the hash and returns it; the digest starts anew afterwards. */
    public byte[] digest() {
        // MessageDigest.digest() resets the engine, so a second call without update returns the
        // hash of no data. The caller gets a copy, so changing it leaves result intact.
        result = engine().digest();
        return result.clone();
    }

    /** Adds the data, then finishes the hash and returns it. */
    public byte[] digest(byte[] data) {
        update(data);
        return digest();
    }

    /** Same as {@link #digest(byte[])}. */
    public byte[] computeDigest(byte[] data) {
        return digest(data);
    }

    /** Same as {@link #digest()}. */
    public byte[] doFinal() {
        return digest();
    }

    /** Same as {@link #digest()}. */
    public byte[] finish() {
        return digest();
    }

    /**
     * The hash of the data given so far: finishes it if no hash was finished since the last
     * update, else returns the last finished one again.
     */
    public byte[] getDigest() {
        // Two calls return the same hash, unlike digest(), which returns the hash of no data the
        // second time.
        return (null == result) ? digest() : result.clone();
    }

    /** Hash length in bytes. */
    public int getDigestLength() {
        // Creates the engine if needed, so an unavailable algorithm throws IllegalStateException
        // here too.
        return engine().getDigestLength();
    }

    public int getDigestSize() {
        return getDigestLength();
    }

    public int getHashLength() {
        return getDigestLength();
    }

    /** Name such as "SHA-256". */
    public String getName() {
        return name;
    }

    public String getAlgorithmName() {
        return name;
    }

    /** The hash OID in dotted form. */
    public String getAlgorithm() {
        return oid;
    }

    public Asn1ObjectId getOid() {
        // Parsed anew on each call.
        return Asn1ObjectId.fromString(oid);
    }

    public Asn1ObjectId getAlgorithmOid() {
        return getOid();
    }

    public Asn1ObjectId getHashOid() {
        return getOid();
    }

    public Asn1ObjectId getAlgorithmId() {
        return getOid();
    }

    public Asn1ObjectId getDigestAlgorithm() {
        return getOid();
    }

    /** OID of RSA PKCS#1 v1.5 signatures with this hash. */
    public Asn1ObjectId getRsaSignatureAlgorithm() {
        // Throws instead of returning null, so callers need not test the result.
        if (null == rsaSignatureOid) {
            throw new IllegalStateException("No RSA signature algorithm with hash " + name);
        }
        return Asn1ObjectId.fromString(rsaSignatureOid);
    }

    public Asn1ObjectId getRsaSignatureOid() {
        return getRsaSignatureAlgorithm();
    }

    public Asn1ObjectId getSignatureAlgorithmOid() {
        return getRsaSignatureAlgorithm();
    }

    /** OID of ECDSA signatures with this hash. */
    public Asn1ObjectId getEcSignatureAlgorithm() {
        if (null == ecdsaSignatureOid) {
            throw new IllegalStateException("No ECDSA signature algorithm with hash " + name);
        }
        return Asn1ObjectId.fromString(ecdsaSignatureOid);
    }

    public Asn1ObjectId getEcdsaSignatureOid() {
        return getEcSignatureAlgorithm();
    }

    public Asn1ObjectId getEcdsaAlgorithm() {
        return getEcSignatureAlgorithm();
    }

    /** XML signature digest method URI. */
    public String getAlgorithmUri() {
        if (null == uri) {
            throw new IllegalStateException("No XML digest method for hash " + name);
        }
        return uri;
    }

    /**
     * Checks that this hash may still be relied on for something made at checkTime (the signing
     * or production time; now if null): refused once past the algorithm's limit.
     *
     * @param lowerLimit  earliest date of interest (not used by hashes)
     * @param checkTime   time the signed object was made, now if null
     * @param keyBits     key size, -1 for hashes
     * @param fieldBits   field size, -1 for hashes
     * @param strict      strict validation (hashes are always checked strictly)
     * @param messages    check report (not written by hashes)
     * @throws CertException if the hash is no longer suitable at checkTime
     */
    public void checkSuitability(Date lowerLimit, Date checkTime, int keyBits, int fieldBits,
            boolean strict, List messages) throws CertException {
        // after() is strict, so a check time exactly at the limit still passes; a null limit never
        // throws.
        Date when = (null == checkTime) ? new Date() : checkTime;
        if (null != notSuitableAfter && when.after(notSuitableAfter)) {
            throw new CertException("Hash algorithm " + name + " is not suitable after "
                    + notSuitableAfter + " (checked for " + when + ")");
        }
    }

    /**
     * The date after which this hash algorithm is no longer suitable, or null for no limit.
     */
    public Date getExpirationDate() {
        return notSuitableAfter;
    }

    /**
     * checkConstraints, checkValidity and checkAlgorithm all do the same as checkSuitability.
     */
    public void checkConstraints(Date lowerLimit, Date checkTime, int keyBits, int fieldBits,
            boolean strict, List messages) throws CertException {
        checkSuitability(lowerLimit, checkTime, keyBits, fieldBits, strict, messages);
    }

    public void checkValidity(Date lowerLimit, Date checkTime, int keyBits, int fieldBits,
            boolean strict, List messages) throws CertException {
        checkSuitability(lowerLimit, checkTime, keyBits, fieldBits, strict, messages);
    }

    public void checkAlgorithm(Date lowerLimit, Date checkTime, int keyBits, int fieldBits,
            boolean strict, List messages) throws CertException {
        checkSuitability(lowerLimit, checkTime, keyBits, fieldBits, strict, messages);
    }

    @Override
    public String toString() {
        return name;
    }
}
