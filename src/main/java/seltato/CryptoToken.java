package seltato;

/**
 * A token that keeps the user logged in between signatures (a clearance), so several signatures
 * follow one PIN entry.
 */
public interface CryptoToken {

    /** Signatures allowed per clearance; below 1 means one PIN entry per signature. */
    int getMaxSignatures();

    /**
     * The verifyPin flag and pinProvider decide whether this call asks for the PIN itself;
     * failures come as StatusException.
     */
    byte[] signWithHashCallback(byte[] data, byte[] digestInfo, Digest digest, boolean pss, boolean verifyPin,
            PinProvider pinProvider) throws StatusException;

    /**
     * Starts the clearance that resetPin ends.
     */
    void verifyPin(PinProvider pinProvider) throws StatusException;

    /** Ends the clearance: the next signature needs the PIN again. */
    void resetPin() throws StatusException;
}
