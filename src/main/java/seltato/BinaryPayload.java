package seltato;

/**
 * One entry of a hash container: the hash of a document (the content), and the hash the entry
 * itself is stored under, when one is known.
 */
public class BinaryPayload {

    private byte[] content;
    private byte[] hash;

    /**
     * Both fields are null until set. The arrays are stored and returned without copying.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }
}
