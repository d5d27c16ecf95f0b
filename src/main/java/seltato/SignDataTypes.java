package seltato;

/**
 * The types of the signed data of a verification request
 * ({@link welroren.secpki.bo.ReqVerifySignature#setSignDataTypeId(Integer)}).
 */
public final class SignDataTypes {

    /** The signature does not hold the document; the document is sent beside it. */
    public static final int DETACHED = 0;

    /**
     * Holds constants only and is never instantiated.
     */
    private SignDataTypes() {
    }
}
