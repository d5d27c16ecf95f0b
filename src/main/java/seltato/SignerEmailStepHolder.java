package seltato;

/**
 * A step and its signer for a history entry that records only the signer's e-mail address and
 * the step, without step or signer change records.
 */
public class SignerEmailStepHolder extends StepAndSignerPair {
}
