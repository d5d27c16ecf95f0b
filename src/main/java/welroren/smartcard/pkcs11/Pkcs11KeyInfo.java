package welroren.smartcard.pkcs11;

/**
 * A key pair generated on a PKCS#11 token: the encoded public key and the handles of both keys.
 */
public class Pkcs11KeyInfo {

    /**
     * The array is stored and returned by reference, without a copy.
     */
    private final byte[] pubKey;
    /**
     * These are PKCS#11 object handles. They only mean something to the library that returned
     * them.
     */
    private final long pubKeyHandle;
    private final long privKeyHandle;

    public Pkcs11KeyInfo(byte[] pubKey, long pubKeyHandle, long privKeyHandle) {
        this.pubKey = pubKey;
        this.pubKeyHandle = pubKeyHandle;
        this.privKeyHandle = privKeyHandle;
    }

    /** The public key: for RSA its modulus and exponent, for EC the encoded point. */
    public byte[] getPubKey() {
        return pubKey;
    }

    public long getPubKeyHandle() {
        return pubKeyHandle;
    }

    public long getPrivKeyHandle() {
        return privKeyHandle;
    }
}
