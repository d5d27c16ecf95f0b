package seltato;

import java.math.BigInteger;

/**
 * A time stamp request (RFC 3161) for a hash: asks the time stamp authority to include its
 * certificate in the answer.
 *
 * <pre>
 * TimeStampReq ::= SEQUENCE {
 *   version        INTEGER { v1(1) },
 *   messageImprint MessageImprint,
 *   reqPolicy      TSAPolicyId OPTIONAL,
 *   nonce          INTEGER OPTIONAL,
 *   certReq        BOOLEAN DEFAULT FALSE,
 *   extensions     [0] IMPLICIT Extensions OPTIONAL }
 * MessageImprint ::= SEQUENCE {
 *   hashAlgorithm  AlgorithmIdentifier,
 *   hashedMessage  OCTET STRING }
 * </pre>
 */
public class TimeStampRequest {

    private final byte[] hash;
    private final Asn1ObjectId hashAlgorithm;
    private final BigInteger nonce;

    /**
     * @param hash          the hash of the data to be stamped
     * @param hashAlgorithm the algorithm of the hash
     * @param nonce         the nonce the answer must repeat, or null for none
     */
    public TimeStampRequest(byte[] hash, Asn1ObjectId hashAlgorithm, BigInteger nonce) {
        this.hash = hash.clone();
        this.hashAlgorithm = hashAlgorithm;
        this.nonce = nonce;
    }

    public byte[] getHash() {
        return hash.clone();
    }

    public Asn1ObjectId getHashAlgorithm() {
        return hashAlgorithm;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    /**
     * The request as ASN.1 structure.
     */
    public Asn1Sequence toAsn() {
        Asn1Sequence messageImprint = new Asn1Sequence(true);
        messageImprint.addElement(new AlgorithmIdentifier(hashAlgorithm, AsnNull.NULL));
        messageImprint.addElement(new AsnOctetString(hash));

        Asn1Sequence request = new Asn1Sequence(true);
        request.addElement(new AsnInteger(BigInteger.ONE));
        request.addElement(messageImprint);
        if (null != nonce) {
            request.addElement(new AsnInteger(nonce));
        }
        request.addElement(new AsnBoolean(true));
        return request;
    }

    /**
     * The DER encoding of the request, as it is sent to the time stamp authority.
     */
    public byte[] getEncoded() {
        return toAsn().getEncoded();
    }
}
