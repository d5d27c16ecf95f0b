package seltato;

/**
 * Id of a changed signing setting of a step, set once in the constructor; no accessor is declared here.
 */
public class SigningIdHolder extends StepHolder {
    private Long signingId;

    /**
     * The id is stored as given, and null is allowed.
     */
    public SigningIdHolder(Long signingId) {
        this.signingId = signingId;
    }

}
