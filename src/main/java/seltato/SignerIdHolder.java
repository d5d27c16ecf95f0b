/*
 * Extends StepHolder with a signer id set through the constructor.
 */
package seltato;

public class SignerIdHolder extends StepHolder {
    private Long signerId;

    public SignerIdHolder(Long signerId) {
        this.signerId = signerId;
    }

}
