package welroren.archive.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A document of an archived portfolio ({@link ArchPortfolio}): its name and content, whether it is
 * signed and the signatures are valid, the signatures and the verification report, the metadata
 * (JSON) and the download count.
 */
public class ArchDocument extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long archPortfolioId;
    private Long documentId;
    private String documentName;
    private byte[] documentContent;
    /**
     * These are boxed, so they can be null when unset. Callers must check for null before
     * unboxing.
     */
    private Boolean hasSignature;
    private Boolean signatureValid;
    private byte[] signatures;
    private byte[] verificationReport;
    private byte[] metaData;
    /**
     * Null until set. Nothing here starts it at zero or counts it up.
     */
    private Long downloadCount;
    private Long uid;

    /**
     * defAttributes returns this shared array itself, so callers must not change it. Each name
     * here has a getter and setter of the same name below.
     */
    private static final String[] attributeNames = {"archPortfolioId", "documentId", "documentName", "documentContent",
        "hasSignature", "signatureValid", "signatures", "verificationReport", "metaData", "downloadCount", "uid"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only the portfolio id and the name are required. Content, signatures, report, metadata
        // and the counts may all be null.
        checkRequired("archPortfolioId", archPortfolioId);
        checkRequired("documentName", documentName);
    }

    /** The same as {@link #getId()}. */
    public Long getObjectId() {
        // Another name for the entity id; this class has no field of its own for it.
        return getId();
    }

    public Long getArchPortfolioId() {
        return archPortfolioId;
    }

    public void setArchPortfolioId(Long archPortfolioId) {
        this.archPortfolioId = archPortfolioId;
    }

    /** The same as {@link #getArchPortfolioId()}. */
    public Long getPortfolioId() {
        return archPortfolioId;
    }

    /** The same as {@link #setArchPortfolioId(Long)}. */
    public void setArchObjId(Long archObjId) {
        this.archPortfolioId = archObjId;
    }

    /**
     * The id of the workflow document that was archived.
     */
    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    /** The same as {@link #getDocumentName()}. */
    public String getFileName() {
        return documentName;
    }

    public byte[] getDocumentContent() {
        return documentContent;
    }

    public void setDocumentContent(byte[] documentContent) {
        this.documentContent = documentContent;
    }

    /** The same as {@link #getDocumentContent()}. */
    public byte[] getContent() {
        return documentContent;
    }

    /** The same as {@link #setDocumentContent(byte[])}. */
    public void setContent(byte[] content) {
        this.documentContent = content;
    }

    public Boolean getHasSignature() {
        return hasSignature;
    }

    public void setHasSignature(Boolean hasSignature) {
        this.hasSignature = hasSignature;
    }

    public Boolean getSignatureValid() {
        return signatureValid;
    }

    public void setSignatureValid(Boolean signatureValid) {
        this.signatureValid = signatureValid;
    }

    /**
     * The signatures of the document as JSON (UTF-8).
     */
    public byte[] getSignatures() {
        return signatures;
    }

    public void setSignatures(byte[] signatures) {
        this.signatures = signatures;
    }

    public byte[] getVerificationReport() {
        return verificationReport;
    }

    public void setVerificationReport(byte[] verificationReport) {
        this.verificationReport = verificationReport;
    }

    /** The same as {@link #getVerificationReport()}. */
    public byte[] getReport() {
        return verificationReport;
    }

    /**
     * The metadata as a JSON array (UTF-8).
     */
    public byte[] getMetaData() {
        return metaData;
    }

    public void setMetaData(byte[] metaData) {
        this.metaData = metaData;
    }

    public Long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(Long downloadCount) {
        this.downloadCount = downloadCount;
    }

    /**
     * The user id of the user who last changed the document.
     */
    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }
}
