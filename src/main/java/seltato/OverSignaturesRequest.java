package seltato;

/**
 * Request for the evidence records of the over signatures of a document, found by the hash of its
 * signature, of the document or of a time stamp.
 */
public class OverSignaturesRequest extends TransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * The three hashes are independent fields and may be left null. The setters store the arrays
     * as passed, without copying.
     */
    private byte[] signatureHash;
    private byte[] documentHash;
    private byte[] timestampHash;

    public byte[] getSignatureHash() {
        return signatureHash;
    }

    public void setSignatureHash(byte[] signatureHash) {
        this.signatureHash = signatureHash;
    }

    public byte[] getDocumentHash() {
        return documentHash;
    }

    public void setDocumentHash(byte[] documentHash) {
        this.documentHash = documentHash;
    }

    public byte[] getTimestampHash() {
        return timestampHash;
    }

    public void setTimestampHash(byte[] timestampHash) {
        this.timestampHash = timestampHash;
    }
}
