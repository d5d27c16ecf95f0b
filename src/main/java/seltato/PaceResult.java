package seltato;

/**
 * Holds the result from a PACE protocol run, which consists of the
 * encoded ephemeral public key from the card, the contents of
 * EF.CardAccess, the secure messaging keys and the auth refs from the card.
 */
public class PaceResult
{
    /**
     * The arrays and keys are stored as given, without copies. Only the two keys have getters
     * here.
     */
    private byte[] extraData, ephemeralData;
    private byte[] authRef, previousAuthRef;
    private BlockCipher encKey, macKey;


    /**
     * Constructor.
     * @param ephemeralData The encoded ephemeral public key from the card
     *        send to the terminal as part of the protocol
     * @param extraData The contents of EF.CardAccess
     * @param encKey The secure messaging encryption key
     * @param macKey The secure messaging MAC key
     * @param authRef The auth ref as received from the card or null
     * @param previousAuthRef The result of a previous auth ref as received
     *        from the card or null
     */
    public PaceResult (byte[] ephemeralData,
                       byte[] extraData,
                       BlockCipher encKey,
                       BlockCipher macKey,
                       byte[] authRef,
                       byte[] previousAuthRef)
    {
        this.ephemeralData = ephemeralData;
        this.extraData = extraData;
        this.encKey = encKey;
        this.macKey = macKey;
        this.authRef = authRef;
        this.previousAuthRef = previousAuthRef;
    }


    public BlockCipher getEncKey ()
    {
        return encKey;
    }


    public BlockCipher getMacKey ()
    {
        return macKey;
    }

} // PaceResult

/* PaceResult.java */
