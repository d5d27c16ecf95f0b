package seltato;

/**
 * A sample to be compared with its image in the viewer: the name it is logged under and the data
 * shown as the document.
 */
public class SignatureData {

    private final String algorithm;

    private final byte[] digest2;

    /**
     * @param algorithm the name the sample is shown and logged under
     * @param digest2   the data shown as the document
     */
    public SignatureData(String algorithm, byte[] digest2) {
        this.algorithm = algorithm;
        this.digest2 = digest2;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns the array held since construction, not a copy, so changes by a caller show in the
     * sample.
     */
    public byte[] getDigest() {
        return digest2;
    }
}
