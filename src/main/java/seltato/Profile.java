package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * A signed document as the verification sees it, whatever its format (a CMS signature, a signed
 * PDF): its signers (by index), their certificates, time stamps and revocation data, and the
 * signed content.
 */
public interface Profile {

    // ================= certificates and revocation data =============================================

    void addCertificate(AbstractCertificate c, int index) throws ParseException;

    /**
     * Takes no signer index, unlike addCertificate, addOcsp and addCrl.
     */
    void addSignerCertificate(X509CertImpl signerCert);

    void addOcsp(OcspResponse ocspResponse, int index);

    void addCrl(CertificateRevocationList crl, int index);

    /**
     * The OCSP response the document holds for the certificate (given by its encoding), or null.
     */
    byte[] hashData(byte[] serial, int index);

    /**
     * The OCSP responses the document holds for a signer.
     */
    byte[][] getCrlDigests(int index);

    /**
     * The CRLs the document holds for a signer.
     */
    CertificateRevocationList[] getOcspResponses(int index);

    X509CertImpl[] getCertificates(int index) throws ParseException;

    /**
     * The attribute certificates that come with the signer certificate.
     */
    List<AttributeCertificate> getRevocationsFor(X509CertImpl cert, int index) throws ParseException;

    // ================= signers ======================================================================

    int getSignerCount();

    /**
     * The certificate of a signer.
     */
    X509CertImpl getCertificateAt(int index) throws ParseException;

    /**
     * The signature value of a signer (what its signature time stamps cover).
     */
    byte[] getSignatureBytes(int index) throws ParseException;

    Digest getMessageDigest(int index) throws ParseException;

    ExpirationDates getSignerInfo(int index) throws ParseException;

    /**
     * The signing time a signer claims.
     */
    Date getTimestampDate(int index) throws ParseException;

    String getSignerName(int index) throws ParseException;

    String getDigestAlgorithm(int index) throws ParseException;

    String getSignatureAlgorithmName(int index) throws ParseException;

    String getContentType(int index) throws ParseException;

    String getAlgorithmName(int index) throws ParseException;

    /**
     * The reason, contact, location and sub filter a PDF signature dictionary states; null where the
     * format has none.
     */
    String getReason(int index) throws ParseException;

    String getContactInfo(int index) throws ParseException;

    /**
     * Unlike the other dictionary getters, this declares no ParseException, so implementations can
     * throw only unchecked exceptions here.
     */
    String getLocation(int index);

    String getSubFilter(int index) throws ParseException;

    /**
     * The attributes the signer claims (attributes of its certificate and attribute certificates).
     */
    String[] getAttributeStrings(int index);

    /**
     * Seal information and comment: only formats that carry them override these.
     */
    default boolean hasSealInfo(int index) {
        // Follows getSealInfo, so a format only needs to override getSealInfo. Overriding this
        // alone can make the two disagree.
        return null != getSealInfo(index);
    }

    default String getSealInfo(int index) {
        // Null here means the format carries no such value.
        return null;
    }

    default String getComment(int index) {
        return null;
    }

    /**
     * The name of a document signed: only formats that sign named documents override this.
     */
    default String getDocumentName(int index) {
        return null;
    }

    /**
     * The name of the signed content stored in the signature, see {@link #getDocumentName(int)}.
     */
    default String getEncodedContentName(int index) {
        // Formats that override only getDocumentName report the same name here.
        return getDocumentName(index);
    }

    // ================= content ======================================================================

    /**
     * The encapsulated content.
     */
    byte[] getEncodedData() throws IOException;

    byte[] getContentDigestAt(int index) throws IOException;

    /**
     * The encoded signed attributes (the bytes the signature covers).
     */
    byte[] getAttributeBytes(int index) throws IOException, ParseException;

    byte[] getEncodedContent(int index) throws IOException;

    /**
     * Whether the document carries the signed content itself.
     */
    boolean hasCertificates();

    /**
     * The encoding of the whole signed container (what archive time stamps cover).
     */
    byte[] getEncodedContainer(int index);

    /**
     * Checks that the encapsulated content is of the type the format requires.
     */
    void checkDefaultAlgorithm() throws ParseException;

    // ================= time stamps ==================================================================

    void addTimeStamp(TimeStampToken timeStamp, int index) throws ParseException;

    void addUnsignedTimeStamp(TimeStampToken timeStamp, int index) throws ParseException;

    boolean isTimestamped(int index);

    Date getRevocationTime(int index);

    TimeStampToken[] getTimeStampTokens(int index);

    TimeStampToken[] getArchiveTimeStamps(int index);

    /**
     * The archive time stamps (v3, with an ATSHashIndexV3) of a signer.
     */
    TimeStampToken[] getHashIndexTimeStamps(int index);

    boolean validateHashIndex(int signerIndex, int index) throws ParseException;

    AtsHashIndexV3Attribute buildHashIndex() throws ParseException;

    byte[] computeHashForIndex(int hia, byte[] def, int signerIndex) throws ParseException;

    byte[] computeHashWithIndex(AtsHashIndexV3Attribute ahi, byte[] def, int signerIndex)
            throws ParseException, IOException;

    boolean hasLongTermFlag(int index);

    // ================= verification =================================================================

    /**
     * Verifies a signer's signature over a detached content (or its hash).
     */
    boolean verifySignature(int index, byte[] content, DocumentSource source, byte[] contentHash, Date at,
                            Date signingTime, boolean allowNoOcsp, List<LogMessage> report)
            throws IOException, ParseException, CertException;

    boolean verifyTimestampDigest(int signerIndex, byte[] digest, Date requestedTime, boolean allowNoOcsp,
                                  List<LogMessage> report) throws IOException, ParseException, CertException;

    /**
     * Verifies a signer's signature over the encapsulated content at a time, with the chain of its
     * certificate.
     */
    boolean verifyAtTime(int signerIndex, Date at, CertChainValidator2 validator, boolean allowNoOcsp,
                         boolean strict, List<LogMessage> report) throws IOException, ParseException, CertException;

    // ================= the document =================================================================

    Integer getVersion();

    /**
     * The encoding of the document with what was added to it.
     */
    byte[] save() throws IOException, ParseException;

    void clearCache();

    /**
     * Releases what the document holds open.
     */
    void close();
}
