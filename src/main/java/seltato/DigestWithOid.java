package seltato;

/**
 * A hash value with the object identifier of its hash algorithm, as a DigestInfo carries them;
 * the identifier is null for a hash without DigestInfo.
 */
public class DigestWithOid {

    private final byte[] data;
    private final Asn1ObjectId oid;

    /**
     * Stores the array as given, and getData returns that same array, so changes on either side
     * show in both.
     */
    public DigestWithOid(byte[] data, Asn1ObjectId oid) {
        this.data = data;
        this.oid = oid;
    }

    /**
     * The hash value.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * The hash algorithm, or null when the value came without DigestInfo.
     */
    public Asn1ObjectId getOid() {
        return oid;
    }
}
