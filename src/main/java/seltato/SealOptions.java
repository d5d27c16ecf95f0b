package seltato;

/**
 * The user's view of a batch signature on one sign unit: it shows the progress and the messages
 * of the unit, offers the certificates to choose from when the card holds several, and gets the
 * unit so the user can cancel it or pass the choice back.
 */
public interface SealOptions {

    void displayMessage(ProgressMessage message);

    /** The number of the job being signed (from 1). */
    void updateProgress(int no);

    void setFinished(boolean finished);

    /**
     * Only needed when the card holds several certificates; the choice goes back through the unit
     * given to setSignUnit.
     */
    void offerChoices(RemoteCertChoice[] choices);

    /** The unit that signs the batch, for cancelling and for the certificate choice. */
    void setSignUnit(SignUnitControl signUnit);

    /** Whether the next signature of the batch asks for the PIN. */
    void setPinRequested(boolean pinRequested);
}
