/*
 * Models RSASSA-PSS parameters, built either from a hash OID and a salt length or by parsing a
 * sequence of context-tagged elements. Parsing starts from the SHA-1, MGF1, salt 20 and trailer 1
 * defaults, lets each tag override one of them, and then rejects combinations it does not support.
 * Encoding never keeps a stored sequence: buildAsn1 rebuilds one on every call and leaves out each
 * field that equals its default. The two flags record whether parsed input carried NULL
 * parameters, so that re-encoding writes them again.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * RSASSA-PSS parameters:
 *
 * <pre>
 * RSASSA-PSS-params ::= SEQUENCE {
 * hashAlgorithm      [0] HashAlgorithm           DEFAULT sha1,
 * maskGenAlgorithm   [1] MaskGenAlgorithm        DEFAULT mgf1SHA1,
 * saltLength         [2] INTEGER                 DEFAULT 20,
 * trailerField       [3] INTEGER                 DEFAULT 1 }
 * </pre>
 */
public class RsaPssParams extends AsnObject implements AsnEncodable {

    /**
     * When encoding, this is written both as the PSS hash and as the MGF1 hash, since parsing
     * rejects params where the two differ.
     */
    private Asn1ObjectId hashAlgorithm;

    /**
     * The default 20 stays in place when a parsed sequence has no tag 2.
     */
    private int saltLength = 20;

    /**
     * Set when the parsed tag 0 AlgorithmIdentifier had any parameters element, and buildAsn1 then
     * writes AsnNull.NULL as that parameter.
     */
    private boolean hasNullParam;

    /**
     * Set when the MGF1 parameters had a second, NULL element, so buildAsn1 adds it again.
     */
    private boolean hasNullMgfParam;

    /**
     * Leaves both NULL flags false, so the encoding has no NULL parameters.
     */
    public RsaPssParams(Asn1ObjectId hashAlgorithm, int saltLength) {
        this.hashAlgorithm = hashAlgorithm;
        this.saltLength = saltLength;
    }

    /**
     * Passing null for digestOid skips the check against the signer's hash algorithm.
     */
    public RsaPssParams(Asn1Sequence pssParamsSeq, Asn1ObjectId digestOid)
            throws ParseException {
        // set MGF1 parameters defaults if omitted in the PSS params:
        hashAlgorithm = Asn1ObjectId.getInstance(Asn1ObjectId.SHA1);
        // The MGF1 hash starts as SHA-1 too, so params that set only tag 0 to another hash fail
        // the MGF1 check below.
        Asn1ObjectId maskGenAlgorithm = Asn1ObjectId.getInstance(Asn1ObjectId.MGF1);
        Asn1ObjectId mgfParamsHashAlg = Asn1ObjectId.getInstance(Asn1ObjectId.SHA1);
        // the default value for the PSS trailer "bc" is 1
        int trailerField = 1;
        // Every element must be an Asn1TaggedObject or the cast fails. Order is not checked, and a
        // repeated tag overwrites the earlier value.
        for (int i = 0; i < pssParamsSeq.size(); i++) {
            Asn1TaggedObject pssElem = (Asn1TaggedObject) pssParamsSeq.getElement(i);
            int tag = pssElem.getTagNo();
            AsnObject contextSpecific = pssElem.getObject();
            switch (tag) {
                case 0 -> { // HashAlgorithm AlgorithmIdentifier
                    AlgorithmIdentifier alg = new AlgorithmIdentifier((Asn1Sequence) contextSpecific);
                    this.hashAlgorithm = alg.getAlgorithm();
                    hasNullParam = alg.getParameters() != null;
                }
                case 1 -> { //MGF1 Generation AlgorithmIdentifier
                    AlgorithmIdentifier mgfaid = new AlgorithmIdentifier((Asn1Sequence) contextSpecific);
                    maskGenAlgorithm = mgfaid.getAlgorithm();
                    Asn1Sequence params = (Asn1Sequence) mgfaid.getParameters();
                    switch (params.size()) {
                        case 1:  // expected, hash alg oid parameter, handled below
                            break;
                        case 2:  // there may be an additional parameter which is null.
                            if (!(params.getElement(1) instanceof AsnNull)) {
                                throw new ParseException(
                                        "The 2nd. PSS mask generation function's parameter needs to be null. "
                                                + params, 0);
                            } else {
                                hasNullMgfParam = true;
                            }
                            break;
                        default:  // something malicious or strange.
                            throw new ParseException(
                                    "The PSS mask generation function needs to have "
                                            + "exactly 1 or 2 parameters, not " + params.size(), 0);
                    }
                    // Element 0 of the MGF1 parameters is read as the MGF1 hash OID in both the
                    // one-element and two-element cases.
                    mgfParamsHashAlg = (Asn1ObjectId) params.getElement(0);
                }
                case 2 -> { // salt length
                    AsnInteger saltLenAsn1 = (AsnInteger) contextSpecific;
                    saltLength = saltLenAsn1.getBigInteger().intValue();
                }
                case 3 -> { // trailerfield
                    AsnInteger trailerFieldAsn1 = (AsnInteger) contextSpecific;
                    trailerField = trailerFieldAsn1.getBigInteger().intValue();
                }
                default -> throw new ParseException("RSASSA-PSS-params contain unknown tag " + tag,
                        0);
            }
        }

        // For example, a SHA-256 digestOid with params that omit tag 0 fails here, because
        // hashAlgorithm is still SHA-1.
        if ((null != digestOid) && !hashAlgorithm.equals(digestOid)) {
            throw new ParseException("The SignerInfo's hash algorithm " + digestOid
                    + " does not match the PSS hash algorithm " + this.hashAlgorithm + ".", 0);
        }
        // Only MGF1 is supported as a mask generation function.
        if (!maskGenAlgorithm.matches(Asn1ObjectId.MGF1)) {
            throw new ParseException(
                    "The PSS " + "mask generation function " + maskGenAlgorithm
                            + " is not supported. Only MGF1 is supported.", 0);
        }
        // The MGF1 hash must equal the PSS hash.
        if (!mgfParamsHashAlg.equals(hashAlgorithm)) {
            throw new ParseException("The PSS MGF1 hash algorithm " + mgfParamsHashAlg
                    + " does not match the PSS hash algorithm " + hashAlgorithm + ".", 0);
        }
        // Only trailer 1, the 0xBC trailer octet, is accepted.
        if (trailerField != 1) {
            throw new ParseException("The PSS trailer is not 1 but " + trailerField, 0);
        }
    }

    public Asn1ObjectId getHashAlgorithm() {
        return hashAlgorithm;
    }

    public int getSaltLength() {
        return saltLength;
    }

    /**
     * Builds a new sequence on each call. For SHA-256 with salt 32 it holds tags 0, 1 and 2. For
     * SHA-1 with salt 20 it is empty, because every field is at its default.
     */
    private final Asn1Sequence buildAsn1() {
        Asn1Sequence pssParamsSeq = new Asn1Sequence(true);
        if (!hashAlgorithm.matches(Asn1ObjectId.SHA1)) {
            AlgorithmIdentifier alg = new AlgorithmIdentifier(hashAlgorithm,
                    hasNullParam ? AsnNull.NULL : null);
            Asn1TaggedObject pssElem = new Asn1TaggedObject(alg, 0, false);
            pssParamsSeq.addElement(pssElem);
        }
        if (!hashAlgorithm.matches(Asn1ObjectId.SHA1)) {
            Asn1Sequence params = new Asn1Sequence(true);
            params.addElement(hashAlgorithm);
            // Keeps a parsed two-element MGF1 parameter list at two elements when it is
            // re-encoded.
            if (hasNullMgfParam) {
                params.addElement(AsnNull.NULL);
            }
            AlgorithmIdentifier mgfaid = new AlgorithmIdentifier(
                    Asn1ObjectId.getInstance(Asn1ObjectId.MGF1), params);
            Asn1TaggedObject pssElem = new Asn1TaggedObject(mgfaid, 1, false);
            pssParamsSeq.addElement(pssElem);
        }
        if (saltLength != 20) {
            Asn1TaggedObject pssElem = new Asn1TaggedObject(
                    new AsnInteger(BigInteger.valueOf(saltLength)), 2, false);
            pssParamsSeq.addElement(pssElem);
        }
        // The default trailer field is 1, so it is skipped
        return pssParamsSeq;
    }

    /**
     * Each of these overrides calls buildAsn1 again rather than reusing one built sequence.
     */
    @Override
    public byte[] getContent() {
        return buildAsn1().getContent();
    }

    @Override
    public void encodeTo(OutputStream outputStream) throws IOException {
        buildAsn1().encodeTo(outputStream);
    }

    @Override
    public long getContentLength() {
        return buildAsn1().getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return buildAsn1().getEncodedLength();
    }

    @Override
    public String toIndentedString(String newLinePrefix, boolean haveMultipleSections)
            throws ParseException {
        return buildAsn1().toIndentedString(newLinePrefix, haveMultipleSections);
    }

}
