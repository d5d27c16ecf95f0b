package seltato;

/**
 * Answer with the evidence records (DER encoded) of the over signatures found for a document and
 * the ids of the signatures they belong to, in the same order, and a status (0 for success).
 */
public class OverSignatureResponse extends TransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * This array runs parallel to signatureIds: the record at index i belongs to the signature id
     * at index i. Set both with the same length and order.
     */
    private byte[][] evidenceRecords;
    private Long[] signatureIds;
    /**
     * 0 means success; for any other value statusMsg carries the explanation.
     */
    private int statusCode;
    private String statusMsg;

    public byte[][] getEvidenceRecords() {
        return evidenceRecords;
    }

    public void setEvidenceRecords(byte[][] evidenceRecords) {
        this.evidenceRecords = evidenceRecords;
    }

    public Long[] getSignatureIds() {
        return signatureIds;
    }

    public void setSignatureIds(Long[] signatureIds) {
        this.signatureIds = signatureIds;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }
}
