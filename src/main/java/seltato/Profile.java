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

    // ================= the document =================================================================

    /**
     * The version of the format.
     */
    Integer getVersion();

    /**
     * The DER or file encoding of the whole signed document.
     */
    byte[] getEncoded();

    byte[] getEncodedData() throws IOException;

    /**
     * The signed content when the document encapsulates it, else null.
     */
    byte[] getContent();

    byte[] getContentBytes() throws IOException;

    /**
     * Whether the document carries the signed content itself.
     */
    boolean isEncapsulated();

    /**
     * Checks that the document is encoded as its format requires.
     *
     * @throws ParseException when it is not
     */
    void checkEncoding() throws ParseException;

    /**
     * Whether the document could be read and holds at least one signature.
     */
    boolean isValid();

    /**
     * Releases what the document holds open.
     */
    void close();

    /**
     * The name of a document signed (for documents signing several).
     */
    String getDocumentName(int index);

    // ================= signers ======================================================================

    int getSignerCount();

    int getCount();

    int getSignatureCount();

    /**
     * The signature value (bytes) of a signer.
     */
    byte[] getSignature(int signerIndex);

    byte[] getSignatureValue(int signerIndex);

    /**
     * The bytes the signer's signature covers.
     */
    byte[] getSignedBytes(int signerIndex);

    Digest getMessageDigest(int signerIndex) throws ParseException;

    String getSignerName(int signerIndex) throws ParseException;

    X509CertImpl getSignerCertificate(int signerIndex) throws ParseException;

    X509CertImpl getCertificateAt(int index) throws ParseException;

    /**
     * The certificates that came with the signature of a signer (its chain).
     */
    X509CertImpl[] getCertificates(int signerIndex) throws ParseException;

    void addSignerCertificate(X509CertImpl certificate);

    List<AttributeCertificate> getAttributeCertificates(X509CertImpl signerCertificate, int signerIndex)
            throws ParseException;

    /**
     * The attributes the signer claims for himself (roles), as text.
     */
    String[] getClaimedSignerAttributes(int signerIndex);

    /**
     * The signing time the signer claims.
     */
    Date getSigningTime(int signerIndex);

    Date getSigningDate(int signerIndex);

    String getSignReason(int signerIndex);

    String getSignContact(int signerIndex);

    String getLocation(int signerIndex);

    String getComment(int signerIndex);

    boolean hasSealInfo(int signerIndex);

    String getSealInfo(int signerIndex);

    /**
     * Verifies the signature of a signer at the given time, with the chain of its certificate.
     *
     * @param exceptions receives the problems found; may be null
     */
    boolean verify(int signerIndex, Date at, CertChainValidator2 validator, boolean checkRevocation, boolean strict,
                   List<ValidationException> exceptions) throws IOException, ParseException, CertException;

    /**
     * Verifies the signature of a signer over the content the document encapsulates, at the given
     * time; the findings go to the report.
     */
    boolean verifyEncapsulated(int signerIndex, Date at, CertChainValidator2 validator, boolean allowNoOcsp, boolean strict,
                               List<LogMessage> report) throws IOException, ParseException, CertException;

    // ================= time stamps and revocation data ==============================================

    void addTimeStamp(TimeStampToken timeStamp, int signerIndex) throws ParseException;

    TimeStampToken[] getTimeStamps(int signerIndex);

    /**
     * The data the signature time stamps of a signer cover.
     */
    byte[] getTimeStampedContent(int signerIndex) throws ParseException;

    TimeStampToken[] getArchiveTimeStamps(int signerIndex);

    byte[] getArchiveTimeStampedContent(int signerIndex) throws ParseException;

    TimeStampToken[] getArchiveTimeStampsV3(int signerIndex);

    boolean isAtsHashIndexValid(int signerIndex, int index) throws ParseException;

    byte[] getArchiveTimeStampV3Hash(int index, byte[] document, int signerIndex) throws ParseException;

    void addOcspResponse(byte[] ocspResponse, int signerIndex) throws ParseException;

    /**
     * The OCSP response the document holds for the certificate, or null.
     */
    byte[] findOcspResponse(byte[] encodedCertificate, int signerIndex) throws ParseException;
}
