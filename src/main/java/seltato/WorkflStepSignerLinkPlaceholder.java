package seltato;

/**
 * A step and signer link that stands in for a signer who has not signed: the step it belongs to
 * moves on as viewed and checked.
 */
public class WorkflStepSignerLinkPlaceholder extends StepSignerLink {
}
