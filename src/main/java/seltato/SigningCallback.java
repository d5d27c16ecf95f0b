package seltato;

/**
 * What the signing engine asks of the signer application: the key store of the signer, a reset
 * of the signing state, whether signed documents may be delivered, and the download of a newer
 * certificate stack.
 */
public interface SigningCallback {

    /**
     * @return the key store of the signer
     */
    KeyTokenInterface getKeyStore();

    /**
     * Resets the signing state.
     */
    void reset();

    /**
     * @return true if signed documents may be delivered
     */
    boolean isDeliveryEnabled();

    /**
     * Downloads a newer certificate stack if one is offered.
     *
     * @return true if a newer stack was downloaded and applied
     */
    boolean downloadCertStack();
}
