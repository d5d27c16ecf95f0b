package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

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
        // Copied so that later changes to the caller's array cannot change the stamped hash. A
        // null hash throws NullPointerException here.
        this.hash = hash.clone();
        this.hashAlgorithm = hashAlgorithm;
        this.nonce = nonce;
    }

    /**
     * Reads a DER encoded time stamp request: its hash, hash algorithm and nonce.
     *
     * @throws ParseException if the data is no time stamp request
     */
    public static TimeStampRequest parse(byte[] der) throws ParseException {
        AsnObject parsed = Asn1Parser.parse(der);
        // Only the version and the message imprint are required. The version's value is not
        // checked, and any later fields are optional.
        if (!(parsed instanceof Asn1Sequence) || ((Asn1Sequence) parsed).size() < 2
                || !(((Asn1Sequence) parsed).getElement(0) instanceof AsnInteger)
                || !(((Asn1Sequence) parsed).getElement(1) instanceof Asn1Sequence)) {
            throw new ParseException("No time stamp request: " + parsed, 0);
        }
        Asn1Sequence request = (Asn1Sequence) parsed;
        Asn1Sequence messageImprint = (Asn1Sequence) request.getElement(1);
        if (messageImprint.size() != 2 || !(messageImprint.getElement(0) instanceof Asn1Sequence)
                || !(messageImprint.getElement(1) instanceof AsnOctetString)) {
            throw new ParseException("No message imprint in the time stamp request: " + messageImprint, 0);
        }
        // Only the algorithm OID is kept. Any parameters of the hash algorithm in the request are
        // dropped.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier((Asn1Sequence) messageImprint.getElement(0));
        byte[] hash;
        try {
            hash = messageImprint.getElement(1).getContent();
        } catch (IOException e) {
            throw new ParseException("Cannot read the hash of the time stamp request: " + e.getMessage(), 0);
        }
        // the nonce is the only INTEGER after the message imprint
        BigInteger nonce = null;
        // If more than one INTEGER follows the imprint, the last one is kept.
        for (int i = 2; i < request.size(); i++) {
            if (request.getElement(i) instanceof AsnInteger) {
                nonce = ((AsnInteger) request.getElement(i)).getBigInteger();
            }
        }
        return new TimeStampRequest(hash, algorithm.getAlgorithm(), nonce);
    }

    public byte[] getHash() {
        // A copy, so callers cannot change the hash this request stamps.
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
        // The hash algorithm parameters are always encoded as NULL, whatever the parsed request
        // held.
        messageImprint.addElement(new AlgorithmIdentifier(hashAlgorithm, AsnNull.NULL));
        messageImprint.addElement(new AsnOctetString(hash));

        // DER needs this field order: version, imprint, nonce, then certReq. reqPolicy and
        // extensions are never written.
        Asn1Sequence request = new Asn1Sequence(true);
        request.addElement(new AsnInteger(BigInteger.ONE));
        request.addElement(messageImprint);
        if (null != nonce) {
            request.addElement(new AsnInteger(nonce));
        }
        // certReq defaults to FALSE, so TRUE must be written to get the authority's certificate
        // back. Because of this, and the dropped fields, the encoding of a parsed request can
        // differ from the bytes it was parsed from.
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
