package welroren.smartcard.pkcs11;

/**
 * A PKCS#11 function returned an error: the return value (CKR_...) of the library with its text.
 */
public class Pkcs11Exception extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Held as long because CK_RV is an unsigned long in PKCS#11.
     */
    private final long pkcs11ReturnCode;

    public Pkcs11Exception(long pkcs11ReturnCode) {
        // The code is shown in lowercase hex: 160 gives "PKCS#11 error 0xa0".
        this("PKCS#11 error 0x" + Long.toHexString(pkcs11ReturnCode), pkcs11ReturnCode);
    }

    public Pkcs11Exception(String message, long pkcs11ReturnCode) {
        super(message);
        this.pkcs11ReturnCode = pkcs11ReturnCode;
    }

    /** The return value of the PKCS#11 function, e.g. 160 (0xA0) for CKR_PIN_INCORRECT. */
    public long getPkcs11ReturnCode() {
        return pkcs11ReturnCode;
    }
}
