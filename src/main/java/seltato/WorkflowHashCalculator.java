/*
 * Contract for computing the Sha256Digest of a workflow document view.
 */
package seltato;

public interface WorkflowHashCalculator {

	Sha256Digest computeHash(WorkflDocumentView workflDocument);
}
