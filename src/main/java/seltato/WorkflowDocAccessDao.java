/*
 * Writes the per-step access and sign flags for one template document into WorkflDocAccess,
 * updating the single existing row or adding a new one.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocAccess;

public class WorkflowDocAccessDao extends BusinessLogic<WorkflDocAccess> {

	public WorkflowDocAccessDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected WorkflDocAccess newBo() {
		return new WorkflDocAccess();
	}

	/**
	 * When both flags are null it returns null at once, before the id checks, so null ids then
	 * raise nothing. Otherwise it counts the rows for the step and template pair: more than one is
	 * an error, exactly one is replaced, and none leads to an insert. The returned object carries
	 * both ids and the two flags, and any BoException is rethrown as a StatusException.
	 */
	public WorkflDocAccess saveDocAccess(Long workflowStepId, Long docTmpltId, Boolean docAccess, Boolean docSign, Connection connExt) throws StatusException, SQLException {
		if (docAccess == null && docSign == null) {
			return null;
		}
		if (workflowStepId == null) {
			throw new StatusException("Cannot set workflow doc access entry. Workflow step id is null.");
		}
		if (docTmpltId == null) {
			throw new StatusException("Cannot set workflow doc access entry. Template document id is null.");
		}

		WorkflDocAccess pattern = new WorkflDocAccess();
		pattern.setWorkflDocTmpltId(docTmpltId);
		pattern.setWorkflowStepId(workflowStepId);

		long existingDocAccesses = this.countRows(pattern, connExt);
		if (existingDocAccesses > 1) {
			throw new StatusException("Cannot set workflow doc access. Found " + existingDocAccesses + " entries for workflow step id '" + workflowStepId + " and template document id " + docTmpltId + ". Must exactly 1!");
		} else if (existingDocAccesses == 1) {
			// Set DocAccess entry for given step and template doc id
			WorkflDocAccess docAccessForUpdate = new WorkflDocAccess();
			docAccessForUpdate.setWorkflDocTmpltId(docTmpltId);
			docAccessForUpdate.setWorkflowStepId(workflowStepId);

			// The replacement values carry only the two flags, while docAccessForUpdate selects
			// the row by step and template id; a null flag is passed on as null.
			WorkflDocAccess docAccessUpdated = new WorkflDocAccess();
			docAccessUpdated.setWorkflowDocAccess(docAccess);
			docAccessUpdated.setWorkflowDocSign(docSign);

			try {
				replaceBo(docAccessUpdated, docAccessForUpdate, connExt);
			} catch (BoException e) {
				throw new StatusException("Cannot update workflow doc access entry in table WorkflDocAccess: " + e.getMessage(), e);
			}
			
			// The ids are set only after replaceBo has run, so they were not among the values
			// passed to it, yet the caller still gets them back.
			docAccessUpdated.setWorkflDocTmpltId(docTmpltId);
			docAccessUpdated.setWorkflowStepId(workflowStepId);
			return docAccessUpdated;

		} else {
			WorkflDocAccess docAccessToInsert = new WorkflDocAccess();
			docAccessToInsert.setWorkflDocTmpltId(docTmpltId);
			docAccessToInsert.setWorkflowStepId(workflowStepId);
			docAccessToInsert.setWorkflowDocAccess(docAccess);
			docAccessToInsert.setWorkflowDocSign(docSign);

			try {
				// Reached only when no row matched the step and template pair.
				upsertBo(docAccessToInsert, connExt);
			} catch (BoException e) {
				throw new StatusException("Cannot insert workflow doc access entry in table WorkflDocAccess: " + e.getMessage(), e);
			}
			
			return docAccessToInsert;
		}
	}
}
