package welroren.smartcard.pkcs11;

/**
 * The result of generating a key pair on a PKCS#11 token: the id of the key on the token and the
 * certificate request (PEM) for it.
 */
public class P11KeyGenRes {

    /**
     * The array is stored and returned by reference. A caller changing it changes the key id seen
     * by everyone else.
     */
    private final byte[] keyId;
    private final String csrPem;

    public P11KeyGenRes(byte[] keyId, String csrPem) {
        this.keyId = keyId;
        this.csrPem = csrPem;
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public String getCsrPem() {
        return csrPem;
    }
}
