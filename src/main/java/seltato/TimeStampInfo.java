package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A time stamp token (RFC 3161) with the content of its TSTInfo read out: the hash it stamps
 * (message imprint), the time it was made, the time stamp authority. It checks the stamped hash
 * and the token's signature and certificate chain.
 *
 * <pre>
 * TSTInfo ::= SEQUENCE { version, policy, messageImprint MessageImprint, serialNumber,
 *   genTime GeneralizedTime, accuracy OPTIONAL, ordering DEFAULT FALSE, nonce OPTIONAL,
 *   tsa [0] GeneralName OPTIONAL, extensions [1] IMPLICIT Extensions OPTIONAL }
 * MessageImprint ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashedMessage OCTET STRING }
 * </pre>
 */
public class TimeStampInfo extends AsnObject {

    private final TimeStampToken token;
    private AlgorithmIdentifier hashAlgorithm;
    private byte[] hashedMessage;
    private Date genTime;
    private DistinguishedName tsa;

    public TimeStampInfo(TimeStampToken token) throws ParseException {
        this.token = token;
        readTstInfo();
    }

    /**
     * Reads the time stamp token (a ContentInfo).
     */
    public TimeStampInfo(Asn1Sequence tokenSequence) throws ParseException {
        this(toToken(tokenSequence));
    }

    /**
     * Reads the DER encoded time stamp token from the stream.
     */
    public TimeStampInfo(InputStream in) throws ParseException {
        this(toToken(in));
    }

    private static TimeStampToken toToken(Asn1Sequence sequence) throws ParseException {
        try {
            return new TimeStampToken(sequence);
        } catch (IOException e) {
            throw new ParseException("Cannot read the time stamp token: " + e.getMessage(), 0);
        }
    }

    private static TimeStampToken toToken(InputStream in) throws ParseException {
        try {
            AsnObject object = Asn1Parser.parse(in);
            if (!(object instanceof Asn1Sequence)) {
                throw new ParseException("A time stamp token is a sequence.", 0);
            }
            return toToken((Asn1Sequence) object);
        } catch (IOException e) {
            throw new ParseException("Cannot read the time stamp token: " + e.getMessage(), 0);
        }
    }

    private void readTstInfo() throws ParseException {
        byte[] content;
        try {
            content = token.signedData.getContentInfo().getContentBytes();
        } catch (IOException e) {
            throw new ParseException("Cannot read the TSTInfo of the time stamp: " + e.getMessage(), 0);
        }
        if (content == null) {
            throw new ParseException("The time stamp token has no TSTInfo.", 0);
        }
        AsnObject parsed = Asn1Parser.parse(content);
        // The first five elements are mandatory: version, policy, messageImprint, serialNumber and
        // genTime. That is why the imprint is read at index 2 and genTime at index 4.
        if (!(parsed instanceof Asn1Sequence) || ((Asn1Sequence) parsed).size() < 5) {
            throw new ParseException("The TSTInfo of the time stamp is not a sequence of at least five elements.", 0);
        }
        Asn1Sequence tstInfo = (Asn1Sequence) parsed;
        AsnObject imprint = tstInfo.getElement(2);
        if (!(imprint instanceof Asn1Sequence) || ((Asn1Sequence) imprint).size() != 2) {
            throw new ParseException("The message imprint of the time stamp is malformed.", 0);
        }
        hashAlgorithm = new AlgorithmIdentifier((Asn1Sequence) ((Asn1Sequence) imprint).getElement(0));
        try {
            hashedMessage = ((AsnOctetString) ((Asn1Sequence) imprint).getElement(1)).getOctets();
        } catch (IOException | ClassCastException e) {
            throw new ParseException("The hashed message of the time stamp is malformed.", 0);
        }
        AsnObject time = tstInfo.getElement(4);
        if (!(time instanceof Asn1Time)) {
            throw new ParseException("The time of the time stamp is missing.", 0);
        }
        genTime = ((Asn1Time) time).getDate();
        // The optional fields follow from index 5 (accuracy, ordering, nonce, tsa [0], extensions
        // [1]). Only tsa is read; if several elements carry tag 0, the last one wins.
        for (int i = 5; i < tstInfo.size(); i++) {
            AsnObject element = tstInfo.getElement(i);
            if (element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTagNumber() == 0) {
                // tsa: a GeneralName; only its directoryName [4] form names a DN
                AsnObject name = ((Asn1TaggedObject) element).getObject();
                if (name instanceof Asn1TaggedObject && ((Asn1TaggedObject) name).getTagNumber() == 4) {
                    AsnObject dn = ((Asn1TaggedObject) name).getObject();
                    if (dn instanceof Asn1Sequence) {
                        tsa = new DistinguishedName((Asn1Sequence) dn);
                    }
                }
            }
        }
    }

    // ================= content ======================================================================

    public TimeStampToken getToken() {
        return token;
    }

    /**
     * The time the time stamp was made (genTime).
     */
    public Date getGenTime() {
        return genTime;
    }

    /**
     * Same value as getGenTime().
     */
    public Date getTime() {
        return genTime;
    }

    public Date getDate() {
        return genTime;
    }

    /**
     * The hash algorithm of the stamped hash.
     */
    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Same value as getHashAlgorithm().
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        return hashAlgorithm;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return hashAlgorithm;
    }

    /**
     * The object identifier of the stamped hash's algorithm.
     */
    public Asn1ObjectId getDigestInfo() {
        return hashAlgorithm.getAlgorithm();
    }

    /**
     * The stamped hash (hashedMessage of the message imprint).
     */
    public byte[] getMessageImprint() {
        // A copy, so callers cannot change the stamped hash.
        return hashedMessage.clone();
    }

    /**
     * The time stamp authority as the TSTInfo names it, or null when it names none (or not by a
     * distinguished name).
     */
    public DistinguishedName getTsa() {
        return tsa;
    }

    /**
     * The certificate that signed the time stamp.
     */
    public X509CertImpl getSignerCertificate() throws ParseException {
        return token.signedData.getSignerCertificate(0);
    }

    // ================= checks =======================================================================

    /**
     * Whether the time stamp stamps exactly this hash.
     */
    public boolean verifyHash(byte[] hash) {
        // A null hash never matches.
        return hash != null && Arrays.equals(hash, hashedMessage);
    }

    /**
     * Whether the time stamp stamps the hash of the data (with its own hash algorithm).
     */
    private boolean stampsContent(byte[] content) throws ParseException {
        try {
            Digest digest = DigestFactory.create(hashAlgorithm.getAlgorithm());
            return verifyHash(digest.digest(content));
        } catch (CertificateException2 e) {
            throw new ParseException("Unsupported hash algorithm of the time stamp: " + e.getMessage(), 0);
        }
    }

    /**
     * Checks the time stamp: the stamped hash (the given hash, else the hash of the content), its
     * time (not later than now plus the tolerance), its signature and the certificate chain of its
     * signer (at the time of the stamp).
     *
     * @param content          the stamped data, or null when hash is given
     * @param hash             the stamped hash, or null to hash the content
     * @param now              the time of the check
     * @param chainValidator   the validator of the signer's chain
     * @param summary          receives a line per finding
     * @param details          receives the messages of the chain check
     * @param attributeCerts   not read here
     * @param report           receives the messages of the signature check
     * @param toleranceSeconds how far the stamp may lie in the future
     * @param baseProfile      not read here
     * @param strict           whether a chain to a trusted issuer is required
     * @return whether every check passed
     */
    public boolean verify(byte[] content, byte[] hash, Date now, CertChainValidator2 chainValidator, List<String> summary,
                          List<String> details, List<AttributeCertificate> attributeCerts, List<LogMessage> report,
                          long toleranceSeconds, boolean baseProfile, boolean strict) throws ParseException {
        // A given hash takes precedence and the content is then not hashed. With both null the
        // check fails. The remaining checks still run, so the summary collects every finding.
        boolean ok = hash != null ? verifyHash(hash) : content != null && stampsContent(content);
        if (!ok) {
            summary.add("The time stamp of " + genTime + " does not stamp the data.");
        }
        // The tolerance is in seconds and the times in milliseconds. With a tolerance of 60 and
        // now at 12:00:00, a genTime up to 12:01:00 passes. Without now, this check is skipped.
        if (now != null && genTime.getTime() > now.getTime() + toleranceSeconds * 1000L) {
            summary.add("The time stamp of " + genTime + " lies in the future.");
            ok = false;
        }
        try {
            if (!token.verify(now, report)) {
                summary.add("The signature of the time stamp of " + genTime + " is not valid.");
                ok = false;
            }
        } catch (CertException e) {
            summary.add("The signature of the time stamp of " + genTime + " cannot be checked: " + e.getMessage());
            ok = false;
        }
        if (chainValidator != null) {
            // The chain is validated at the time of the stamp, not at now.
            int result = chainValidator.validateChain(getSignerCertificate(), genTime, details, null);
            // Without strict, only INVALID fails; any other result that is not VALID is accepted.
            // With strict, everything but VALID fails.
            if (result != CertChainValidator2.VALID && (strict || result == CertChainValidator2.INVALID)) {
                summary.add("The certificate chain of the time stamp authority is not valid.");
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Checks an archive time stamp over a hash tree: it has to stamp one of the two hashes (the
     * hash of the sorted tree, or the binary sorted form), its signature and the chain of its
     * signer.
     *
     * @return whether the time stamp is valid for one of the hashes
     */
    public boolean verifyHashes(byte[] hash, byte[] sortedHash, Date at, CertChainValidator2 chainValidator,
                                List messages, List reasons, List warnings, List logMessages, int documentId,
                                boolean checkSignature, boolean checkCertValidity) throws ParseException {
        // Either of the two hashes is enough. Unlike verify(), this method stops at the first
        // failed check.
        if (!verifyHash(hash) && !verifyHash(sortedHash)) {
            addTo(reasons, "The archive time stamp of " + genTime + " stamps none of the hashes of document " + documentId + ".");
            return false;
        }
        if (checkSignature) {
            try {
                // The signature is checked at the given time, while the chain below is checked at
                // genTime.
                if (!token.verify(at, logMessages)) {
                    addTo(reasons, "The signature of the archive time stamp of " + genTime + " is not valid.");
                    return false;
                }
            } catch (CertException e) {
                addTo(reasons, "The signature of the archive time stamp of " + genTime + " cannot be checked: " + e.getMessage());
                return false;
            }
        }
        if (checkCertValidity && chainValidator != null) {
            List<String> chainMessages = new java.util.ArrayList<>();
            int result = chainValidator.validateChain(getSignerCertificate(), genTime, chainMessages, null);
            for (String message : chainMessages) {
                // The chain messages are warnings when the chain is valid and reasons when it is
                // not.
                addTo(result == CertChainValidator2.VALID ? warnings : reasons, message);
            }
            if (result != CertChainValidator2.VALID) {
                return false;
            }
        }
        addTo(messages, "The archive time stamp of " + genTime + " is valid.");
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void addTo(List list, String message) {
        if (list != null) {
            list.add(message);
        }
    }

    // ================= encoding =====================================================================

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        // The whole token is encoded, not only the TSTInfo read from it.
        token.encodeTo(out);
    }

    @Override
    public long getEncodedLength() {
        return token.getEncodedLength();
    }

    @Override
    public long getContentLength() {
        return token.getContentLength();
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        return (omitIndent ? "" : indent) + "TimeStamp of " + genTime + " over "
                + HexUtil.toHex(hashedMessage) + (tsa != null ? " by " + tsa.getName() : "");
    }
}
