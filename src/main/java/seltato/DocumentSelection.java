package seltato;

/**
 * Which files of a portfolio go into a download or a mail: the documents, the signatures, the
 * protocol (activity log), the verification reports, the uploaded attachments and the files
 * uploaded by signers, and whether documents whose signatures were invalidated are included.
 */
public class DocumentSelection {

    private boolean documents;
    private boolean signatures;
    private boolean protocol;
    private boolean verificationReports;
    /**
     * Attachments and uploads are on for a new selection; all other parts are off.
     */
    private boolean attachments = true;
    private boolean uploads = true;
    private boolean invalidatedDocuments;

    /**
     * True when anything besides the invalidated documents flag is selected.
     */
    public boolean hasSelection() {
        // Attachments and uploads are not counted either. A new instance therefore reports no
        // selection, even though those two are on by default.
        return documents || signatures || protocol || verificationReports;
    }

    public boolean isDocuments() {
        return documents;
    }

    public void setDocuments(boolean documents) {
        this.documents = documents;
    }

    /**
     * Same field as setDocuments. Each setIncludeX below is likewise the same as setX, where a
     * setX exists.
     */
    public void setIncludeDocuments(boolean documents) {
        this.documents = documents;
    }

    public boolean isSignatures() {
        return signatures;
    }

    public void setSignatures(boolean signatures) {
        this.signatures = signatures;
    }

    public void setIncludeSignatures(boolean signatures) {
        this.signatures = signatures;
    }

    public boolean isProtocol() {
        return protocol;
    }

    public void setProtocol(boolean protocol) {
        this.protocol = protocol;
    }

    public void setIncludeProtocol(boolean protocol) {
        this.protocol = protocol;
    }

    public boolean isVerificationReports() {
        return verificationReports;
    }

    public void setVerificationReports(boolean verificationReports) {
        this.verificationReports = verificationReports;
    }

    /**
     * Sets the same field as setVerificationReports.
     */
    public void setIncludeVerificationReport(boolean verificationReport) {
        this.verificationReports = verificationReport;
    }

    public boolean isAttachments() {
        return attachments;
    }

    public void setIncludeAttachments(boolean attachments) {
        this.attachments = attachments;
    }

    public boolean isUploads() {
        return uploads;
    }

    public void setIncludeUploads(boolean uploads) {
        this.uploads = uploads;
    }

    public boolean isInvalidatedDocuments() {
        return invalidatedDocuments;
    }

    public void setInvalidatedDocuments(boolean invalidatedDocuments) {
        this.invalidatedDocuments = invalidatedDocuments;
    }
}
