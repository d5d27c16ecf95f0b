package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The ATSHashIndexV3 (or the older ATSHashIndex) of an archive time stamp v3: the hashes of the
 * certificates, of the revocation values and of the unsigned attributes of the signed data at the
 * time the archive time stamp was made.
 *
 * <pre>
 * ATSHashIndexV3 ::= SEQUENCE {
 *     hashIndAlgorithm            AlgorithmIdentifier DEFAULT {algorithm id-sha256},
 *     certificatesHashIndex       SEQUENCE OF OCTET STRING,
 *     crlsHashIndex               SEQUENCE OF OCTET STRING,
 *     unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING }
 * </pre>
 */
public class AtsHashIndexV3Attribute extends Attribute {

    /** true: ATSHashIndexV3, one hash per attribute value; false: ATSHashIndex, one per attribute. */
    private final boolean eachValue;

    private AlgorithmIdentifier hashAlgorithm;

    private byte[][] certificatesHashIndex;

    private byte[][] crlsHashIndex;

    private byte[][] unsignedAttrValuesHashIndex;

    /**
     * Creates an ATSHashIndexV3 from the hashes made with a digest.
     *
     * @param digest the digest the hashes were made with.
     * @param certs the hashes of the certificates.
     * @param revInfo the hashes of the CRLs and OCSP responses.
     * @param xattr the hashes of the unsigned attribute values.
     */
    public AtsHashIndexV3Attribute(Digest digest, byte[][] certs, byte[][] revInfo, byte[][] xattr) {
        // This constructor always builds the V3 form: one hash per value, under ATTR_ATS_HASH_A.
        super(Asn1ObjectId.of(Asn1ObjectId.ATTR_ATS_HASH_A));
        this.eachValue = true;
        // The algorithm is always written, even for SHA-256, so the built value always has four
        // elements.
        this.hashAlgorithm = new AlgorithmIdentifier(digest.getOid(), null);
        // Null hash lists become empty arrays, so the getters never return null and each list is
        // encoded as an empty sequence.
        this.certificatesHashIndex = (null == certs) ? new byte[0][] : certs;
        this.crlsHashIndex = (null == revInfo) ? new byte[0][] : revInfo;
        this.unsignedAttrValuesHashIndex = (null == xattr) ? new byte[0][] : xattr;

        Asn1Sequence value = new Asn1Sequence(true);
        value.addElement(hashAlgorithm);
        value.addElement(toOctetStrings(certificatesHashIndex));
        value.addElement(toOctetStrings(crlsHashIndex));
        value.addElement(toOctetStrings(unsignedAttrValuesHashIndex));
        // The index is the single value of the attribute, which the parsing constructor requires.
        getAttrValues().addElement(value);
    }

    /**
     * Parses an existing hash index attribute.
     *
     * @param attrValues the attribute values.
     * @param eachValue true for an ATSHashIndexV3, false for the older ATSHashIndex.
     * @throws ParseException on a parsing error.
     */
    public AtsHashIndexV3Attribute(Asn1Sequence attrValues, boolean eachValue) throws ParseException {
        // The flag picks the OID: ATTR_ATS_HASH_A for V3, ATTR_ATS_HASH_B for the older form.
        super(Asn1ObjectId.of(eachValue ? Asn1ObjectId.ATTR_ATS_HASH_A : Asn1ObjectId.ATTR_ATS_HASH_B), attrValues);
        this.eachValue = eachValue;
        if (1 != attrValues.size()) {
            throw new ParseException("ATSHashIndex attribute shall have only one value.", 0);
        }
        Asn1Sequence value = (Asn1Sequence) attrValues.getElement(0);
        int pos = 0;
        // The algorithm is absent when it is the default SHA-256: the first element is then the
        // certificates hash index, a sequence of octet strings.
        if (4 == value.size()) {
            hashAlgorithm = new AlgorithmIdentifier((Asn1Sequence) value.getElement(0));
            pos = 1;
        } else if (3 == value.size()) {
            // The default is filled in, so getHashAlgorithm never returns null after parsing.
            hashAlgorithm = new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.SHA256), null);
        } else {
            throw new ParseException("ATSHashIndex shall have 3 or 4 elements, not " + value.size() + ".", 0);
        }
        // The three lists follow the algorithm when it is present, so they start at pos 1 then and
        // at 0 otherwise.
        certificatesHashIndex = fromOctetStrings((Asn1Sequence) value.getElement(pos));
        crlsHashIndex = fromOctetStrings((Asn1Sequence) value.getElement(pos + 1));
        unsignedAttrValuesHashIndex = fromOctetStrings((Asn1Sequence) value.getElement(pos + 2));
    }

    private static Asn1Sequence toOctetStrings(byte[][] hashes) {
        Asn1Sequence seq = new Asn1Sequence(true);
        // Hashes are encoded in the order of the array.
        for (byte[] h : hashes) {
            seq.addElement(new AsnOctetString(h));
        }
        return seq;
    }

    /**
     * Each element must be an octet string; any other element, or unreadable octets, becomes a
     * ParseException at offset 0.
     */
    private static byte[][] fromOctetStrings(Asn1Sequence seq) throws ParseException {
        byte[][] result = new byte[seq.size()][];
        for (int i = 0; i < result.length; i++) {
            try {
                result[i] = ((AsnOctetString) seq.getElement(i)).getOctets();
            } catch (IOException | ClassCastException e) {
                throw new ParseException("ATSHashIndex holds a hash that is no octet string: " + e.getMessage(), 0);
            }
        }
        return result;
    }

    /**
     * The algorithm the hashes of the index are made with.
     */
    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Whether the index holds one hash per unsigned attribute value (ATSHashIndexV3) rather than one
     * per whole attribute (ATSHashIndex).
     */
    public boolean hashesEachValue() {
        return eachValue;
    }

    /**
     * The encoding of the ATSHashIndexV3 value (what an archive time stamp v3 covers of it).
     */
    public byte[] getEncodedIndex() {
        // Element 0 is the only value, the whole ATSHashIndex sequence.
        return getAttrValues().getElement(0).getEncoded();
    }

    /**
     * These getters return the internal arrays, not copies.
     */
    public byte[][] getCertificatesHashIndex() {
        return certificatesHashIndex;
    }

    public byte[][] getRevocationValuesHashIndex() {
        return crlsHashIndex;
    }

    public byte[][] getUnsignedAttributesHashIndex() {
        return unsignedAttrValuesHashIndex;
    }
}
