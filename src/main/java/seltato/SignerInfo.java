package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A CMS SignerInfo (RFC 5652): who signed (issuer and serial number of the certificate), with
 * which digest and signature algorithm, the signed and unsigned attributes, and the signature.
 *
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version CMSVersion,
 *   sid SignerIdentifier,                    -- IssuerAndSerialNumber or [0] SubjectKeyIdentifier
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 *   signatureAlgorithm SignatureAlgorithmIdentifier,
 *   signature SignatureValue,
 *   unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * </pre>
 *
 * A signer info made for a signature still to be created carries the digest to be signed
 * ({@link #setDigestToSign(byte[])}) until the signature is set.
 */
public class SignerInfo extends AsnObject {

    /** id-aa-ets-archiveTimestampV2 (RFC 5126). */
    private static final byte[] ATTR_ARCHIVE_V2 = Asn1ObjectId.oid("1.2.840.113549.1.9.16.2.48");
    /** id-aa-signingCertificateV2 (RFC 5035). */
    private static final byte[] ATTR_SIGNING_CERT_V2 = Asn1ObjectId.oid("1.2.840.113549.1.9.16.2.47");
    /** The digest algorithm of an ESSCertIDv2 without one: SHA-256. */
    private static final byte[] DEFAULT_CERT_HASH = Asn1ObjectId.oid("2.16.840.1.101.3.4.2.1");
    /** The digest algorithm of an ESSCertID: SHA-1. */
    private static final byte[] SHA1 = Asn1ObjectId.oid("1.3.14.3.2.26");

    private final int version;
    private final IssuerAndSerial issuerAndSerial;
    private final byte[] subjectKeyIdentifier;
    private final AlgorithmIdentifier digestAlgorithm;
    private AttributeTable signedAttributes;
    private final AlgorithmIdentifier signatureAlgorithm;
    private AsnOctetString signature;
    private AttributeTable unsignedAttributes;
    private byte[] digestToSign;

    /**
     * Makes a signer info from its parts.
     *
     * @param signedAttributes   the signed attributes, or null
     * @param unsignedAttributes the unsigned attributes, or null
     */
    public SignerInfo(int version, IssuerAndSerial issuerAndSerial, AlgorithmIdentifier digestAlgorithm,
                      AttributeTable signedAttributes, AlgorithmIdentifier signatureAlgorithm, AsnOctetString signature,
                      AttributeTable unsignedAttributes) {
        this.version = version;
        this.issuerAndSerial = issuerAndSerial;
        this.subjectKeyIdentifier = null;
        this.digestAlgorithm = digestAlgorithm;
        this.signedAttributes = signedAttributes;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;
        this.unsignedAttributes = unsignedAttributes;
    }

    /**
     * Reads a signer info.
     *
     * @param strict whether a version other than 1 or 3 and elements after the unsigned
     *               attributes are refused
     * @throws ParseException when the structure is not a SignerInfo
     */
    public SignerInfo(Asn1Sequence sequence, boolean strict) throws ParseException {
        // Five elements are required: version, sid, digestAlgorithm, signatureAlgorithm and
        // signature. The signed and unsigned attributes are optional, so a complete SignerInfo has
        // five to seven elements.
        if (sequence == null || sequence.size() < 5) {
            throw new ParseException("A SignerInfo has at least five elements.", 0);
        }
        int i = 0;
        AsnObject element = sequence.getElement(i++);
        if (!(element instanceof AsnInteger)) {
            throw new ParseException("The version of the SignerInfo is missing.", 0);
        }
        // A version outside the int range keeps only its low 32 bits. With strict off, any version
        // is kept as read.
        version = ((AsnInteger) element).getBigInteger().intValue();
        if (strict && version != 1 && version != 3) {
            throw new ParseException("Unknown SignerInfo version " + version + ".", 0);
        }

        element = sequence.getElement(i++);
        if (element instanceof Asn1Sequence) {
            issuerAndSerial = new IssuerAndSerial((Asn1Sequence) element);
            subjectKeyIdentifier = null;
        } else if (element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTagNumber() == 0) {
            issuerAndSerial = null;
            subjectKeyIdentifier = octets(((Asn1TaggedObject) element).getObject(4));
        } else {
            throw new ParseException("The signer identifier of the SignerInfo is missing.", 0);
        }

        digestAlgorithm = new AlgorithmIdentifier(sequenceAt(sequence, i++, "digest algorithm"));

        // Index 2 is the last one the size check guarantees besides the two after it, so index 3
        // always exists. When it is not [0], it has to be the signature algorithm.
        element = sequence.getElement(i);
        // Here a [0] tag means signedAttrs, not a sid; i advances only when they are present.
        if (element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTagNumber() == 0) {
            signedAttributes = new AttributeTable((Asn1Sequence) ((Asn1TaggedObject) element).getObject(17));
            i++;
        }

        signatureAlgorithm = new AlgorithmIdentifier(sequenceAt(sequence, i++, "signature algorithm"));

        // The size check covers only five elements. With signed attributes the signature sits at
        // index 5, so its bounds are checked again here.
        if (i >= sequence.size() || !(sequence.getElement(i) instanceof AsnOctetString)) {
            throw new ParseException("The signature of the SignerInfo is missing.", 0);
        }
        signature = (AsnOctetString) sequence.getElement(i++);

        if (i < sequence.size()) {
            element = sequence.getElement(i);
            // Any element here that is not [1] stays unread. Only strict mode refuses it below;
            // otherwise it is dropped and not written back by toSequence.
            if (element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTagNumber() == 1) {
                unsignedAttributes = new AttributeTable((Asn1Sequence) ((Asn1TaggedObject) element).getObject(17));
                i++;
            }
        }
        if (strict && i < sequence.size()) {
            throw new ParseException("Unexpected element after the attributes of the SignerInfo.", 0);
        }
    }

    private static Asn1Sequence sequenceAt(Asn1Sequence sequence, int index, String what) throws ParseException {
        if (index >= sequence.size() || !(sequence.getElement(index) instanceof Asn1Sequence)) {
            throw new ParseException("The " + what + " of the SignerInfo is missing.", 0);
        }
        return (Asn1Sequence) sequence.getElement(index);
    }

    private static byte[] octets(AsnObject object) throws ParseException {
        try {
            // An OCTET STRING gives its octets; any other object gives its raw content. A read
            // error surfaces as a ParseException at offset 0.
            return object instanceof AsnOctetString ? ((AsnOctetString) object).getOctets() : object.getContent();
        } catch (IOException e) {
            throw new ParseException("Cannot read an octet string: " + e.getMessage(), 0);
        }
    }

    // ================= who signed ===================================================================

    /**
     * The issuer and serial number of the signer's certificate; null when the signer is named by
     * its key identifier.
     */
    public IssuerAndSerial getIssuerAndSerial() {
        return issuerAndSerial;
    }

    /**
     * The signer identifier: the issuer and serial number, or else the subject key identifier.
     */
    public Object getSignerId() {
        // Callers have to test the type: an IssuerAndSerial or a byte[]. The byte[] is the stored
        // array itself, not a copy.
        return issuerAndSerial != null ? issuerAndSerial : subjectKeyIdentifier;
    }

    /**
     * The signer for messages: serial number and issuer of the certificate, or the key
     * identifier.
     */
    public String getSignerName() {
        if (issuerAndSerial != null) {
            BigInteger serial = issuerAndSerial.getSerialNumber();
            DistinguishedName issuer = issuerAndSerial.getIssuer();
            // The serial is printed in hex, so serial 255 gives "SN=ff issued by ...". A missing
            // part prints as "?".
            return "SN=" + (serial != null ? serial.toString(16) : "?") + " issued by "
                    + (issuer != null ? issuer.toDisplayString() : "?");
        }
        return "key id " + (subjectKeyIdentifier != null ? HexUtil.toHex(subjectKeyIdentifier) : "?");
    }

    /**
     * The attribute certificates of the signer's roles (signed attribute signerAttributes), or
     * null.
     */
    public AttributeCertificate[] getSignerAttributes() {
        Attribute attribute = first(signedAttributes, Asn1ObjectId.ATTR_SIGNER_ATTRS);
        return attribute instanceof SignerAttributes ? ((SignerAttributes) attribute).getAttributes() : null;
    }

    // ================= algorithms ===================================================================

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public Asn1ObjectId getDigestOid() {
        return digestAlgorithm.getAlgorithm();
    }

    public Asn1ObjectId getDigestAlgorithmId() {
        return getDigestOid();
    }

    public String getDigestAlgorithmName() {
        Asn1ObjectId oid = getDigestOid();
        try {
            return DigestFactory.create(oid).getName();
        } catch (CertificateException2 e) {
            return oid.getIdentifier();
        }
    }

    /**
     * A new digest of the signer's digest algorithm.
     *
     * @throws ParseException when the algorithm is not supported
     */
    public Digest getDigest() throws ParseException {
        try {
            return DigestFactory.create(getDigestOid());
        } catch (CertificateException2 e) {
            // Unlike getDigestAlgorithmName, an unknown algorithm is an error here, because a
            // usable digest is needed.
            throw new ParseException("Unsupported digest algorithm " + getDigestOid().getIdentifier() + " in SignerInfo: "
                    + e.getMessage(), 0);
        }
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public String getSignatureAlgorithmName() {
        Asn1ObjectId oid = signatureAlgorithm.getAlgorithm();
        return oid.getShortName();
    }

    /**
     * The algorithms for messages: digest and signature algorithm.
     */
    public String getAlgorithmName() {
        return getDigestAlgorithmName() + " with " + getSignatureAlgorithmName();
    }

    // ================= signature ====================================================================

    public AsnOctetString getSignature() {
        return signature;
    }

    public void setSignature(AsnOctetString signature) {
        this.signature = signature;
        // Clearing the pending digest makes isTimeStamp false and sends getToBeSigned back to the
        // signed attributes.
        this.digestToSign = null;
    }

    /**
     * The signature value, or null when there is none yet.
     */
    public byte[] getSignatureBytes() throws ParseException {
        return signature != null ? octets(signature) : null;
    }

    /**
     * Sets the digest that the signature still to be made has to sign; see
     * {@link #getToBeSigned()}.
     */
    public void setDigestToSign(byte[] digest) {
        this.digestToSign = digest;
    }

    /**
     * The data the signature is made over: the digest set to be signed, else the DER encoding of
     * the signed attributes.
     */
    public byte[] getToBeSigned() {
        if (digestToSign != null) {
            // A copy is returned, so callers cannot change the stored digest.
            return digestToSign.clone();
        }
        // This is null when there is neither a pending digest nor signed attributes.
        return signedAttributes != null ? signedAttributes.getEncoded() : null;
    }

    /**
     * Whether this signer info stands for a time stamp still to be made over a digest.
     */
    public boolean isTimeStamp() {
        // This is true only between setDigestToSign and setSignature.
        return digestToSign != null;
    }

    /**
     * The digest the time stamp is made over; null for other signer infos.
     */
    public byte[] getTimeStampContent() {
        return digestToSign != null ? digestToSign.clone() : null;
    }

    // ================= attributes ===================================================================

    public AttributeTable getSignedAttributes() {
        return signedAttributes;
    }

    public AttributeTable getUnsignedAttributes() {
        return unsignedAttributes;
    }

    /**
     * The DER encoding of the signed attributes (a SET), or null when there are none.
     */
    public byte[] getEncodedSignedAttributes() {
        return signedAttributes != null ? signedAttributes.getEncoded() : null;
    }

    private static Attribute first(AttributeTable table, byte[] type) {
        if (table == null || type == null) {
            return null;
        }
        for (int i = 0; i < table.size(); i++) {
            Attribute attribute = table.get(i);
            if (attribute.getAttrType().matches(type)) {
                return attribute;
            }
        }
        return null;
    }

    private static List<Attribute> all(AttributeTable table, byte[] type) {
        List<Attribute> list = new ArrayList<>();
        if (table != null && type != null) {
            for (int i = 0; i < table.size(); i++) {
                Attribute attribute = table.get(i);
                if (attribute.getAttrType().matches(type)) {
                    list.add(attribute);
                }
            }
        }
        return list;
    }

    private static AsnObject firstValue(Attribute attribute) {
        Asn1Sequence values = attribute != null ? attribute.getAttrValues() : null;
        return values != null && values.size() > 0 ? values.getElement(0) : null;
    }

    /**
     * The message digest the signature covers (signed attribute messageDigest), or null.
     */
    public byte[] getMessageDigest() throws ParseException {
        AsnObject value = firstValue(first(signedAttributes, Asn1ObjectId.ID_MESSAGE_DIGEST));
        return value != null ? octets(value) : null;
    }

    /**
     * The digest of the signed content as the message digest attribute gives it.
     */
    public byte[] getAuthenticatedDigest() throws ParseException {
        return getMessageDigest();
    }

    /**
     * The signing time the signer claims (signed attribute signingTime), or null.
     */
    public Date getSigningTime() {
        AsnObject value = firstValue(first(signedAttributes, Asn1ObjectId.ID_SIGNING_TIME));
        return value instanceof Asn1Time ? ((Asn1Time) value).getDate() : null;
    }

    /**
     * The content type the signer signed (signed attribute contentType), or null.
     */
    public String getContentTypeName() {
        AsnObject value = firstValue(first(signedAttributes, Asn1ObjectId.ID_CONTENT_TYPE));
        return value instanceof Asn1ObjectId ? ((Asn1ObjectId) value).getShortName() : null;
    }

    /**
     * The hashes of the signing certificate in the signingCertificate (SHA-1) or
     * signingCertificateV2 attribute, or null when there is none.
     */
    public byte[][] getSigningCertHashes() throws ParseException {
        List<byte[]> hashes = new ArrayList<>();
        for (AsnObject certId : signingCertIds()) {
            Asn1Sequence id = (Asn1Sequence) certId;
            // An ESSCertID starts with its hash. An ESSCertIDv2 may put a hashAlgorithm SEQUENCE
            // first, in which case the hash is the second element.
            AsnObject hash = id.getElement(0) instanceof AsnOctetString ? id.getElement(0) : id.getElement(1);
            hashes.add(octets(hash));
        }
        // This is null, not an empty array, when there is no attribute or it lists no
        // certificates.
        return hashes.isEmpty() ? null : hashes.toArray(new byte[0][]);
    }

    /**
     * The digest algorithms of {@link #getSigningCertHashes()}, in the same order.
     */
    public Asn1ObjectId[] getSigningCertHashAlgorithms() throws ParseException {
        List<Asn1ObjectId> algorithms = new ArrayList<>();
        // v2 is decided by the same preference signingCertIds uses, so the algorithms line up with
        // the hashes one for one.
        boolean v2 = first(signedAttributes, ATTR_SIGNING_CERT_V2) != null;
        for (AsnObject certId : signingCertIds()) {
            Asn1Sequence id = (Asn1Sequence) certId;
            if (v2 && id.getElement(0) instanceof Asn1Sequence) {
                algorithms.add(new AlgorithmIdentifier((Asn1Sequence) id.getElement(0)).getAlgorithm());
            } else {
                // A v2 entry without a hashAlgorithm means SHA-256; a v1 entry always means SHA-1.
                algorithms.add(Asn1ObjectId.of(v2 ? DEFAULT_CERT_HASH : SHA1));
            }
        }
        return algorithms.isEmpty() ? null : algorithms.toArray(new Asn1ObjectId[0]);
    }

    /**
     * The ESSCertID(v2) entries of the signing certificate attribute.
     */
    private List<AsnObject> signingCertIds() throws ParseException {
        // When both attributes are present, only the v2 one is read.
        Attribute attribute = first(signedAttributes, ATTR_SIGNING_CERT_V2);
        if (attribute == null) {
            attribute = first(signedAttributes, Asn1ObjectId.ATTR_SIGNING_CERT);
        }
        List<AsnObject> ids = new ArrayList<>();
        AsnObject value = firstValue(attribute);
        // The value is a SEQUENCE whose first element lists the certificate IDs; any policies
        // after it are ignored. A value of another shape gives an empty list, not an error, but a
        // malformed entry is an error.
        if (value instanceof Asn1Sequence && ((Asn1Sequence) value).size() > 0
                && ((Asn1Sequence) value).getElement(0) instanceof Asn1Sequence) {
            for (AsnObject certId : (Asn1Sequence) ((Asn1Sequence) value).getElement(0)) {
                if (!(certId instanceof Asn1Sequence) || ((Asn1Sequence) certId).size() < 1) {
                    throw new ParseException("Malformed ESSCertID in the signing certificate attribute.", 0);
                }
                ids.add(certId);
            }
        }
        return ids;
    }

    // ================= time stamps ==================================================================

    /**
     * Whether the signature carries a signature time stamp.
     */
    public boolean isTimestamped() {
        return first(unsignedAttributes, Asn1ObjectId.ATTR_SIG_TIMESTAMP) != null;
    }

    /**
     * The time up to which revocations count against the signer: the time of the first signature
     * time stamp, null if the signer has none that can be read.
     */
    public Date getRevocationTime() {
        for (TimeStampToken token : getTimeStampTokens()) {
            try {
                // The first readable token wins. An unreadable one is logged and the next one is
                // tried.
                return token.getTstInfo().getGenTime();
            } catch (ParseException e) {
                Logger.logWarning("A signature time stamp cannot be read: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The signature time stamps (unsigned attributes), in their order; empty when there are none.
     */
    public TimeStampToken[] getTimeStampTokens() {
        List<TimeStampToken> tokens = new ArrayList<>();
        for (Attribute attribute : all(unsignedAttributes, Asn1ObjectId.ATTR_SIG_TIMESTAMP)) {
            // Attributes of this type that were not read as SignatureTimeStampAttribute are
            // skipped.
            if (attribute instanceof SignatureTimeStampAttribute) {
                tokens.add(((SignatureTimeStampAttribute) attribute).getTimeStampToken());
            }
        }
        return tokens.toArray(new TimeStampToken[0]);
    }

    /**
     * The archive time stamps (v2) of the unsigned attributes, in their order; empty when there
     * are none. One that cannot be read is logged and left out.
     */
    public TimeStampToken[] getArchiveTimeStamps() {
        List<TimeStampToken> tokens = new ArrayList<>();
        for (Attribute attribute : all(unsignedAttributes, ATTR_ARCHIVE_V2)) {
            AsnObject value = firstValue(attribute);
            if (value instanceof Asn1Sequence) {
                try {
                    // The first value of the attribute is taken as the time stamp token itself.
                    tokens.add(new TimeStampToken((Asn1Sequence) value));
                } catch (IOException | ParseException e) {
                    Logger.logWarning("Cannot read an archive time stamp: " + e.getMessage());
                }
            }
        }
        return tokens.toArray(new TimeStampToken[0]);
    }

    /**
     * The archive time stamps v3 of the unsigned attributes, or null when there are none.
     */
    public ArchiveTimeStampV3Attribute[] getArchiveTimeStampsV3() {
        List<ArchiveTimeStampV3Attribute> list = new ArrayList<>();
        if (unsignedAttributes != null) {
            for (int i = 0; i < unsignedAttributes.size(); i++) {
                if (unsignedAttributes.get(i) instanceof ArchiveTimeStampV3Attribute) {
                    list.add((ArchiveTimeStampV3Attribute) unsignedAttributes.get(i));
                }
            }
        }
        // This is null rather than an empty array when there are none, unlike
        // getArchiveTimeStamps.
        return list.isEmpty() ? null : list.toArray(new ArchiveTimeStampV3Attribute[0]);
    }

    /**
     * The index-th ATS hash index (v3) of the unsigned attributes, or null.
     */
    public AtsHashIndexV3Attribute getAtsHashIndex(int index) {
        int found = 0;
        if (unsignedAttributes != null) {
            for (int i = 0; i < unsignedAttributes.size(); i++) {
                if (unsignedAttributes.get(i) instanceof AtsHashIndexV3Attribute) {
                    // The index is 0-based and counts only hash index attributes; index 1 gives
                    // the second one. A negative index or one past the end gives null.
                    if (found++ == index) {
                        return (AtsHashIndexV3Attribute) unsignedAttributes.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first ATS hash index (v3) of the unsigned attributes, or null.
     */
    public AtsHashIndexV3Attribute getHashIndex() {
        return getAtsHashIndex(0);
    }

    /**
     * The message imprint of an archive time stamp v3 (ETSI EN 319 122-1): the hash, with the
     * algorithm of the hash index, over the content type, the hash of the content, the fields of
     * this signer info up to its signature, and the hash index.
     *
     * @param hashIndex the ATSHashIndexV3 of the archive time stamp.
     * @param contentType the encapsulated content type.
     * @param content the signed content (encapsulated or detached).
     */
    public byte[] computeHashWithIndex(AtsHashIndexV3Attribute hashIndex, Asn1ObjectId contentType, byte[] content) {
        Digest digest;
        try {
            digest = hashIndex.getHashAlgorithm().createDigest();
        } catch (CertificateException2 e) {
            Logger.logException(e);
            // An unsupported hash index algorithm is logged, and the imprint is then made with
            // SHA-256 instead.
            digest = new Sha256Digest();
        }
        // A separate digest is used for the content, so hashing the content does not feed the
        // imprint digest.
        Digest contentDigest = digest.newInstance();
        digest.update(contentType.getEncoded());
        // Null content is hashed as zero bytes.
        digest.update(contentDigest.digest(null == content ? new byte[0] : content));
        // The sequence is built from the current fields, so a missing signature is hashed as an
        // empty OCTET STRING.
        Asn1Sequence fields = toSequence();
        // version, sid, digestAlgorithm, signedAttrs, signatureAlgorithm and signature: all but
        // the unsigned attributes.
        int n = (unsignedAttributes != null && unsignedAttributes.size() > 0) ? fields.size() - 1 : fields.size();
        // The condition above must match the one in toSequence. Otherwise the signature would be
        // left out, or the unsigned attributes hashed in. Each element is hashed with its own tag
        // and length.
        for (int i = 0; i < n; i++) {
            digest.update(fields.getElement(i).getEncoded());
        }
        digest.update(hashIndex.getEncodedIndex());
        return digest.digest();
    }

    /**
     * The message imprint of the index-th archive time stamp v3, with the hash index it carries.
     *
     * @throws ParseException when there is no such time stamp or it carries no hash index
     */
    public byte[] computeHashForIndex(int index, Asn1ObjectId contentType, byte[] content) throws ParseException {
        ArchiveTimeStampV3Attribute[] stamps = getArchiveTimeStampsV3();
        // The index counts only the archive time stamp v3 attributes, in their order among the
        // unsigned attributes.
        if (null == stamps || index < 0 || index >= stamps.length) {
            throw new ParseException("There is no archive time stamp v3 with index " + index + ".", 0);
        }
        // The hash index used is the first one carried inside that time stamp's token, not one
        // from this signer info's own unsigned attributes.
        AtsHashIndexV3Attribute hashIndex = stamps[index].getTimeStampToken().getHashIndexes(0);
        if (null == hashIndex) {
            throw new ParseException("The archive time stamp v3 with index " + index + " carries no ATSHashIndexV3.", 0);
        }
        return computeHashWithIndex(hashIndex, contentType, content);
    }

    public void addAtsHashIndexV3(AtsHashIndexV3Attribute hashIndex) {
        addUnsigned(hashIndex);
    }

    /**
     * Adds the time stamp as a signature time stamp (unsigned attribute).
     */
    public void addAttribute(TimeStampToken timeStamp) {
        // The time stamp is appended at the end; the same token added twice appears twice.
        addUnsigned(new SignatureTimeStampAttribute(timeStamp));
    }

    /**
     * Removes the signature time stamp attributes that hold the time stamp (same encoding).
     */
    public void removeAttribute(TimeStampToken timeStamp) {
        if (unsignedAttributes == null || timeStamp == null) {
            return;
        }
        // Tokens are matched by their whole encoding, and every matching attribute is removed, not
        // just the first.
        byte[] encoded = timeStamp.getEncoded();
        AttributeTable kept = new AttributeTable();
        for (int i = 0; i < unsignedAttributes.size(); i++) {
            Attribute attribute = unsignedAttributes.get(i);
            boolean same = attribute instanceof SignatureTimeStampAttribute
                    && java.util.Arrays.equals(((SignatureTimeStampAttribute) attribute).getTimeStampToken().getEncoded(), encoded);
            if (!same) {
                kept.add(attribute);
            }
        }
        // An empty table is stored as null, so the getters and toSequence see no unsigned
        // attributes.
        unsignedAttributes = kept.size() > 0 ? kept : null;
    }

    private void addUnsigned(Attribute attribute) {
        // The table is created on the first addition.
        if (unsignedAttributes == null) {
            unsignedAttributes = new AttributeTable();
        }
        unsignedAttributes.add(attribute);
    }

    // ================= revocation data and counter signatures =======================================

    /**
     * The OCSP responses of the revocation values attribute (unsigned), or null when there is none.
     */
    public List<OcspResponse> getOcspResponses() {
        Attribute attribute = first(unsignedAttributes, Asn1ObjectId.ATTR_LTES);
        // Only the first revocation values attribute is read here; the others are in
        // getAdditionalOcspResponses.
        return attribute instanceof LtesRevocationValues ? ((LtesRevocationValues) attribute).getOcspResponses() : null;
    }

    /**
     * The OCSP responses of further revocation values attributes, or null when there are none.
     */
    public List<OcspResponse> getAdditionalOcspResponses() {
        List<Attribute> attributes = all(unsignedAttributes, Asn1ObjectId.ATTR_LTES);
        List<OcspResponse> responses = new ArrayList<>();
        // The loop starts at 1 to skip the attribute getOcspResponses already returns.
        for (int i = 1; i < attributes.size(); i++) {
            if (attributes.get(i) instanceof LtesRevocationValues) {
                responses.addAll(((LtesRevocationValues) attributes.get(i)).getOcspResponses());
            }
        }
        return responses.isEmpty() ? null : responses;
    }

    /**
     * The CRLs of the signer info; the revocation values read here carry OCSP responses only, so
     * there are none.
     */
    public List<CertificateRevocationList> getCrls() {
        return null;
    }

    /**
     * This signer info followed by its counter signatures (and theirs), in depth first order.
     */
    public SignerInfo[] getAllSignerInfos() {
        List<SignerInfo> list = new ArrayList<>();
        list.add(this);
        for (Attribute attribute : all(unsignedAttributes, Asn1ObjectId.ATTR_COUNTER_SIGNATURES)) {
            if (attribute instanceof CounterSignatures) {
                for (SignerInfo counter : ((CounterSignatures) attribute).getSignatures()) {
                    // The recursion gives depth first order. A, countersigned by B (itself
                    // countersigned by C) and by D, gives A, B, C, D.
                    list.addAll(java.util.Arrays.asList(counter.getAllSignerInfos()));
                }
            }
        }
        return list.toArray(new SignerInfo[0]);
    }

    // ================= encoding =====================================================================

    private Asn1Sequence toSequence() {
        // The sequence is rebuilt on every call, so encodings and lengths follow later changes to
        // the signature or the attributes.
        Asn1Sequence sequence = new Asn1Sequence(true);
        sequence.addElement(new AsnInteger(version));
        if (issuerAndSerial != null) {
            sequence.addElement(issuerAndSerial);
        } else {
            // A signer without issuer and serial is written under [0] with its key identifier.
            sequence.addElement(new Asn1TaggedObject(new AsnOctetString(subjectKeyIdentifier), 0, true));
        }
        sequence.addElement(digestAlgorithm);
        if (signedAttributes != null) {
            // The [0] tag marks signedAttrs and the [1] tag below marks unsignedAttrs; those two
            // numbers are what the reading constructor looks for.
            sequence.addElement(new Asn1TaggedObject(signedAttributes, 0, true));
        }
        sequence.addElement(signatureAlgorithm);
        // A signer info with no signature yet is written with an empty OCTET STRING, so the
        // structure stays complete.
        sequence.addElement(signature != null ? signature : new AsnOctetString(new byte[0]));
        // An empty unsigned table is left out as if absent.
        if (unsignedAttributes != null && unsignedAttributes.size() > 0) {
            sequence.addElement(new Asn1TaggedObject(unsignedAttributes, 1, true));
        }
        return sequence;
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        toSequence().encodeTo(out);
    }

    @Override
    public long getEncodedLength() {
        return toSequence().getEncodedLength();
    }

    @Override
    public long getContentLength() {
        return toSequence().getContentLength();
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) throws ParseException {
        StringBuilder sb = new StringBuilder();
        // omitIndent drops the indent of the first line only.
        sb.append(omitIndent ? "" : indent).append("SignerInfo version ").append(version).append('\n');
        sb.append(indent).append("  signer: ").append(getSignerName()).append('\n');
        sb.append(indent).append("  digest algorithm: ").append(getDigestAlgorithmName()).append('\n');
        if (signedAttributes != null) {
            sb.append(indent).append("  signed attributes:\n").append(signedAttributes.toIndentedString(indent + "    ", false));
        }
        sb.append(indent).append("  signature algorithm: ").append(getSignatureAlgorithmName()).append('\n');
        if (unsignedAttributes != null) {
            sb.append(indent).append("  unsigned attributes:\n").append(unsignedAttributes.toIndentedString(indent + "    ", false));
        }
        return sb.toString();
    }
}
